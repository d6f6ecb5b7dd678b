/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.cm.api;

public interface InitCallback {
    void onInitFailed(int errCode, String msg);

    void onInitSuccess();
}
