/*
 * One save record with the fields CloudDataParser reads. toJsonString writes the same five keys,
 * so its output parses back to the same values.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;

/**
 * 一份云存档: 本地存档与服务器存档都以此表示
 */
public class CloudUserData {
    public String openId = "";
    public int version = -1;
    public String content = "";
    public String userId = "";
    public long uploadTime = 0;

    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.set("openId", openId);
        json.set("version", version);
        json.set("content", content);
        json.set("userId", userId);
        json.set("uploadTime", uploadTime);
        return json.toString();
    }

    @Override
    public String toString() {
        // toString returns the json, so logging a record prints its full contents.
        return toJsonString();
    }
}
