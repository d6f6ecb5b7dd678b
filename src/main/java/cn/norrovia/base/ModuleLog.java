/*
 * Thin wrappers over android.util.Log at the debug, info and error levels, keeping the caller's
 * tag.
 */
package cn.norrovia.base;

import android.util.Log;

public class ModuleLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
