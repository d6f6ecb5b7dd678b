/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.account.callback;

import com.meta.android.mpg.account.model.UserInfo;

public interface LoginResultCallback {
    void loginSuccess(UserInfo userInfo);

    void loginFail(int code, String msg);
}
