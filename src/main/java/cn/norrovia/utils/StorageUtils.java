/*
 * Keeps SDK key-value strings in the CacheUtils store named ul_storage; writing null removes the
 * key instead of storing it.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * SDK本地存储: 写入null即删除, 读取立即回调
 */
public class StorageUtils {
    private static final String STORAGE_NAME = "ul_storage";

    public interface ReadCallback {
        void onRead(String result);
    }

    public static void write(Context context, String key, String value) {
        if (value == null) {
            CacheUtils.getInstance().remove(context, STORAGE_NAME, key);
        } else {
            CacheUtils.getInstance().put(context, STORAGE_NAME, key, value);
        }
    }

    public static void read(Context context, String key, ReadCallback callback) {
        // The callback runs synchronously on the caller's thread, and a missing key reads as the
        // empty string.
        callback.onRead(CacheUtils.getInstance().getString(context, STORAGE_NAME, key, ""));
    }
}
