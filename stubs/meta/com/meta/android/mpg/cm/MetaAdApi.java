/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.cm;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.meta.android.mpg.cm.api.AdCallback;
import com.meta.android.mpg.cm.api.InitCallback;

/**
 * init fails on an empty app key; an ad shows (and closes) only once initialised.
 */
public class MetaAdApi {
    private static final MetaAdApi instance = new MetaAdApi();
    private boolean initialised = false;

    public static MetaAdApi get() {
        return instance;
    }

    public String getApiVersion() {
        return "stand-in-1.0";
    }

    public void init(Application application, String appKey, InitCallback callback) {
        initialised = !TextUtils.isEmpty(appKey);
        if (initialised) {
            callback.onInitSuccess();
        } else {
            callback.onInitFailed(-1, "appKey is empty");
        }
    }

    public void showAd(Activity activity, String adName, String param, AdCallback callback) {
        if (!initialised) {
            callback.onAdShowFailed(-1, "ad sdk not initialised");
            return;
        }
        callback.onAdShow();
        callback.onAdClose();
    }
}
