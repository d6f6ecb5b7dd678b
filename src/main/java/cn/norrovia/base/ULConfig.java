/*
 * Holds the SDK configuration as one lazily loaded JsonObject that every other part reads through
 * getConfig. The first call parses ul_config.json from the assets. update later merges the cop
 * config into that same object and then fires eventOnCopUpdate. createForModules turns the
 * a_sdk_common_modules name list into instances by reflection.
 */
package cn.norrovia.base;

import cn.norrovia.event.EventManager;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK配置: 首次使用时从assets/ul_config.json读取, cop下发的配置通过update合并
 */
public class ULConfig {
    private static final String TAG = "ULConfig";
    private static JsonObject config;

    public static synchronized JsonObject getConfig() {
        // Because this method is synchronized, concurrent first calls parse the file only once. A
        // read or parse failure leaves an empty object rather than null, so callers always get a
        // usable config, and the load is never retried.
        if (config == null) {
            try {
                Reader reader = new InputStreamReader(ULApplication.getApplication().getAssets().open("ul_config.json"), "UTF-8");
                config = JsonObject.readFrom(reader);
                reader.close();
            } catch (Exception e) {
                ModuleLog.error(TAG, "读取ul_config.json失败:" + e.getMessage());
                config = new JsonObject();
            }
        }
        return config;
    }

    /**
     * 为a_sdk_common_modules中的每个模块创建类classPrefix+模块名的对象; 不存在的类跳过
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> createForModules(String classPrefix) {
        List<T> objects = new ArrayList<>();
        JsonValue names = getConfig().get("a_sdk_common_modules");
        if (names == null || !names.isArray()) {
            return objects;
        }
        for (JsonValue name : names.asArray()) {
            try {
                // For example, prefix "cn.norrovia.module.sdk." with name "Foo" loads
                // cn.norrovia.module.sdk.Foo through its no-argument constructor. The cast is
                // unchecked, so an object of the wrong type only fails where the caller uses it.
                objects.add((T) Class.forName(classPrefix + name.asString()).newInstance());
            } catch (ClassNotFoundException e) {
                ModuleLog.log(TAG, "no class:" + classPrefix + name.asString());
            } catch (Exception e) {
                ModuleLog.error(TAG, "create failed:" + classPrefix + name.asString() + ":" + e);
            }
        }
        return objects;
    }

    /**
     * 合并cop配置并通知各模块
     */
    public static void update(JsonObject copConfig) {
        // Merges into the live object, so anyone holding getConfig() sees the new values; the
        // event listeners receive only the cop part.
        SettingsUtils.mergeJson(getConfig(), copConfig, true);
        EventManager.getInstance().dispatchEvent("eventOnCopUpdate", copConfig);
    }
}
