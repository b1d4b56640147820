package com.aliyun.player;

import android.content.Context;

/**
 * Stand-in for the AliPlayer SDK's factory, which no registry here serves.
 */
public class AliPlayerFactory {
    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer();
    }
}
