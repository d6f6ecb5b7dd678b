/*
 * Base class for SDK modules: NorroViaManager creates one per configured module name, calls
 * onInitModule once, then passes every game command, capability query and pay-info query to each
 * module. The defaults here answer nothing.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * SDK模块基类, 由NorroViaManager按a_sdk_common_modules创建
 */
public abstract class BaseModule {
    public abstract void onInitModule();

    /**
     * 游戏发来的json命令, 返回非null即为应答
     */
    public String onJsonApi(String jsonString) {
        return null;
    }

    public String onSpecialRequest(String rpcCmd) {
        return null;
    }

    /**
     * 向capabilities添加本模块的能力
     */
    public JsonObject appendCapabilities(JsonObject capabilities) {
        return null;
    }

    /**
     * 向payInfo中的"payInfo"填入本模块的商品信息
     */
    public JsonObject fillPayInfo(JsonObject payInfo) {
        return null;
    }

    public void onDestroy() {
    }
}
