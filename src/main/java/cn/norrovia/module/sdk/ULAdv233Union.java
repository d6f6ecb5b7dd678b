/*
 * Initializes the channel ad SDK (MetaAdApi) and routes show requests to ad objects. onInitModule
 * registers the show listeners first and then starts init with the configured key. The init
 * callback reports the outcome and calls onInitResult, which passes the status to every ad object
 * grouped under this class's simple name. Each show event finds its ad object by a key built from
 * the class name, the ad kind and the event's param.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.ModuleLog;
import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.AdvObject;
import cn.norrovia.base.adv.AdvReporter;
import cn.norrovia.base.adv.ULAdvBase;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.event.Event;
import cn.norrovia.event.EventManager;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;
import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.InitCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class ULAdv233Union extends ULAdvBase {
    public static final String advTag = "UL233UnionAdv"; //广告大类的标识
    private static final String logTag = ULAdv233Union.class.getSimpleName(); //当前类的名称

    @Override
    public void onInitModule() {
        ModuleLog.info(logTag, "onInitModule!");
        registerAdvEvents();

        //初始化渠道
        String mAppKey = SettingsUtils.getString(ULConfig.getConfig(), "s_sdk_adv_233union_appkey", "");

        InitCallback callback = new InitCallback() {
            /**
             * 初始化失败回调
             * @param errCode 错误码
             * @param msg 错误信息
             */
            @Override
            public void onInitFailed(int errCode, String msg) {
                String mLogStr =String.format("code=%s,msg=%s",errCode, msg);
                ModuleLog.info(logTag,"onInitialized:" + mLogStr);
                AdvReporter.getInstance().report(AdvReporter.getInstance().buildLog(logTag, "onInitModule", "onInitialized", mLogStr));
                onInitResult(false);
            }

            /**
             * 初始化成功回调
             */
            @Override
            public void onInitSuccess() {
                ModuleLog.info(logTag,"onInitSuccess:");
                AdvReporter.getInstance().report(AdvReporter.getInstance().buildLog(logTag, "onInitModule", "onInitSuccess"));
                onInitResult(true);
            }
        };

        MetaAdApi.get().init(ULApplication.getApplication(), mAppKey, callback);
        // The SDK version is logged and reported straight after the init call, whatever the init
        // outcome.
        ModuleLog.info(logTag, "SDK_VERSION:" + MetaAdApi.get().getApiVersion());
        AdvReporter.getInstance().report(AdvReporter.getInstance().buildLog(logTag, "onInitModule", "SDK_VERSION",MetaAdApi.get().getApiVersion()));
    }

    /**
     * 初始化时，通知所有广告类广告动作
     * @param status 初始化状态，true(成功);false(失败)
     */
    @Override
    public void onInitResult(boolean status){
        // Ad objects are grouped under the simple class name "ULAdv233Union"; when no group
        // exists, none are registered and there is nothing to update.
        ArrayList<ULAdvObjectBase> mModules = AdvManager.advObjectsByType.get(ULAdv233Union.class.getSimpleName());
        if(null == mModules){
            return;
        }

        Iterator<ULAdvObjectBase> iter = mModules.iterator();
        while(iter.hasNext()) {
            ULAdvObjectBase m = iter.next();
            m.setInitStatus(status);
        }
    }

    @Override
    public String getConfigValue(String key) {
        return null;
    }

    @Override
    public String queryValue(String key) {
        return null;
    }

    @Override
    public void onRelease() {
    }

    /**
     * 渠道广告事件注册
     */
    @Override
    public void registerAdvEvents() {
        // Each kind gets its own event name, for example "Video" listens on
        // "eventShow233UnionVideoAdv".
        String[] advNames = {"Inter", "InterAd", "Video", "Banner"};
        for(int j=0;j<advNames.length;j++){
            final String advName = advNames[j];
            //注册打开广告事件监听器
            EventManager.getInstance().addListener("eventShow233Union"+advName+"Adv", -1, new Event.EventListener() {
                @Override
                public void onEvent(Event e) {
                    e.consume();
                    JsonObject jo = (JsonObject)e.data;
                    String mAdvId = SettingsUtils.getString(jo, "param", "");
                    // The lookup key joins class name, kind and param, so Video with param "1"
                    // looks up "ULAdv233UnionVideo_1". An unknown key only shows a toast, and no
                    // ad is shown.
                    AdvObject adv = AdvManager.findAdvObject(ULAdv233Union.class.getSimpleName()+advName+"_"+mAdvId);
                    if(adv==null){
                        SettingsUtils.showToast(NorroViaManager.getActivity(), "该参数无对应的广告对象，请检查是否与cop配置的参数一致或相应模板是否有正常使用");
                    }else {
                        adv.show(jo);
                    }
                }
            });
        }
    }

    @Override
    public JsonObject fillPayInfo(JsonObject payInfo) {
        return null;
    }
}
