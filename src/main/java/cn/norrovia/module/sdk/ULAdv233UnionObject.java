/*
 * Ad object for the 233 channel, created by AdvManager. show rejects the request unless
 * setInitStatus(true) has been called. Otherwise it asks MetaAdApi to show the ad named by advName
 * with param on the game activity. Every outcome goes through onShowResult, which logs via
 * AdvReporter and sends /c/showAdvResult with the request's userData.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ModuleLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvReporter;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;
import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.AdCallback;

/**
 * 233广告对象: 展示advName广告, 以/c/showAdvResult通知游戏
 */
public class ULAdv233UnionObject extends ULAdvObjectBase {
    private static final String logTag = ULAdv233UnionObject.class.getSimpleName();

    @Override
    public void show(JsonObject jo) {
        final String userData = SettingsUtils.getString(jo, "userData", "");
        if (!initStatus) {
            onShowResult(userData, false, "广告未初始化");
            return;
        }
        // onAdShow only logs; success is reported only when the ad closes.
        MetaAdApi.get().showAd(NorroViaManager.getActivity(), advName, param, new AdCallback() {
            @Override
            public void onAdShow() {
                ModuleLog.info(logTag, "onAdShow:" + advName + "_" + param);
            }

            @Override
            public void onAdShowFailed(int errCode, String msg) {
                // For example, error code 3 with msg "x" becomes "code=3,msg=x".
                onShowResult(userData, false, String.format("code=%s,msg=%s", errCode, msg));
            }

            @Override
            public void onAdClose() {
                onShowResult(userData, true, "广告展示完成");
            }
        });
    }

    private void onShowResult(String userData, boolean success, String msg) {
        AdvReporter.getInstance().report(AdvReporter.getInstance().buildLog(logTag, advName, param, success ? "success" : "fail", msg));
        JsonObject result = new JsonObject();
        result.set("userData", userData);
        result.set("param", param);
        // Uses 1 for success and 0 for failure, the same convention as /c/prePayResult.
        result.set("code", success ? 1 : 0);
        result.set("msg", msg);
        NorroViaManager.sendJsonRpc("/c/showAdvResult", result, true);
    }
}
