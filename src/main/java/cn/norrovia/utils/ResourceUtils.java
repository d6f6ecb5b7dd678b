/*
 * Resolves a layout or view id from its resource name within the app's own package; getIdentifier
 * yields 0 when nothing of that type and name exists.
 */
package cn.norrovia.utils;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResourceUtils {
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
