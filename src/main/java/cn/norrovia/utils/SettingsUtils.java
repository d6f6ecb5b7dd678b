/*
 * Null-tolerant readers over minimal-json objects, plus a few small SDK helpers. Each typed getter
 * looks the key up once. It falls back to the given default when the object is null, the key is
 * absent, or the value has the wrong JSON type. The key-only overloads apply the same rules to the
 * shared ULConfig object.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 配置与json读取等工具: json为null或缺少该项时返回默认值
 */
public class SettingsUtils {

    public static String getString(JsonObject json, String key, String def) {
        JsonValue value = json == null ? null : json.get(key);
        if (value == null) {
            return def;
        }
        // Non-string values come back as their JSON text rather than the default, so a number 5
        // gives "5" and a JSON null gives "null".
        return value.isString() ? value.asString() : value.toString();
    }

    public static int getInt(JsonObject json, String key, int def) {
        JsonValue value = json == null ? null : json.get(key);
        // A string such as "5" is not a number here, so it yields def rather than 5.
        return value != null && value.isNumber() ? value.asInt() : def;
    }

    public static boolean getBoolean(JsonObject json, String key, boolean def) {
        JsonValue value = json == null ? null : json.get(key);
        return value != null && value.isBoolean() ? value.asBoolean() : def;
    }

    public static JsonObject getJsonObject(JsonObject json, String key, JsonObject def) {
        JsonValue value = json == null ? null : json.get(key);
        return value != null && value.isObject() ? value.asObject() : def;
    }

    /**
     * The getJson* methods behave exactly like the matching getters above.
     */
    public static String getJsonString(JsonObject json, String key, String def) {
        return getString(json, key, def);
    }

    public static int getJsonInt(JsonObject json, String key, int def) {
        return getInt(json, key, def);
    }

    public static boolean getJsonBoolean(JsonObject json, String key, boolean def) {
        return getBoolean(json, key, def);
    }

    /**
     * 读取SDK配置
     */
    public static String getString(String key, String def) {
        // Reads from ULConfig.getConfig(), so a null config also yields def.
        return getString(ULConfig.getConfig(), key, def);
    }

    public static int getInt(String key, int def) {
        return getInt(ULConfig.getConfig(), key, def);
    }

    /**
     * Reads the same ULConfig value as getString(key, def).
     */
    public static String getStoredString(String key, String def) {
        return getString(key, def);
    }

    public static int getStoredInt(String key, int def) {
        return getInt(key, def);
    }

    /**
     * json对象, 或内容为json对象的字符串
     */
    public static JsonObject toJsonObject(JsonValue value, JsonObject def) {
        if (value != null && value.isObject()) {
            return value.asObject();
        }
        // A string is parsed as JSON text, and any exception from readFrom returns def:
        // "{\"a\":1}" gives that object, while "abc" gives def.
        if (value != null && value.isString()) {
            try {
                return JsonObject.readFrom(value.asString());
            } catch (Exception e) {
                return def;
            }
        }
        return def;
    }

    /**
     * 把source的各项复制到target, 已有的项仅在override时替换
     */
    public static JsonObject mergeJson(JsonObject target, JsonObject source, boolean override) {
        // A null source returns target untouched; otherwise target must be non-null.
        if (source == null) {
            return target;
        }
        for (JsonObject.Member member : source) {
            // Only an absent name counts as missing; a member holding JSON null is still present.
            // Example: target {a:1} and source {a:2,b:3} give {a:1,b:3} without override and
            // {a:2,b:3} with it.
            if (override || target.get(member.getName()) == null) {
                target.set(member.getName(), member.getValue());
            }
        }
        return target;
    }

    public static void showToast(final Activity activity, final String text) {
        // Posting to the UI thread lets callers show a toast from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String formatTime(long millis, String pattern) {
        // Uses the default locale and time zone; a fresh formatter per call means no
        // SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String createOrderId(Activity activity) {
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static JsonObject buildAccountEvent(String type, String tag, String info, String value, String result) {
        JsonObject event = new JsonObject();
        event.set("type", type);
        event.set("tag", tag);
        event.set("info", info);
        event.set("value", value);
        event.set("result", result);
        return event;
    }
}
