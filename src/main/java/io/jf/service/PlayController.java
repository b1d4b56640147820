/*
 * Declares the operations without implementing them: starting playback from a URL, a local path or
 * an index, transport and seek controls, play-mode and progress queries, a notification refresh,
 * and deleting one entry or all of them.
 */
package io.jf.service;

/**
 * What a bound client may ask of PlayService through its PlayBinder.
 */
public interface PlayController {
    void playMusic(String url, String title);

    void updateMusicNotification();

    void playLocalMusic(String url, String title);

    void playMusic(int index);

    void start();

    void pause();

    void stop();

    void playNext();

    void playPrevious();

    void changePlayModel();

    int getPlayModel();

    boolean getPlayState();

    int getCurrentMusicPosition();

    boolean isPrepare();

    int getProgress();

    int getDuration();

    void setProgress(int position);

    void deleteMusic(int index);

    void deleteMusicAll();
}
