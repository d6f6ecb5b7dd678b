/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.common;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.meta.android.mpg.account.callback.LoginResultCallback;
import com.meta.android.mpg.account.callback.RealNameAuthenticationCallback;
import com.meta.android.mpg.account.model.RealNameResult;
import com.meta.android.mpg.account.model.UserInfo;
import com.meta.android.mpg.initialize.InitCallback;
import com.meta.android.mpg.payment.callback.PayResultCallback;
import com.meta.android.mpg.payment.model.PayInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Sign-in answers the account in signedInUser (none: loginFail). Billing answers unpaid unless a
 * test's own call setPaid(true) says otherwise. An account is unverified until the real-name page
 * has been shown for it.
 */
public class MetaApi {
    public static UserInfo signedInUser;
    private static boolean paid = false;
    private static final Set<String> verifiedUids = new HashSet<>();

    public static String getApiVersion() {
        return "stand-in-1.0";
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void initMetaSdk(Application application, String appKey, InitCallback callback) {
        if (TextUtils.isEmpty(appKey)) {
            callback.onInitializeFail(-1, "appKey is empty");
        } else {
            callback.onInitializeSuccess();
        }
    }

    public static void login(Activity activity, LoginResultCallback callback) {
        if (signedInUser == null) {
            callback.loginFail(-1, "no account signed in");
        } else {
            callback.loginSuccess(signedInUser);
        }
    }

    public static void registerRealNameCall(boolean showTips, RealNameAuthenticationCallback callback) {
        RealNameResult.AuthInfo authInfo = null;
        if (signedInUser != null) {
            authInfo = new RealNameResult.AuthInfo(verifiedUids.contains(signedInUser.uid) ? 1 : 0);
        }
        callback.realNameAuthenticationResult(new RealNameResult(200, authInfo));
    }

    public static void showMetaRealNameActivity(Activity activity, RealNameAuthenticationCallback callback) {
        if (signedInUser == null) {
            callback.realNameAuthenticationResult(new RealNameResult(-1, null));
            return;
        }
        verifiedUids.add(signedInUser.uid);
        callback.realNameAuthenticationResult(new RealNameResult(200, new RealNameResult.AuthInfo(1)));
    }

    public static void pay(Activity activity, PayInfo payInfo, PayResultCallback callback) {
        if (paid) {
            callback.onPayResult(0, "paid: " + payInfo.getCpOrderId());
        } else {
            callback.onPayResult(-1, "unpaid: " + payInfo.getCpOrderId());
        }
    }
}
