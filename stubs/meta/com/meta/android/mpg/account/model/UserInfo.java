/*
 * Stand-in for the 233 channel SDK (sign-in, billing, real-name, ads), which cannot be had here:
 * only the members this project calls. See README, "Stand-ins".
 */
package com.meta.android.mpg.account.model;

public class UserInfo {
    public String uid;
    public String sid;
    public String userName;
    public String userIcon;
}
