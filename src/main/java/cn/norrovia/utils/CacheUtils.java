/*
 * Singleton wrapper over private SharedPreferences files named by the caller; only string values
 * are stored.
 */
package cn.norrovia.utils;

import android.content.Context;

import java.util.Map;

/**
 * 按文件名存取的SharedPreferences
 */
public class CacheUtils {
    private static final CacheUtils instance = new CacheUtils();

    public static CacheUtils getInstance() {
        return instance;
    }

    public void put(Context context, String name, String key, String value) {
        // apply writes to disk asynchronously, while a read right after sees the new value from
        // memory.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void remove(Context context, String name, String key) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public String getString(Context context, String name, String key, String def) {
        // Returns def when the key is absent.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
    }

    public Map<String, ?> getAll(Context context, String name) {
        // Returns every entry in the named file.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }
}
