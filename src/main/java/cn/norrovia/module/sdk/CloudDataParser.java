/*
 * Turns save json into a CloudUserData, applying the same defaults as the class's own field
 * initializers.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;

/**
 * 解析存档json: 缺少的字符串为"", 缺少的version为-1(从未上传), 缺少的uploadTime为0
 */
public class CloudDataParser {
    public static CloudUserData parse(String json) {
        // Malformed json is not caught here, so the parse exception reaches the caller.
        JsonObject jsonObject = JsonObject.readFrom(json);
        CloudUserData data = new CloudUserData();
        data.openId = SettingsUtils.getString(jsonObject, "openId", "");
        data.version = SettingsUtils.getInt(jsonObject, "version", -1);
        data.content = SettingsUtils.getString(jsonObject, "content", "");
        data.userId = SettingsUtils.getString(jsonObject, "userId", "");
        data.uploadTime = jsonObject.getLong("uploadTime", 0);
        return data;
    }
}
