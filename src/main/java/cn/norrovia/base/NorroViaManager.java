/*
 * Bridges the game and the SDK modules, and init must run first. init stores the activity and the
 * listener, builds the module list from the config, sets up the ad objects, and then initializes
 * each module. callJsonApi parses one command and logs it. It answers capability and pay-info
 * queries by letting every module add to one shared object, then pushes the result back through
 * the listener. Any other command goes to each module as raw json, and four commands also become
 * bus events. Outgoing messages pass through sendJsonRpc, and both directions land in an in-memory
 * log that the check panel displays.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.os.Process;

import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.event.EventManager;
import cn.norrovia.module.modulecheck.MCULManager;
import cn.norrovia.utils.SettingsUtils;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏与SDK之间的接口: 游戏通过callJsonApi发送{"cmd":…,"data":{…}}, 通过JsonRpcListener接收应答
 */
public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    private static Activity activity;
    private static JsonRpcListener listener;
    /**
     * Stays empty until init replaces it, so before init callJsonApi reaches no module.
     */
    private static List<BaseModule> modules = new ArrayList<>();
    /**
     * Grows for the life of the process. Each entry is a {"time","log"} object, and appends are
     * guarded by locking this array itself.
     */
    private static final JsonArray communicationLogs = new JsonArray();

    public interface JsonRpcListener {
        void onJsonRpc(String json);
    }

    public static void init(Activity gameActivity, JsonRpcListener rpcListener) {
        activity = gameActivity;
        listener = rpcListener;
        // Names whose class is missing are skipped, so this list may be shorter than the
        // configured names.
        modules = ULConfig.createForModules("cn.norrovia.module.sdk.");
        // Ad objects are built before any module initializes, so a module's onInitModule can
        // already look them up through AdvManager.
        AdvManager.init();
        for (BaseModule module : modules) {
            module.onInitModule();
        }
    }

    public static String callJsonApi(String json) {
        JsonObject message;
        try {
            message = JsonObject.readFrom(json);
        } catch (Exception e) {
            // Unparseable input is logged and yields null, the same result as a command that no
            // module answers.
            ModuleLog.error(TAG, "callJsonApi:json错误:" + json);
            return null;
        }
        addLog(message);
        // A missing cmd becomes "", which matches no branch and no switch case, so only the
        // modules see it.
        String cmd = SettingsUtils.getString(message, "cmd", "");
        JsonObject data = SettingsUtils.getJsonObject(message, "data", new JsonObject());
        JsonObject result = new JsonObject();
        // Echoes the caller's userData, or "" when it is absent, so a reply sent later through the
        // listener can be matched to its request.
        result.set("userData", SettingsUtils.getString(data, "userData", ""));
        if ("/c/getCapabilities".equals(cmd)) {
            JsonObject capabilities = new JsonObject();
            for (BaseModule module : modules) {
                // Modules write into the shared object, and whatever they return is not used. A
                // later module sees what earlier ones added.
                module.appendCapabilities(capabilities);
            }
            result.set("capabilities", capabilities);
            // This answer reaches the game only through the listener; the direct return value is
            // null.
            sendJsonRpc("/c/getCapabilitiesResult", result, true);
            return null;
        }
        if ("/c/getPayInfo".equals(cmd)) {
            JsonObject basePayInfo = SettingsUtils.getJsonObject(ULConfig.getConfig(), "o_sdk_common_base_pay_info", null);
            // 复制一份, 各模块的合并不改动配置本身
            result.set("payInfo", basePayInfo == null ? new JsonObject() : new JsonObject(basePayInfo));
            for (BaseModule module : modules) {
                // Each module receives the whole result, whose "payInfo" entry starts as the
                // copied base table, and merges its products into it in module order.
                module.fillPayInfo(result);
            }
            sendJsonRpc("/c/getPayInfoResult", result, true);
            return null;
        }
        String answer = null;
        // Every module gets the raw text, even after one has answered, and the first non-null
        // answer wins. For example, if A returns null, B returns "x" and C returns "y", the answer
        // is "x".
        for (BaseModule module : modules) {
            String moduleAnswer = module.onJsonApi(json);
            if (answer == null) {
                answer = moduleAnswer;
            }
        }
        String eventName = null;
        switch (cmd) {
            case "/c/userLogin":
                eventName = "eventOnUserLogin";
                break;
            case "/c/getUserInfoMsg":
                eventName = "eventGetUserInfoMsg";
                break;
            case "/c/prePay":
                eventName = "eventShowChannelPay";
                break;
            case "/c/setVersion":
                eventName = "eventSetVersion";
                break;
        }
        if (eventName != null) {
            // The copy leaves the game's data untouched while marking the event as coming from the
            // game. dispatchEvent runs its listeners before this method returns.
            JsonObject eventData = new JsonObject(data);
            eventData.set("fromGame", true);
            EventManager.getInstance().dispatchEvent(eventName, eventData);
        }
        return answer;
    }

    /**
     * Wraps the data as {"cmd","data"}. Passing log=false keeps the message out of the
     * communication log. With no listener, as before init, the message is dropped.
     */
    public static void sendJsonRpc(String cmd, JsonObject data, boolean log) {
        JsonObject message = new JsonObject();
        message.set("cmd", cmd);
        message.set("data", data);
        if (log) {
            addLog(message);
        }
        if (listener != null) {
            listener.onJsonRpc(message.toString());
        }
    }

    /**
     * Same as sendJsonRpc with logging turned on.
     */
    public static void JsonRpcCall(String cmd, JsonObject data) {
        sendJsonRpc(cmd, data, true);
    }

    private static void addLog(JsonObject message) {
        JsonObject entry = new JsonObject();
        // Each entry is stamped with wall-clock time at second precision, so entries within the
        // same second share a stamp.
        entry.set("time", SettingsUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        entry.set("log", message);
        synchronized (communicationLogs) {
            communicationLogs.add(entry);
        }
        // The log page exists once the check panel has been shown; from then on it refreshes on
        // every logged message, on the caller's thread.
        if (MCULManager.commLogPage != null) {
            MCULManager.commLogPage.refreshList();
        }
    }

    /**
     * Returns the shared array itself, not a copy; addLog appends to it while holding the array's
     * lock.
     */
    public static JsonArray getCommunicationLogs() {
        return communicationLogs;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getOpenId() {
        return ULUserId.getOpenId();
    }

    public static void setOpenId(String openId) {
        ULUserId.setOpenId(openId);
    }

    /**
     * The uid is stored as the open id, and no separate user id is kept.
     */
    public static void setUserId(String uid) {
        setOpenId(uid);
    }

    /**
     * Relies on the activity stored by init. Killing the process means nothing after this call
     * runs.
     */
    public static void exitGame() {
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
