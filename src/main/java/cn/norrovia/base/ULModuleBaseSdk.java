/*
 * Base for channel SDK modules that handle login and payment. A subclass calls initBaseModule to
 * pick its product table out of the config, under the key named by getPayInfoKey. It reports
 * payment outcomes through dispatchPayResult, which runs the subclass hook and then normally tells
 * the game via /c/prePayResult. notifyAuthResult sends /c/authResult.
 */
package cn.norrovia.base;

import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 渠道SDK模块基类: 登录、支付及其结果通知
 */
public abstract class ULModuleBaseSdk extends BaseModule {
    /**
     * Static, so it is one object shared by all subclasses rather than one per module.
     */
    public static JsonObject moduleInfo = new JsonObject();
    /**
     * Null until initBaseModule runs, and stays null if the config has no entry under
     * getPayInfoKey().
     */
    private JsonObject payInfo;

    public enum PayResultType {
        paySuccess, payFailed
    }

    public enum CallbackType {
    }

    public static class ModuleRegistry {
        private static final List<JsonObject> modules = new ArrayList<>();
        private static int priority;

        public static void register(JsonObject info) {
            modules.add(info);
        }

        public static void setPriority(int value) {
            priority = value;
        }
    }

    public static class ModuleConfig {
    }

    public abstract String getConfigValue(String key);

    public abstract String queryValue(String key);

    public abstract void handleResult(JsonValue result);

    public abstract void handleMessage(JsonValue value);

    public abstract void onRelease();

    public abstract void onCallback(CallbackType type);

    public abstract void handlePayResult(PayResultType type);

    public abstract String getPayInfoKey();

    public abstract ModuleConfig getModuleConfig();

    public abstract void onOpenPay(JsonValue info);

    /**
     * 读取本模块的商品信息(配置中getPayInfoKey()对应的项)
     */
    protected void initBaseModule() {
        // Reads the live config at call time, so getPayInfoKey must already return its key.
        // Calling this again picks up values merged by ULConfig.update.
        payInfo = SettingsUtils.getJsonObject(ULConfig.getConfig(), getPayInfoKey(), null);
    }

    public JsonObject getPayInfo() {
        return payInfo;
    }

    /**
     * 支付结果: 除非isStopDispatch, 通知游戏/c/prePayResult
     */
    public void dispatchPayResult(PayResultType type, JsonObject payRequest, boolean isStopDispatch) {
        // The subclass hook always runs, even when the game is not told.
        handlePayResult(type);
        if (isStopDispatch) {
            return;
        }
        boolean success = type == PayResultType.paySuccess;
        JsonObject result = new JsonObject();
        // Echoes userData and payId from the request so the game can match this reply to its
        // /c/prePay; missing values become "".
        result.set("userData", SettingsUtils.getString(payRequest, "userData", ""));
        result.set("payId", SettingsUtils.getString(payRequest, "payId", ""));
        // paySuccess gives code 1 and msg "支付成功"; any other type gives code 0 and msg "支付失败".
        result.set("code", success ? 1 : 0);
        result.set("msg", success ? "支付成功" : "支付失败");
        NorroViaManager.sendJsonRpc("/c/prePayResult", result, true);
    }

    public void notifyAuthResult(String result) {
        JsonObject data = new JsonObject();
        data.set("result", result);
        NorroViaManager.sendJsonRpc("/c/authResult", data, true);
    }
}
