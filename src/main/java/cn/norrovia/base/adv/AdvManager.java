/*
 * Builds ad objects from the config. For each channel in o_sdk_adv_params, it creates an instance
 * of cn.norrovia.module.sdk.<channel>Object for every parameter of every ad name. The objects are
 * kept per channel for bulk access and also under a combined key for findAdvObject.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ModuleLog;
import cn.norrovia.base.ULConfig;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 按o_sdk_adv_params({"渠道": {"广告名": ["参数", …]}})创建广告对象, 以"渠道+广告名_参数"登记
 */
public class AdvManager {
    private static final String TAG = "AdvManager";
    public static Map<String, ArrayList<ULAdvObjectBase>> advObjectsByType = new HashMap<>();
    private static Map<String, AdvObject> advObjects = new HashMap<>();

    public static void init() {
        // Creates fresh maps on every call, so calling init again drops the earlier objects
        // instead of duplicating them.
        advObjectsByType = new HashMap<>();
        advObjects = new HashMap<>();
        JsonObject params = SettingsUtils.getJsonObject(ULConfig.getConfig(), "o_sdk_adv_params", new JsonObject());
        for (JsonObject.Member channel : params) {
            ArrayList<ULAdvObjectBase> objects = new ArrayList<>();
            // The channel's list is registered before any creation, so it remains present but
            // empty if every creation fails.
            advObjectsByType.put(channel.getName(), objects);
            for (JsonObject.Member adv : channel.getValue().asObject()) {
                for (JsonValue param : adv.getValue().asArray()) {
                    try {
                        ULAdvObjectBase object = (ULAdvObjectBase) Class.forName("cn.norrovia.module.sdk." + channel.getName() + "Object").newInstance();
                        object.advName = adv.getName();
                        object.param = param.asString();
                        objects.add(object);
                        // For example, channel "X", ad "Video" and param "p1" give the key
                        // "XVideo_p1". A repeated triple overwrites the earlier map entry, while
                        // both objects stay in the channel list.
                        advObjects.put(channel.getName() + adv.getName() + "_" + object.param, object);
                    } catch (Exception e) {
                        // A failed object is logged and skipped, and the remaining parameters are
                        // still tried.
                        ModuleLog.error(TAG, "create adv object failed:" + channel.getName() + ":" + e);
                    }
                }
            }
        }
    }

    public static AdvObject findAdvObject(String name) {
        return advObjects.get(name);
    }
}
