/*
 * Holds the current openId in memory and, while cloud storage is enabled, mirrors each setOpenId
 * into the ul_user_id cache so a later process can read it back.
 */
package cn.norrovia.utils;

import android.text.TextUtils;

import cn.norrovia.base.ULApplication;

/**
 * 当前用户的openId; 开启云存档后同时保存到设备, 下次启动在设置新的openId前返回保存的openId
 */
public class ULUserId {
    private static final String CACHE_NAME = "ul_user_id";
    private static final String KEY_OPEN_ID = "openId";
    private static boolean cloudStorageEnabled = false;
    private static String openId = "";

    public static void setCloudStorageEnabled(boolean enabled) {
        cloudStorageEnabled = enabled;
    }

    public static String getOpenId() {
        // The cache is consulted only while memory holds nothing, so a new process with the flag
        // on sees the last saved id; with the flag off, an empty id stays empty.
        if (TextUtils.isEmpty(openId) && cloudStorageEnabled) {
            return CacheUtils.getInstance().getString(ULApplication.getApplication(), CACHE_NAME, KEY_OPEN_ID, "");
        }
        return openId;
    }

    public static void setOpenId(String id) {
        openId = id;
        if (cloudStorageEnabled) {
            CacheUtils.getInstance().put(ULApplication.getApplication(), CACHE_NAME, KEY_OPEN_ID, id);
        }
    }
}
