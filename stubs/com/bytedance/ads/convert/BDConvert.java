package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

/**
 * Stand-in for the ad-conversion SDK (not served): init records what it is given and logs it;
 * nothing is sent anywhere.
 */
public final class BDConvert {
    public static volatile Context context;
    public static volatile BDConvertConfig config;
    public static volatile Activity activity;

    private BDConvert() {
    }

    public static void init(Context context, BDConvertConfig config, Activity activity) {
        BDConvert.context = context;
        BDConvert.config = config;
        BDConvert.activity = activity;
        Log.i("BDConvert", "init with " + activity);
    }
}
