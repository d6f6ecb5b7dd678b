/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.account.model;

public class RealNameResult {
    private final int returnCode;
    private final AuthInfo authInfo;

    public RealNameResult(int returnCode, AuthInfo authInfo) {
        this.returnCode = returnCode;
        this.authInfo = authInfo;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    @Override
    public String toString() {
        return "RealNameResult{returnCode=" + returnCode + ", verifyStatus=" + (authInfo == null ? "none" : authInfo.getVerifyStatus()) + "}";
    }

    /**
     * verifyStatus: 0 unverified, 1 verified
     */
    public static class AuthInfo {
        private final int verifyStatus;

        public AuthInfo(int verifyStatus) {
            this.verifyStatus = verifyStatus;
        }

        public int getVerifyStatus() {
            return verifyStatus;
        }
    }
}
