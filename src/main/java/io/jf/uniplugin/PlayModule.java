/*
 * Exposes a media player to uni-app JavaScript: JS methods create the player, set a source from a
 * vid and play auth or from a URL, and control playback, while player callbacks are turned into
 * the global events "aliPayerEvent", "aliPayerDurationEvent" and "aliPayerBufferedEvent".
 * Alongside it, a media browser connects to MediaPlaybackService, and once connected the
 * controller pushes duration, position, state and track info to that service as custom commands.
 * Session events coming back from the service (play, skip, collect, seek) drive the player or
 * become JS events. initPlayer has to run before any control method, because each of them
 * dereferences the player. mPlayerState mirrors the player's last reported state and decides how
 * session play and pause requests are handled.
 */
package io.jf.uniplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.jf.service.MediaPlaybackService;

import java.util.HashMap;
import java.util.Map;

public class PlayModule extends UniModule {

	private final String LOG_TAG = "PlayModule--";

	/**
	 * Last state code from onStateChanged, 0 until the player reports one; MediaPlayCallBack reads
	 * it to pick between start, prepare and pause.
	 */
	private int mPlayerState = 0;
	/**
	 * Static, so one player is shared by every module instance in the process; initPlayer releases
	 * the previous one before replacing it.
	 */
	private static AliPlayer mAliPlayer;

	private MediaBrowserCompat mediaBrowser;//媒体总控
	/**
	 * Assigned only in onConnected, so it stays null until the browser has connected;
	 * sendPlayServiceCommand checks for that.
	 */
	private MediaControllerCompat mediaController;//媒体播放控制
	private JSONObject playInfo; //歌曲信息
	private Vibrator mVibrator;

	@Override
	public void onActivityCreate() {
		super.onActivityCreate();
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Disconnects from MediaPlaybackService so the connection does not outlive the activity.
		if (mediaBrowser != null) {
			mediaBrowser.disconnect();
		}
		if (mAliPlayer != null) {
			mAliPlayer.release();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@UniJSMethod(uiThread = false)
	public void initPlayer(JSONObject options) {
		// Releases any earlier player so that calling initPlayer twice does not leave the old one
		// alive.
		if (mAliPlayer != null) {
			mAliPlayer.release();
		}
		// When notifications are disabled the user is sent to the settings screen, but
		// initialisation carries on without waiting.
		if (!NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled()) {
			openNotificationSettingsForApp();
		}
		// Built with the application context so the player does not hold on to the activity.
		mAliPlayer = AliPlayerFactory.createAliPlayer(mUniSDKInstance.getContext().getApplicationContext());
		// Listeners are attached before any prepare call, so onPrepared can start playback
		// automatically.
		initPlayerListener();
		mAliPlayer.setMaxAccurateSeekDelta(1000);
		// The browser is created and connected only once; later initPlayer calls reuse it and its
		// controller.
		if (mediaBrowser == null) {
			//初始化媒体播放控制
			mediaBrowser = new MediaBrowserCompat(mUniSDKInstance.getContext(),
					new ComponentName(mUniSDKInstance.getContext(), MediaPlaybackService.class), new MediaBrowserCompat.ConnectionCallback() {
				@Override
				public void onConnected() {
					super.onConnected();
					// The session token is only available after connection; registering
					// MediaPlayCallBack is what lets service session events reach this module.
					MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
					try {
						mediaController = new MediaControllerCompat(mUniSDKInstance.getContext(), token);
						mediaController.registerCallback(new MediaPlayCallBack());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}, null);
			mediaBrowser.connect();
		}
	}

	/**
	 * Commands issued before the controller exists are silently dropped, for example a duration
	 * sent by an early onPrepared.
	 */
	private void sendPlayServiceCommand(String action, Bundle extras) {
		if (mediaController == null) return;
		mediaController.sendCommand(action, extras, null);
	}

	public void openNotificationSettingsForApp() {
		// Links to this app's notification settings
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		// The package and uid are put under several keys so the settings screen can locate this
		// app.
		intent.putExtra("app_package", mUniSDKInstance.getContext().getPackageName());
		intent.putExtra("app_uid", mUniSDKInstance.getContext().getApplicationInfo().uid);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, mUniSDKInstance.getContext().getPackageName());
		mUniSDKInstance.getContext().startActivity(intent);

	}

	private void initPlayerListener() {
		// A separate listener instance per callback; they hold no state of their own and all work
		// through the module's fields.
		mAliPlayer.setOnInfoListener(new OnAVPListener());
		mAliPlayer.setOnErrorListener(new OnAVPListener());
		mAliPlayer.setOnPreparedListener(new OnAVPListener());
		mAliPlayer.setOnCompletionListener(new OnAVPListener());
		mAliPlayer.setOnStateChangedListener(new OnAVPListener());

	}

	private class OnAVPListener implements IPlayer.OnErrorListener, IPlayer.OnCompletionListener, IPlayer.OnPreparedListener, IPlayer.OnInfoListener, IPlayer.OnStateChangedListener {

		@Override
		public void onError(ErrorInfo errorInfo) {
			Log.i(LOG_TAG,"onError--"+errorInfo.getMsg());
			// The player is stopped first, then the error code and message go to JS as the "error"
			// status.
			mAliPlayer.stop();
			Map<String, Object> map = new HashMap<>();
			map.put("code", errorInfo.getCode());
			map.put("msg", errorInfo.getMsg());
			fireAliPayerEvent("error", map);
		}

		@Override
		public void onCompletion() {
			Log.i(LOG_TAG,"onCompletion");
			fireAliPayerEvent("completion", null);
		}

		@Override
		public void onPrepared() {
			Log.i(LOG_TAG,"onPrepared");
			// Playback starts as soon as preparation finishes, so play, playWithUrl and prepare
			// need no separate start call; the duration is then passed to the service.
			mAliPlayer.start();
			Bundle extras = new Bundle();
			extras.putLong("duration",mAliPlayer.getDuration());
			sendPlayServiceCommand("duration", extras);
		}

		@Override
		public void onInfo(InfoBean infoBean) {
			// Position updates go to JS together with the duration and also to the service;
			// buffered position updates go to JS only.
			if (InfoCode.CurrentPosition == infoBean.getCode()) {
				Log.i(LOG_TAG,"onInfo:"+mAliPlayer.getDuration()+"--"+infoBean.getCode()+"--"+infoBean.getExtraValue());
				Map<String, Object> map = new HashMap<>();
				map.put("duration", mAliPlayer.getDuration());
				map.put("current", infoBean.getExtraValue());
				mUniSDKInstance.fireGlobalEventCallback("aliPayerDurationEvent", map);

				Bundle extras = new Bundle();
				extras.putLong("current",infoBean.getExtraValue());
				sendPlayServiceCommand("current", extras);
			} else if (InfoCode.BufferedPosition == infoBean.getCode()) {
				Map<String, Object> map = new HashMap<>();
				map.put("duration", mAliPlayer.getDuration());
				map.put("buffered", infoBean.getExtraValue());
				mUniSDKInstance.fireGlobalEventCallback("aliPayerBufferedEvent", map);
			}
		}

		@Override
		public void onStateChanged(int playerState) {
			// Stored before the events fire so session callbacks see the newest state.
			mPlayerState = playerState;
			Log.i(LOG_TAG,"onStateChanged:"+playerState);

			fireAliPayerEvent("state", playerState);

			Bundle extras = new Bundle();
			extras.putInt("state",playerState);
			sendPlayServiceCommand("stateChanged", extras);
		}
	}

	private class MediaPlayCallBack extends MediaControllerCompat.Callback {
		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			super.onMetadataChanged(metadata);
			Log.i(LOG_TAG,"MediaPlayCallBack-onMetadataChanged");
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			super.onPlaybackStateChanged(state);
			Log.i(LOG_TAG,"MediaPlayCallBack-onPlaybackStateChanged");
			// A pause from the session is applied only while the player is started; in state 4
			// (paused), for example, nothing happens.
			if (state.getState()==PlaybackStateCompat.STATE_PAUSED){
				// 3: player started
				if (mPlayerState==3){
					mAliPlayer.pause();
				}
			}
		}

		@Override
		public void onSessionEvent(String event, Bundle extras) {
			super.onSessionEvent(event, extras);
			Log.i(LOG_TAG,"onSessionEvent--"+event);
			switch (event){
				case "play":
					// 4: paused, 5: stopped
					if (mPlayerState==4||mPlayerState==5){
						mAliPlayer.start();
					}else {
						mAliPlayer.prepare();
					}
					break;
				case "skipToPrevious":
					fireAliPayerEvent("prev", null);
					break;
				case "skipToNext":
					fireAliPayerEvent("next", null);
					break;
				case "collect":
					fireAliPayerEvent("collect", null);
					break;
				case "seekTo":
					// Bundle.getLong returns 0 when "pos" is absent, which seeks to the beginning.
					long pos = extras.getLong("pos");
					seekTo(pos);
					break;
			}
		}
	}

	@UniJSMethod(uiThread = false)
	public void setInfo(JSONObject info){
		// Kept in playInfo and handed to the service as a serializable extra under "info".
		playInfo = info;
		Bundle extras = new Bundle();
		extras.putSerializable("info",playInfo);
		sendPlayServiceCommand("setInfo",extras);
	}

	@UniJSMethod(uiThread = false)
	public void play(String vid,String playAuth) {
		VidAuth vidAuth = getVidAuth(vid,playAuth);
		// Uses the player created by initPlayer; the region comes fixed from getVidAuth.
		mAliPlayer.setDataSource(vidAuth);
		mAliPlayer.prepare();
		Log.i("aliPayer--","play");
	}

	@UniJSMethod(uiThread = false)
	public void playWithUrl(String url) {
		UrlSource urlSource = new UrlSource();
		urlSource.setUri(url);
		mAliPlayer.setDataSource(urlSource);
		mAliPlayer.prepare();
		Log.i("aliPayer--","play");

		// After the URL source is set, a fixed info object is sent to the service through setInfo.
		JSONObject info = new JSONObject();
		info.put("title","哈保不会吧");
		info.put("num","\u597d\u5de5\u8e22\u6b19\u4ece333");
		setInfo(info);
	}

	@UniJSMethod(uiThread = false)
	public boolean isLoop() {
		return mAliPlayer.isLoop();
	}

	@UniJSMethod(uiThread = false)
	public void prepare(){
		mAliPlayer.prepare();
	}

	@UniJSMethod(uiThread = false)
	public void start(){
		mAliPlayer.start();
		// Also asks the service to show its notification; this command carries no extras.
		sendPlayServiceCommand("notification",null);
	}

	@UniJSMethod(uiThread = false)
	public void pause() {
		mAliPlayer.pause();
	}

	@UniJSMethod(uiThread = false)
	public void stop() {
		mAliPlayer.stop();
	}

	@UniJSMethod(uiThread = false)
	public void setSpeed(float speed) {
		mAliPlayer.setSpeed(speed);
	}

	@UniJSMethod(uiThread = false)
	public void seekTo(long msec){
		// Accurate seek mode, bounded by the limit set in initPlayer; session "seekTo" events also
		// end up here.
		mAliPlayer.seekTo(msec, IPlayer.SeekMode.Accurate);
	}

	@UniJSMethod(uiThread = false)
	public void setLoop(boolean loop) {
		mAliPlayer.setLoop(loop);
		log("setLoop--"+loop);
	}

	@UniJSMethod(uiThread = false)
	public void vibrate() {
		if (mVibrator==null){
			mVibrator = (Vibrator) mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		}
		// The Vibrator is looked up once and cached, then vibrates for 150 ms on every call.
		mVibrator.vibrate(150);
	}

	@UniJSMethod(uiThread = false)
	public void release() {
		// Releases the player but leaves the field set; only initPlayer creates a new one.
		mAliPlayer.release();
	}

	@UniJSMethod(uiThread = false)
	public void log(String log) {
		Log.i(LOG_TAG,"log--"+log);
	}

	/**
	 * 创建VidAuth
	 *
	 * @return VidAuth
	 */
	private VidAuth getVidAuth(String vid,String playAuth) {
		VidAuth vidAuth = new VidAuth();
		vidAuth.setVid(vid);
		// Every vid is resolved in the fixed "cn-shanghai" region.
		vidAuth.setRegion("cn-shanghai");
		vidAuth.setPlayAuth(playAuth);
		return vidAuth;
	}

	/**
	 * Every status event uses the one global name "aliPayerEvent"; "code" carries the status such
	 * as "error", "state", "prev" or "next", and "msg" carries its payload or null.
	 */
	public void fireAliPayerEvent(String status, Object data) {
		Map<String, Object> params = new HashMap<>();
		params.put("code", status);
		params.put("msg", data);
		mUniSDKInstance.fireGlobalEventCallback("aliPayerEvent", params);
	}
}
