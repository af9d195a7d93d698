package com.bytedance.ads.convert.config;

/**
 * Stand-in for the ad-conversion SDK (not served): the init options, kept as given.
 */
public class BDConvertConfig {
    public boolean autoSendLaunchEvent;
    public boolean enableLog;
    public boolean playSessionEnable;
    public boolean enableOAID;

    public void setAutoSendLaunchEvent(boolean value) {
        autoSendLaunchEvent = value;
    }

    public void setEnableLog(boolean value) {
        enableLog = value;
    }

    public void setPlaySessionEnable(boolean value) {
        playSessionEnable = value;
    }

    public void setEnableOAID(boolean value) {
        enableOAID = value;
    }
}
