/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.payment.callback;

/**
 * errCode 0: paid
 */
public interface PayResultCallback {
    void onPayResult(int errCode, String msg);
}
