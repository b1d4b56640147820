package com.aliyun.player.bean;

/**
 * Stand-in for the AliPlayer SDK's info kinds: both positions are in ms.
 */
public enum InfoCode {
    CurrentPosition,
    BufferedPosition
}
