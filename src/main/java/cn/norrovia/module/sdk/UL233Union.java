/*
 * Connects the game framework to the channel SDK (MetaApi) for login, real-name verification and
 * payment. onInitModule reads the app key and, when auto-login is on, initializes the SDK; the
 * shared init callback starts login, and a successful login stores the user and registers the
 * real-name callback. Pay requests arrive as events in onOpenPay, which caches the request under a
 * new order id before calling the SDK. The entry is removed on confirmed success; otherwise
 * queryCpOrder asks the server and handleReissue acts on the answer. Entries still cached are
 * re-queried when eventSetVersion fires, and every piece of state is static and shared by the
 * callbacks.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ModuleLog;
import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.c.UserProfile;
import cn.norrovia.event.Event;
import cn.norrovia.event.EventManager;
import cn.norrovia.utils.CacheUtils;
import cn.norrovia.utils.HttpUtils;
import cn.norrovia.utils.SettingsUtils;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.meta.android.mpg.account.callback.LoginResultCallback;
import com.meta.android.mpg.account.callback.RealNameAuthenticationCallback;
import com.meta.android.mpg.account.model.RealNameResult;
import com.meta.android.mpg.account.model.UserInfo;
import com.meta.android.mpg.common.MetaApi;
import com.meta.android.mpg.initialize.InitCallback;
import com.meta.android.mpg.payment.callback.PayResultCallback;
import com.meta.android.mpg.payment.model.PayInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class UL233Union extends ULModuleBaseSdk{
    /**
     * Request of the most recent onOpenPay call; the pay callback and the follow-up order query
     * read this field when they run.
     */
    private static JsonObject payRequest;
    //订单查询接口
    private static final String queryOrderUrl = "https://www.233xyx.com/apiserv/api/intermodal/queryCpOrder";
    /**
     * Cache group that maps each cpOrderId to the JSON text of its pay request; an entry stays
     * only while its payment is unconfirmed or its reissue has not succeeded.
     */
    private static final String payCacheName = "payCacheInfo";
    /**
     * Order id made by the most recent onOpenPay; each new payment overwrites it before its pay
     * callback runs.
     */
    private static String cpOrderId = "";
    /**
     * Set from a stored setting in onInitModule; when false the SDK is not initialized until an
     * eventOnUserLogin arrives.
     */
    private static boolean autoLogin = true;
    /**
     * Payload of the last eventOnUserLogin; its userData value is echoed back in the login result.
     */
    private static JsonObject userLoginData;
    /**
     * True when the login was requested by the game; only then is the result also sent over the
     * /c/userLoginResult RPC.
     */
    private static boolean fromGame = false;
    /**
     * Built once in onInitModule and passed to both initMetaSdk calls, so every successful init,
     * automatic or event driven, leads to startLogin.
     */
    private static InitCallback initCallback;
    /**
     * Null until the first login success; eventGetUserInfoMsg answers with code 0 while it is
     * null.
     */
    private static UserProfile userInfo;

    private static String userName = "";
    private static String userIcon = "";
    private static final String logTag="UL233Union";

    private static String appKey="";
    private static String appSecret="";

    /**
     * Filled on login success; uid is also handed to NorroViaManager.setUserId.
     */
    private static String uid = "";
    private static String sid = "";

    /**
     * 支付回调
     */
    private void handleReissue(String cpOrderId, boolean isReissueOrder, JsonObject payRequest, boolean isSuccess){
        // Applies an order-query result. For a reissued order (one found in the cache by
        // reissueCachedOrders), only success is acted on: it reports code 1 to /c/prePayResult,
        // posts an amount event and drops the cache entry, so a failed reissue is kept for another
        // try. For a live payment whose SDK callback reported failure, success or failure is
        // dispatched to the game, logged and posted as eventOpen233UnionPayCallBack.
        boolean isStopDispatch = SettingsUtils.getBoolean(payRequest, "isStopDispatch", false);
        if(isReissueOrder){
            // 补发结果
            if(isSuccess){
                String payId = SettingsUtils.getString(payRequest, "payId", "");
                String userData = SettingsUtils.getString(payRequest, "userData", "");
                // The configured price is divided by 100 for the amount event, so a product price
                // of "600" is reported as 6.0; a product with no price gives 0.0.
                Float mPrice = Float.parseFloat(SettingsUtils.getString(SettingsUtils.getJsonObject(getPayInfo(),payId,null), "price", "0")) / 100;
                JsonObject result = new JsonObject();
                result.add("userData", userData);
                result.add("payId", payId);
                result.add("code", 1);
                result.add("msg", "补发成功");
                ModuleLog.info(logTag, "补发成功");
                NorroViaManager.JsonRpcCall("/c/prePayResult", result);
                //统计金额
                EventManager.getInstance().postEvent("eventULAccountTask", SettingsUtils.buildAccountEvent(String.valueOf(2), logTag, "", String.valueOf(mPrice),"success"));
                removeCachedOrder(NorroViaManager.getActivity(), cpOrderId);
            }
        }else{
            String mLogStr;
            if(isSuccess){
                mLogStr="补单成功";
                //支付成功
                this.dispatchPayResult(ULModuleBaseSdk.PayResultType.paySuccess, payRequest, isStopDispatch);
                // Removed only on success; a failed query leaves the entry, so the order is
                // queried again on the next eventSetVersion.
                removeCachedOrder(NorroViaManager.getActivity(), cpOrderId);
            }else{
                mLogStr="补单失败";
                //支付失败
                this.dispatchPayResult(ULModuleBaseSdk.PayResultType.payFailed, payRequest, isStopDispatch);
            }
            ModuleLog.info(logTag, mLogStr);
            EventManager.getInstance().postEvent("eventOpen233UnionPayCallBack", mLogStr);
        }
    }

    /**
     * Opens the SDK's verification screen and maps its return code: 200 (verified now) and 500
     * (already verified) both report "succ" through notifyAuthResult and show a toast, while any
     * other code reports "fail".
     */
    private void startRealNameAuth(){
        MetaApi.showMetaRealNameActivity(NorroViaManager.getActivity(), new RealNameAuthenticationCallback() {
            @Override
            public void realNameAuthenticationResult(RealNameResult realNameResult) {
                ModuleLog.info(logTag, realNameResult.toString());
                switch (realNameResult.getReturnCode()){
                    case 200:
                        SettingsUtils.showToast(NorroViaManager.getActivity(), "实名认证成功");
                        notifyAuthResult("succ");
                        break;
                    case 500:
                        SettingsUtils.showToast(NorroViaManager.getActivity(), "您已认证过");
                        notifyAuthResult("succ");
                        break;
                    default:
                        SettingsUtils.showToast(NorroViaManager.getActivity(), "实名认证失败");
                        notifyAuthResult("fail");
                }
            }
        });
    }

    /**
     * Registered after every login success. A verify status of 0 opens the verification screen; 1
     * reports success straight away; any other status, or a result without authInfo, does nothing.
     */
    private void registerRealNameCallback() {
        MetaApi.registerRealNameCall(false, new RealNameAuthenticationCallback() {
            @Override
            public void realNameAuthenticationResult(RealNameResult realNameResult) {
                ModuleLog.info(logTag, "realNameAuthenticationResult:" + realNameResult.toString());
                RealNameResult.AuthInfo authInfo = realNameResult.getAuthInfo();
                if (authInfo != null) {
                    if (authInfo.getVerifyStatus() == 0) {
                        startRealNameAuth();
                    }else if(authInfo.getVerifyStatus() == 1){
                        notifyAuthResult("succ");
                    }
                }
            }
        });
    }

    /**
     * Retries every cached order. An entry that parses is queried with isReissueOrder true, an
     * empty value is deleted, and an entry that fails to parse is only logged and stays cached.
     */
    private void reissueCachedOrders(){
        Map<String, String> allOrders = getCachedOrders(NorroViaManager.getActivity());
        for (Map.Entry<String, String> entry : allOrders.entrySet()) {
            String cpOrderId = entry.getKey();
            String value = entry.getValue();
            if(value!=null&&!value.equals("")){
                try {
                    JsonObject payRequest = JsonObject.readFrom(value);
                    // The query is asynchronous; each cached order's result arrives later through
                    // handleReissue.
                    this.queryCpOrder(cpOrderId, payRequest, true);
                } catch (Exception ex) {
                    ModuleLog.error(logTag, "支付缓存数据格式异常，无法补单:" + value);
                }
            }else{
                ModuleLog.info(logTag, cpOrderId + "订单已消失，清除");
                removeCachedOrder(NorroViaManager.getActivity(), cpOrderId);
            }
        }
    }

    private void removeCachedOrder(Activity activity, String orderId) {
        CacheUtils.getInstance().remove(activity, payCacheName, orderId);
    }

    private void saveCachedOrder(Activity activity, String orderId, String data) {
        CacheUtils.getInstance().put(activity, payCacheName, orderId, data);
    }

    /**
     * The unchecked cast relies on every value in the group being a string, which is how
     * saveCachedOrder writes them.
     */
    private Map<String, String> getCachedOrders(Activity activity) {
        return (Map<String, String>)CacheUtils.getInstance().getAll(activity, payCacheName);
    }

    private String getCachedOrder(Activity activity, String orderId) {
        return CacheUtils.getInstance().getString(activity, payCacheName, orderId, "");
    }

    /**
     * Two pay events lead to the same onOpenPay; eventSetVersion triggers the cached-order retry;
     * eventOnUserLogin starts the SDK init that leads to login; eventGetUserInfoMsg answers with
     * the stored profile.
     */
    private void registerEventListeners(){
        EventManager.getInstance().addListener("eventShowChannelPay", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                e.consume();
                onOpenPay((JsonValue)e.data);
            }
        });
        EventManager.getInstance().addListener("eventOpen233UnionPay", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                e.consume();
                onOpenPay((JsonValue)e.data);
            }
        });
        EventManager.getInstance().addListener("eventSetVersion", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                reissueCachedOrders();
            }
        });
        EventManager.getInstance().addListener("eventOnUserLogin", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                e.consume();
                // Stores the payload before the init call, because loginSuccess reads
                // userLoginData and fromGame once the shared initCallback has started login.
                userLoginData = (JsonObject)e.data;
                fromGame = SettingsUtils.getBoolean(userLoginData, "fromGame", false);
                //初始化成功后调用登录方法
                MetaApi.initMetaSdk(ULApplication.getApplication(), appKey, initCallback);
            }
        });
        EventManager.getInstance().addListener("eventGetUserInfoMsg", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                e.consume();
                // The caller's userData is echoed in the reply whether or not a user is logged in,
                // so the caller can match the answer to its request.
                JsonObject jo = SettingsUtils.toJsonObject((JsonValue)e.data, null);
                String userData = SettingsUtils.getString(jo, "userData", "");
                JsonObject result = new JsonObject();
                result.set("userData", userData);
                if(userInfo!=null){
                    result.set("code", 1);
                    result.set("msg", "233xiaoyouxi用户授权成功");
                    JsonObject user = new JsonObject();
                    user.set("nickName", userInfo.getNickName());
                    // Sent as a string; loginSuccess always stores a gender of 0.
                    user.set("gender", String.valueOf(userInfo.getGender()));
                    user.set("avatarUrl", userInfo.getAvatarUrl());
                    result.set("userInfo", user);
                }else{
                    result.set("code", 0);
                    result.set("msg", "233xiaoyouxi用户授权失败");
                }
                NorroViaManager.JsonRpcCall("/c/getUserInfoMsgResult", result);
            }
        });
    }

    /**
     * Runs the SDK login. On success it copies the user fields, updates the shared profile, builds
     * a code 1 result with loginData (stored mgid, channel and openId), posts it to other modules,
     * optionally sends the RPC, then registers the real-name callback. On failure it only reports
     * "fail" through notifyAuthResult, and no login result is sent.
     */
    private void startLogin(final Activity activity) {
        //登录
        MetaApi.login(activity, new LoginResultCallback() {

            @Override
            public void loginSuccess(UserInfo userInfo) {
                uid = userInfo.uid;
                sid = userInfo.sid;
                userName = userInfo.userName;
                userIcon = userInfo.userIcon;
                NorroViaManager.setUserId(uid);
                ModuleLog.info(logTag, "loginSuccess:mUid:" + uid);
                // Only whether the sid is empty is logged, never its value.
                ModuleLog.info(logTag, "loginSuccess:mSid:" + (sid == null || sid.isEmpty() ? "" : "***"));
                ModuleLog.info(logTag, "loginSuccess:mUserName:" + userName);
                ModuleLog.info(logTag, "loginSuccess:mUserIcon:" + userIcon);
                // The profile object is created once and reused, and each later login overwrites
                // its fields.
                if(UL233Union.userInfo==null){
                    UL233Union.userInfo = new UserProfile();
                }
                UL233Union.userInfo.setUid(userInfo.uid);
                UL233Union.userInfo.setNickName(userInfo.userName);
                UL233Union.userInfo.setGender(0);
                UL233Union.userInfo.setAvatarUrl(userInfo.userIcon);
                String userData = SettingsUtils.getString(userLoginData, "userData", "");
                JsonObject result = new JsonObject();
                result.set("userData", userData);
                result.set("code", 1);
                result.set("msg", "登录成功");
                JsonObject loginData = new JsonObject();
                loginData.set("mgid", SettingsUtils.getStoredString("s_sdk_common_account_id", ""));
                loginData.set("channel", "joy233");
                loginData.set("openId", NorroViaManager.getOpenId());
                result.set("loginData",loginData);
                EventManager.getInstance().postEvent("eventOnUserLoginCallback", result); //通知其它模块登录成功
                // The event is always posted; the RPC is sent only for a login the game asked for.
                if(fromGame){
                    NorroViaManager.JsonRpcCall("/c/userLoginResult", result); //通知登录成功
                }
                registerRealNameCallback();
            }

            @Override
            public void loginFail(int code, String msg) {
                ModuleLog.error(logTag, "loginFail:code=" + code + ";msg=" + msg);
                notifyAuthResult("fail");
            }
        });
    }

    /**
     * A failed init is only logged: no login starts and no result is reported.
     */
    private InitCallback createInitCallback() {
        return new InitCallback() {
            @Override
            public void onInitializeFail(int errCode, String msg) {
                ModuleLog.error(logTag, "onInitializeFail:code=" + errCode + ";msg=" + msg);
            }

            @Override
            public void onInitializeSuccess() {
                ModuleLog.info(logTag, "onInitializeSuccess");
                startLogin(NorroViaManager.getActivity());
            }
        };
    }

    /**
     * Checks an order's payment state on the server with a GET request carrying cpOrderId as a
     * query parameter. Every path ends in one handleReissue call: a network error, a non-success
     * HTTP status, a return_code other than 200, a resultCode other than "SUCCESS" or a body that
     * fails to parse all pass false, and only return_code 200 with data.resultCode "SUCCESS"
     * passes true.
     */
    private void queryCpOrder(final String cpOrderId, final JsonObject payRequest, final boolean isReissueOrder){
        ModuleLog.info(logTag, "查询订单:" + cpOrderId);

        //请求头
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "APPLICATION/JSON");

        // For cpOrderId "abc" the request goes to queryOrderUrl followed by "/?cpOrderId=abc".
        String mQueryUrl = String.format("%s/?cpOrderId=%s", queryOrderUrl, cpOrderId);
        HttpUtils.get(mQueryUrl, headerMap, new Callback() {

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                ModuleLog.info(logTag, "onError:" + e.getMessage());
                handleReissue(cpOrderId, isReissueOrder, payRequest, false);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ModuleLog.info(logTag, "onSuccess:"+response);
                String mResultStr;
                boolean isSuccess = false;
                // The response is closed here because the success path, which reads and closes the
                // body, is skipped.
                if(response==null||!response.isSuccessful()){
                    if(response!=null){
                        response.close();
                    }
                    mResultStr = "网络请求失败:";
                    ModuleLog.error(logTag, mResultStr);
                    handleReissue(cpOrderId, isReissueOrder, payRequest, isSuccess);
                    return;
                }
                String result = response.body().string();
                try {
                    JsonObject jo = JsonObject.readFrom(result);
                    int code = SettingsUtils.getInt(jo, "return_code", 0);
                    String returnMsg = SettingsUtils.getString(jo, "return_msg", "");
                    ModuleLog.info(logTag, "code=" + code);
                    if(code==200){
                        JsonObject json = SettingsUtils.getJsonObject(jo, "data", null);
                        String resultCode = SettingsUtils.getString(json, "resultCode", "");
                        String resultDesc = SettingsUtils.getString(json, "resultDesc", "");
                        ModuleLog.info(logTag, String.format("resultCode=%s,resultDesc=%s", resultCode, resultDesc));
                        if("SUCCESS".equals(resultCode)){
                            isSuccess = true;
                            //支付成功
                            mResultStr = "补单查询支付成功:" + cpOrderId;
                            ModuleLog.info(logTag, mResultStr);
                            handleReissue(cpOrderId, isReissueOrder, payRequest, isSuccess);
                            return;
                        }else{
                            mResultStr = "补单查询支付失败";
                            ModuleLog.info(logTag, mResultStr);
                            handleReissue(cpOrderId, isReissueOrder, payRequest, isSuccess);
                            return;
                        }
                    }else{
                        mResultStr = "returnMsg:" + returnMsg;
                        ModuleLog.error(logTag, mResultStr);
                        handleReissue(cpOrderId, isReissueOrder, payRequest, isSuccess);
                        return;
                    }
                } catch (Exception ex){
                    mResultStr = "数据格式异常,补单失败:" + result;
                    ModuleLog.error(logTag, mResultStr);
                }
                handleReissue(cpOrderId, isReissueOrder, payRequest, isSuccess);
            }
        });
    }

    @Override
    public String getConfigValue(String key) {
        return null;
    }

    /**
     * Listeners are registered before the SDK init, so login and pay events can be handled once
     * init and login finish. The app key is read before either initMetaSdk call uses it.
     */
    @Override
    public void onInitModule() {
        ModuleLog.info(logTag, "onInitModule");
        ModuleLog.info(logTag, "sdk version:"+MetaApi.getApiVersion());
        ModuleRegistry.register(ULModuleBaseSdk.moduleInfo); //首先注册模块
        ModuleRegistry.setPriority(-2);

        initBaseModule(); //执行父类方法

        this.registerEventListeners();

        appKey = SettingsUtils.getString(ULConfig.getConfig(), "s_sdk_pay_233union_appkey", "");
        appSecret = SettingsUtils.getString(ULConfig.getConfig(), "s_sdk_pay_233union_appsecret", "");
        ModuleLog.info(logTag, "appKey="+appKey);
        ModuleLog.info(logTag, "appSecret:" + (appSecret.isEmpty() ? "" : "***"));

        //初始化渠道
        autoLogin = SettingsUtils.getStoredInt("i_sdk_common_auto_login", 1) == 1;
        initCallback = this.createInitCallback();
        if (autoLogin) {
            MetaApi.initMetaSdk(ULApplication.getApplication(), appKey, initCallback);
        }

    }

    @Override
    public String queryValue(String key) {
        return null;
    }

    @Override
    public void handleResult(JsonValue result) {

    }

    @Override
    public void handleMessage(JsonValue value) {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onCallback(ULModuleBaseSdk.CallbackType type) {

    }

    @Override
    public void handlePayResult(ULModuleBaseSdk.PayResultType type) {

    }

    @Override
    public String getPayInfoKey() { return "o_sdk_pay_233union_pay_info"; }

    /**
     * 设置支付商品信息
     */
    @Override
    public JsonObject fillPayInfo(JsonObject payInfo) {
        // Merges the request's payInfo object with the configured product table, or uses the table
        // alone when the request has none, and writes the result back into the passed object. If
        // neither exists, the object is left unchanged. Every path returns null.
        JsonObject json = SettingsUtils.getJsonObject(payInfo, "payInfo", null);
        if(json!=null){
            json = SettingsUtils.mergeJson(json, getPayInfo(), false);
        }else if(getPayInfo()!=null){
            json = getPayInfo();
        }else{
            return null;
        }
        payInfo.set("payInfo", json);
        return null;
    }

    @Override
    public ModuleConfig getModuleConfig() {
        return null;
    }

    /**
     * 打开支付
     */
    @Override
    public void onOpenPay(JsonValue info) {
        // Looks up the product by payId in the configured product table. A missing product
        // dispatches a failure, posts the message and shows a toast, and nothing is cached.
        // Otherwise it reads the name and an integer price in the same hundredths that
        // handleReissue divides by 100.
        ModuleLog.info(logTag, "onOpenPay");
        payRequest = info.asObject();
        String payId = SettingsUtils.getString(payRequest, "payId", "");
        final boolean isStopDispatch = SettingsUtils.getBoolean(payRequest, "isStopDispatch", false);
        JsonObject mProductInfo = SettingsUtils.getJsonObject(getPayInfo(), payId, null);
        if(mProductInfo==null){
            //支付失败
            this.dispatchPayResult(ULModuleBaseSdk.PayResultType.payFailed, payRequest, isStopDispatch);
            String mLogStr = "商品信息不存在";
            EventManager.getInstance().postEvent("eventOpen233UnionPayCallBack", mLogStr);
            SettingsUtils.showToast(NorroViaManager.getActivity(), mLogStr);
            return;
        }

        String mProName = SettingsUtils.getString(mProductInfo, "proName", "");
        int mPrice = Integer.parseInt(SettingsUtils.getString(mProductInfo, "price", "0"));

        // A new order id for each payment, used for the cache entry, the SDK order and any later
        // server query.
        cpOrderId= SettingsUtils.createOrderId(NorroViaManager.getActivity());

        //保存支付数据
        this.saveCachedOrder(NorroViaManager.getActivity(), cpOrderId, payRequest.toString());

        // One unit of the product per order, with no extra data.
        final PayInfo pay = new PayInfo.Builder()
                .setCpOrderId(cpOrderId)
                .setProductCode(payId)
                .setProductName(mProName)
                .setPrice(mPrice)
                .setProductCount(1)
                .setCpExtra(null)
                .build();
        MetaApi.pay(NorroViaManager.getActivity(), pay, new PayResultCallback() {
            @Override
            public void onPayResult(int errCode, String msg) {
                ModuleLog.info(logTag, "onPayResult:" + "code=" + errCode + ";msg=" + msg);
                // errCode 0 is treated as paid without asking the server: the cache entry is
                // dropped and success is dispatched. Any other code shows a toast and queries the
                // server with isReissueOrder false, because the payment may still have gone
                // through.
                if(errCode==0){
                    //支付成功
                    removeCachedOrder(NorroViaManager.getActivity(), cpOrderId);
                    UL233Union.this.dispatchPayResult(ULModuleBaseSdk.PayResultType.paySuccess, payRequest, isStopDispatch);
                }else{
                    SettingsUtils.showToast(NorroViaManager.getActivity(), "支付失败");
                    queryCpOrder(cpOrderId, payRequest, false);
                }
            }
        });
    }
}
