package com.aliyun.player.source;

/**
 * Stand-in for the AliPlayer SDK's media source in the VOD service: a video id with its play
 * authorization, in a region.
 */
public class VidAuth {
    private String vid;
    private String playAuth;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public void setPlayAuth(String playAuth) {
        this.playAuth = playAuth;
    }

    /** The VOD service can't be had here, so no region is served from. */
    public void setRegion(String region) {
    }
}
