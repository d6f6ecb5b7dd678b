/*
 * Keeps one user's game save in step between a local store and a remote HTTP save service. On init
 * the module loads the saved record, registers listeners for config updates and login results, and
 * schedules a periodic upload. A client's get request starts one shared sync: it resolves an
 * openId, fetches the server copy and chooses local or server data, asking the user when both have
 * progress under different user ids. Callers that arrive while a sync is running wait in a queue
 * that the result or the failure drains. Writes update local content and upload either on the
 * timer or at once.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import cn.norrovia.base.BaseModule;
import cn.norrovia.base.ModuleLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.event.Event;
import cn.norrovia.event.EventManager;
import cn.norrovia.utils.ByteCodec;
import cn.norrovia.utils.DialogUtils;
import cn.norrovia.utils.HttpUtils;
import cn.norrovia.utils.SettingsUtils;
import cn.norrovia.utils.StorageUtils;
import cn.norrovia.utils.task.scheduler.ScheduledTaskManager;

import com.eclipsesource.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The state fields below are shared by the HTTP callbacks, the timer task, the dialogs and the
 * JSON API, with no locking shown here.
 */
public class ULCloudStorage extends BaseModule {
    private final static String TAG = "ULCloudStorage";
    /**
     * Static, so it is shared by all instances. It is set from the fetch response header and sent
     * back on every upload, and it stays empty until a fetch returns code 1 or 2.
     */
    private static String token = "";

    /**
     * Keys the stored record by game id and channel, for example game id "12" and channel "3" give
     * "CloudStorage_Key_12_3". Changing either setting points reads and writes at a different
     * record.
     */
    private static String storageKey() {
        return "CloudStorage_Key_" + SettingsUtils.getString("s_sdk_cloud_storage_id", "0") + "_" + SettingsUtils.getString("cop_channel_id", "0");
    }

    /**
     * Created in onInitModule before onCopChanged first schedules on it, and cancelled in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Replaced on each config change; the previous one is cancelled first, so only one periodic
     * upload runs.
     */
    private TimerTask timerTask;
    private boolean cloudStorageEnabled = true;  // 是否启动
    /**
     * Once true, it is not reset anywhere in this class. Get requests then answer from local data
     * with no network call, and timer and immediate uploads become allowed.
     */
    private boolean syncCompleted = false;       // 是否获取到用户存储
    private boolean syncing = false;             // 是否正在获取用户存储
    /**
     * Turned on by a /c/userLogin command and cleared only when a client-initiated sync succeeds.
     * While on, setUserCloudStorage commands are dropped without a reply.
     */
    private boolean blockSetRequest = false;     // 是否拦截设置云存档请求
    /**
     * Callers waiting for the current sync. Both the success path and the failure path drain it in
     * arrival order, so each queued caller gets exactly one answer.
     */
    private List<ValueCallback<CloudUserData>> syncCallbacks = new ArrayList<>();
    /**
     * Only incremented, on each failed sync. Once it reaches maxFailCount, later get requests skip
     * the network and get local data.
     */
    private int syncFailCount = 0;
    /**
     * Overwritten from config in onCopChanged and raised to at least 1.
     */
    private int maxFailCount = 5;
    private boolean failureLogged = false;  //标志位，表示错误是否已打印

    /**
     * Loaded from storage on init, replaced by a copy of the chosen record after a sync, and its
     * content is overwritten by setUserCloudStorage commands.
     */
    private CloudUserData localUserData = null;
    /**
     * Last known server copy. It is null until a fetch or an upload succeeds, and it is compared
     * with the local copy to decide whether anything needs uploading.
     */
    private CloudUserData serviceUserData = null;

    /**
     * Ends a failed sync. The reason is logged only the first time, but every failure clears the
     * syncing flag, counts toward the limit and answers all waiting callers with the local data.
     */
    private ValueCallback<String> syncFailureCallback = new ValueCallback<String>() {
        @Override
        public void onValue(String reason) {
            ValueCallback<Void> finish = new ValueCallback<Void>() {
                @Override
                public void onValue(Void v) {
                    syncing = false;
                    syncFailCount++;
                    // Each waiter is removed before it is invoked, and the loop runs until the
                    // list is empty.
                    while (syncCallbacks.size() > 0) {
                        ValueCallback<CloudUserData> callback = syncCallbacks.get(0);
                        syncCallbacks.remove(0);
                        callback.onValue(localUserData);
                    }
                }
            };
            if (!failureLogged) {
                ModuleLog.error(TAG, "温馨提示:同步服务器存档失败：" + reason);
                failureLogged = true;
            }
            finish.onValue(null);
        }
    };

    /**
     * Ends a successful fetch. The cover flag says whether the chosen content must also be pushed
     * back to the client.
     */
    private ValueCallback<Boolean> syncResultCallback = new ValueCallback<Boolean>() {
        @Override
        public void onValue(final Boolean cover) {
            judgeUserData(new ValueCallback<CloudUserData>() {
                @Override
                public void onValue(CloudUserData userData) {
                    syncing = false;
                    syncCompleted = true;
                    // A fresh copy is made even when the server record wins. This keeps
                    // localUserData and serviceUserData as separate objects, so later local edits
                    // show up as a difference in onTimerLoop.
                    localUserData = new CloudUserData();
                    localUserData.openId = userData.openId;
                    localUserData.version = userData.version;
                    localUserData.content = userData.content;
                    localUserData.userId = userData.userId;
                    localUserData.uploadTime = userData.uploadTime;
                    // The chosen record is persisted before waiters are answered, so a restart
                    // sees the same data.
                    saveLocalStorage();
                    ModuleLog.log(TAG, "syncCallbackList:size:" + syncCallbacks.size());
                    while (syncCallbacks.size() > 0) {
                        ValueCallback<CloudUserData> callback = syncCallbacks.get(0);
                        syncCallbacks.remove(0);
                        callback.onValue(localUserData);
                    }
                    // When cover is true, the client is told over RPC to replace its own storage
                    // with the chosen content.
                    if (cover) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.set("data", localUserData.content);
                        NorroViaManager.JsonRpcCall("/c/coverLocalStorage",jsonObject);
                    }
                }
            });
        }
    };

    /**
     * Static activity captured on init and used as the host for the new-account dialog.
     */
    private static Activity activity;

    /**
     * Issues the GET for the server save and reports (content, error). On success the error is
     * null; the content is null when the server has no payload (code 2) or when parsing failed.
     * This reads localUserData.openId, so the local record must already be loaded.
     */
    private void fetchUserCloudStorage(final PairCallback<String, String> callback) {
        ModuleLog.log(TAG, "getUserCloudStorage");
        String baseUrl = SettingsUtils.getString("s_sdk_cloud_storage_base_url", "https://gamedata.example");
        String gameId = SettingsUtils.getString("s_sdk_cloud_storage_id", "0");
        String channelId = SettingsUtils.getString("cop_channel_id", "0");
        String secret = SettingsUtils.getString("s_sdk_cloud_storage_secret", "");
        String openId = localUserData.openId;
        ModuleLog.log(TAG, "getUserCloudStorage:baseUrl:" + baseUrl);
        ModuleLog.log(TAG, "getUserCloudStorage:gameId:" + gameId);
        ModuleLog.log(TAG, "getUserCloudStorage:channelId:" + channelId);
        ModuleLog.log(TAG, "getUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "***"));
        ModuleLog.log(TAG, "getUserCloudStorage:userId:" + openId);

        // Any missing setting or openId fails the fetch at once with an error, and no request is
        // sent.
        if (TextUtils.isEmpty(baseUrl)
                || TextUtils.isEmpty(gameId)
                || TextUtils.isEmpty(channelId)
                || TextUtils.isEmpty(secret)
                || TextUtils.isEmpty(openId)
        ) {
            ModuleLog.log(TAG, "getUserCloudStorage:重要参数缺失");
            callback.accept(null, "重要参数缺失");
            return;
        }

        // A negative local version is sent as 0; for example version -1 gives "version=0".
        final String url = String.format("%s/getuserdata?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s",
                baseUrl,
                gameId,
                channelId,
                secret,
                Math.max(0, localUserData.version),
                openId
        );
        // The secret is masked in the logged URL.
        ModuleLog.log(TAG, "getUserCloudStorage:url:" + url.replace(secret, "***"));

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("bCheck", "1");
        HttpUtils.get(
                url,
                headerMap,
                new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        ModuleLog.error(TAG, "onFailure:" + e.getMessage());
                        callback.accept(null, "http请求失败");
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        ModuleLog.log(TAG, "onResponse:" + response);
                        // A non-2xx response is closed and reported as an HTTP failure with no
                        // content.
                        if (response == null || !response.isSuccessful()) {
                            if (response != null) {
                                response.close();
                            }
                            callback.accept(null, "http请求失败");
                            return;
                        }
                        // The whole body is read into memory, because the length of the payload
                        // follows from the total size.
                        byte[] bytes = response.body().bytes();
                        Log.i(TAG, "onResponse: length:" + bytes.length);

                        String errString = null;
                        String result = null;
                        ByteArrayInputStream bais = null;
                        DataInputStream dis = null;
                        try {
                            // 响应: 1字节code, 小端version, 小端token, 之后为编码后的存档数据
                            bais = new ByteArrayInputStream(bytes);
                            dis = new DataInputStream(bais);
                            int code = dis.readByte();
                            ModuleLog.log(TAG, "getUserCloudStorage:code=" + code);
                            // Preset so that any code other than 1 or 2 is reported as the error
                            // "code==N".
                            errString = String.format("code==%s", code);

                            // Codes 1 and 2 both carry a version and a token; only code 1 carries
                            // save data.
                            if (((code == 1) || (code == 2))) {
                                // DataInputStream reads big-endian, so reverseBytes turns the
                                // little-endian field into a value. For example the bytes 05 00 00
                                // 00 read as 0x05000000 and reverse to 5.
                                int version = Integer.reverseBytes(dis.readInt());
                                ModuleLog.log(TAG, "getUserCloudStorage:version=" + version);
                                // The token is stored as the decimal text of the second
                                // little-endian int.
                                token = String.valueOf(Integer.reverseBytes(dis.readInt()));
                                ModuleLog.log(TAG, "getUserCloudStorage:token=" + token);
                                if (code == 1) {
                                    // The header takes 1 + 4 + 4 = 9 bytes, so a 109-byte response
                                    // leaves 100 bytes of encoded save data.
                                    byte[] saveData = new byte[bytes.length - 9];
                                    dis.read(saveData, 0, saveData.length);
                                    saveData = ByteCodec.decode(saveData);
                                    // The decoded bytes are turned into text with the platform
                                    // default charset.
                                    result = new String(saveData);
                                }
                                // Clearing the error marks codes 1 and 2 as success.
                                errString = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ModuleLog.error(TAG, "GetUserCloudStorage:解析服务器数据异常");
                            ModuleLog.error(TAG, "GetUserCloudStorage:try catch:" + e.getMessage());
                            errString = "解析服务器数据异常";
                        } finally {
                            try {
                                if (dis != null) {
                                    dis.close();
                                }
                                if (bais != null) {
                                    bais.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The callback runs once per response, after the streams are closed.
                        callback.accept(result, errString);
                    }
                });
    }

    /**
     * Chooses between local and server records and hands the winner to the callback. It may do so
     * later, from a dialog button, instead of before returning.
     */
    private void judgeUserData(final ValueCallback<CloudUserData> callback) {
        ModuleLog.log(TAG, "judgeUserData");

        // With no server record, the local one is returned as is.
        if (serviceUserData == null) {
            ModuleLog.error(TAG, "judgeUserData:同步服务器存档失败, 请联系管理员!");
            callback.onValue(localUserData);
        } else {
            ModuleLog.log(TAG, "judgeUserData:localUserData.version:" + localUserData.version);
            ModuleLog.log(TAG, "judgeUserData:serviceUserData.version:" + serviceUserData.version);
            ModuleLog.log(TAG, "judgeUserData:localUserData.userId:" + localUserData.userId);
            ModuleLog.log(TAG, "judgeUserData:serviceUserData.userId:" + serviceUserData.userId);

            // True when local holds real progress: either non-empty content with any version of 0
            // or more, or empty content with a version above 0. For example a fresh record with
            // empty content and version 0 skips the dialog.
            if (
                    (TextUtils.isEmpty(localUserData.content) && localUserData.version > 0)
                            || (!TextUtils.isEmpty(localUserData.content) && localUserData.version >= 0)
            ) {
                // Progress saved under a different user id on the server makes the player pick a
                // copy instead of letting the version decide.
                if (!serviceUserData.userId.equals(localUserData.userId)) {
                    Activity appActivity = NorroViaManager.getActivity();
                    final String uploadTimeText;
                    // An upload time of 0 or less is shown as the word for "unknown".
                    if (serviceUserData.uploadTime > 0) {
                        uploadTimeText = SettingsUtils.formatTime(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
                    } else {
                        uploadTimeText = "未知";
                    }
                    // The first button ("否", declining the server save) keeps local data; the
                    // second ("是") takes the server copy.
                    DialogUtils.getInstance().showDialog(
                            appActivity,
                            "检测到您的账号之前已有存档进度，存档时间为：" + uploadTimeText + "；使用该进度将会覆盖您的当前进度，是否使用该存档进度？",
                            "否",
                            "是",
                            new DialogUtils.DialogAction() {
                                @Override
                                public void onAction(View view) {
                                    ModuleLog.log(TAG, "JudgeUserData:onAction:使用本地存档");
                                    // Local is given a version above both copies so the upload
                                    // that follows wins. For example server 7 and local 3 give
                                    // local 8.
                                    localUserData.version = Math.max(serviceUserData.version, localUserData.version) + 1;
                                    callback.onValue(localUserData);
                                    // The callback runs first and stores the local copy; then it
                                    // is pushed to the server, with no completion callback.
                                    uploadUserCloudStorage(null);
                                }
                            },
                            new DialogUtils.DialogAction() {
                                @Override
                                public void onAction(View view) {
                                    ModuleLog.log(TAG, "JudgeUserData:onAction:使用服务器存档");
                                    callback.onValue(serviceUserData);
                                }
                            });
                    // Returning here leaves the answer to the dialog, so the version check below
                    // does not also call back.
                    return;
                }
            }
            // The server copy wins only when its version is strictly higher; a tie keeps local.
            // For example local 3 and server 7 pick the server copy, while 5 and 5 pick local.
            if (serviceUserData.version > localUserData.version) {
                callback.onValue(serviceUserData);
            } else {
                callback.onValue(localUserData);
            }
        }
    }

    /**
     * Reads the stored record for the current key and parses it. An empty or missing value parses
     * as "{}". The openId is always replaced with the manager's current one.
     */
    private void loadLocalStorage() {
        String storageKey = storageKey();
        ModuleLog.log(TAG, "storageKey:" + storageKey);
        /*
         * 获取SDK本地存档
         */
        StorageUtils.read(NorroViaManager.getActivity(), storageKey, new StorageUtils.ReadCallback() {
            @Override
            public void onRead(String result) {
                String jsonStr = TextUtils.isEmpty(result) ? "{}" : result;

                localUserData = CloudDataParser.parse(jsonStr);
                localUserData.openId = NorroViaManager.getOpenId();
                ModuleLog.log(TAG, "localUserData:" + localUserData.content);
            }
        });

    }

    /*
     * 配置发生了变化
     */
    private void onCopChanged() {
        // Applies config: enabled mode, failure limit and upload period. Running it again rebuilds
        // the periodic task.
        ModuleLog.log(TAG, "onCopChanged");
        // Only mode 1 enables cloud storage; any other value disables syncing and uploads.
        cloudStorageEnabled = SettingsUtils.getInt("i_sdk_cloud_storage_mode", 1) == 1;
        maxFailCount = SettingsUtils.getInt("i_sdk_cloud_storage_max_failCount", 5);
        if (maxFailCount < 1) {
            maxFailCount = 1;
        }
        // Any task registered under this name with the shared scheduler is removed on each config
        // change.
        if (ScheduledTaskManager.getInstance().hasTask("loop-time-task")) {
            ScheduledTaskManager.getInstance().removeTask("loop-time-task");
        }

        if (cloudStorageEnabled) {
            // 定时上传云存档，间隔小于10秒时使用默认的2分钟
            int uploadSpan = SettingsUtils.getInt("i_sdk_cloud_storage_upload_span", 120000);
            ModuleLog.log(TAG, "upload span:" + uploadSpan);
            // Periods under 10 s fall back to the default. For example 5000 becomes 120000, while
            // 15000 is kept.
            if (uploadSpan < 10000) {
                uploadSpan = 120000;
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    ModuleLog.log(TAG, "onCopChanged:run:onTimerLoop");
                    onTimerLoop();
                }
            };
            // The first run is due at once, and later runs follow every uploadSpan milliseconds.
            // When disabled, no new task is scheduled.
            timer.schedule(timerTask, new Date(System.currentTimeMillis()), uploadSpan);
        }


    }

    /*
     * 定时上传存档触发
     */
    private void onTimerLoop() {
        // Periodic upload. It does nothing until cloud storage is enabled, a sync has completed
        // and a server copy exists.
        ModuleLog.log(TAG, "onTimerLoop");

        if (!cloudStorageEnabled) {
            ModuleLog.log(TAG, "onTimerLoop:isStart:false");
            return;
        } else if (!syncCompleted) {
            ModuleLog.log(TAG, "onTimerLoop:isSyncCloudStorage:false");
            return;
        } else if (serviceUserData == null) {
            ModuleLog.log(TAG, "onTimerLoop:isStart:serviceUserData:null");
            return;
        } else if (localUserData != null && serviceUserData != null) {
            // Equal JSON for both copies means nothing changed since the last fetch or upload, so
            // no request is sent.
            if (localUserData.toJsonString().equals(serviceUserData.toJsonString())) {
                ModuleLog.log(TAG, "onTimerLoop:no change");
                return;
            }
        }

        // The version is bumped and saved before the upload, so the local record always has the
        // version that was sent.
        localUserData.version += 1;
        saveLocalStorage();
        uploadUserCloudStorage(null);
    }

    /*
     * 保存到本地存储
     */
    private void saveLocalStorage() {
        // Writes the local record as JSON, or "{}" when there is none, under the current storage
        // key.
        ModuleLog.log(TAG, "saveLocalStorage");
        String dataStr = localUserData != null ? localUserData.toJsonString() : "{}";
        StorageUtils.write(NorroViaManager.getActivity(), storageKey(), dataStr);
    }

    /*
     * 上传sdk存档数据
     */
    private void uploadUserCloudStorage(final ValueCallback<Boolean> callback) {
        // Posts the encoded local record. The optional callback gets true only on HTTP success
        // with JSON code 1, and false otherwise, including when the request is never sent.
        ModuleLog.log(TAG, "setUserCloudStorage");
        ModuleLog.log(TAG, "setUserCloudStorage:openId:" + localUserData.openId);
        ModuleLog.log(TAG, "setUserCloudStorage:userId:" + localUserData.userId);
        ModuleLog.log(TAG, "setUserCloudStorage:version:" + localUserData.version);

        String baseUrl = SettingsUtils.getString("s_sdk_cloud_storage_base_url", "https://gamedata.example");
        // Unlike the fetch, these settings default to empty, so unset values fail the check below.
        String gameId = SettingsUtils.getString("s_sdk_cloud_storage_id", "");
        String channelId = SettingsUtils.getString("cop_channel_id", "");
        String secret = SettingsUtils.getString("s_sdk_cloud_storage_secret", "");
        String openId = localUserData.openId;
        ModuleLog.log(TAG, "setUserCloudStorage:baseUrl:" + baseUrl);
        ModuleLog.log(TAG, "setUserCloudStorage:gameId:" + gameId);
        ModuleLog.log(TAG, "setUserCloudStorage:channelId:" + channelId);
        ModuleLog.log(TAG, "setUserCloudStorage:secret:" + (TextUtils.isEmpty(secret) ? "" : "***"));
        ModuleLog.log(TAG, "setUserCloudStorage:userId:" + openId);

        if (TextUtils.isEmpty(baseUrl)
                || TextUtils.isEmpty(gameId)
                || TextUtils.isEmpty(channelId)
                || TextUtils.isEmpty(secret)
                || TextUtils.isEmpty(openId)
        ) {
            ModuleLog.log(TAG, "setUserCloudStorage:重要参数缺失");
            if (callback != null) {
                callback.onValue(false);
            }
            return;
        }

        // The token from the last fetch goes with the upload; it is empty if no fetch has
        // succeeded yet.
        final String url = String.format("%s/saveuserdata?gameId=%s&channelId=%s&secret=%s&version=%s&userId=%s&token=%s",
                baseUrl,
                gameId,
                channelId,
                secret,
                Math.max(0, localUserData.version),
                openId,
                token
        );
        ModuleLog.log(TAG, "setUserCloudStorage:url:" + url.replace(secret, "***"));

        // The upload time is stamped before serializing, so the posted JSON carries it.
        localUserData.uploadTime = System.currentTimeMillis();
        byte[] jsonBytes = localUserData.toJsonString().getBytes(Charset.forName("utf-8"));
        // The content is captured at send time, so the server mirror below records what was
        // actually sent even if the client writes again while the request is running.
        final String uploadedContent = localUserData.content;
        // The whole JSON record, not just the content, is encoded and posted.
        byte[] data = ByteCodec.encode(jsonBytes);
        ModuleLog.log(TAG, "origin data length:" + jsonBytes.length);
        ModuleLog.log(TAG, "post data length:" + data.length);

        RequestBody body = HttpUtils.createBody(data);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("bCheck", "1");
        HttpUtils.post(
                url,
                headerMap,
                body,
                new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        ModuleLog.error(TAG, "setUserCloudStorage:onFailure:" + e.getMessage());
                        if (callback != null) {
                            callback.onValue(false);
                        }
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        ModuleLog.log(TAG, "setUserCloudStorage:onResponse:" + response);
                        if (response == null || !response.isSuccessful()) {
                            if (response != null) {
                                response.close();
                            }
                            if (callback != null) {
                                callback.onValue(false);
                            }
                            return;
                        }

                        String result = response.body().string();
                        ModuleLog.log(TAG, "setUserCloudStorage:onResponse:" + result);
                        JsonObject jsonObject = null;
                        try {
                            // A body that is not valid JSON counts as a failed upload.
                            jsonObject = JsonObject.readFrom(result);
                        } catch (Exception e) {
                            ModuleLog.error(TAG, "setUserCloudStorage:onResponse:Json解析异常:" + e.getMessage());
                            if (callback != null) {
                                callback.onValue(false);
                            }
                            return;
                        }

                        int code = SettingsUtils.getJsonInt(jsonObject, "code", 0);
                        String msgStr = SettingsUtils.getJsonString(jsonObject, "msg", "");
                        ModuleLog.log(TAG, "code=" + code);
                        ModuleLog.log(TAG, "msg=" + msgStr);
                        if (code == 1) {
                            // On success, local values are mirrored into the server copy so the
                            // next timer tick sees no change.
                            if (serviceUserData == null) {
                                serviceUserData = new CloudUserData();
                            }
                            serviceUserData.openId = localUserData.openId;
                            serviceUserData.version = localUserData.version;
                            serviceUserData.content = uploadedContent;
                            serviceUserData.userId = localUserData.userId;
                            serviceUserData.uploadTime = localUserData.uploadTime;

                            if (callback != null) {
                                callback.onValue(true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onValue(false);
                            }
                        }
                    }
                }
        );
    }

    /*
     *  获取服务器的云存档
     */
    private void syncServiceUserCloudStorage(final ValueCallback<CloudUserData> callback) {
        // Answers a get request. Disabled mode, a completed sync or too many failures return local
        // data at once. A sync already running queues the caller; otherwise a new sync starts.
        ModuleLog.log(TAG, "syncServiceUserCloudStorage");
        if (!cloudStorageEnabled) {
            ModuleLog.log(TAG, "syncServiceUserCloudStorage:isStart:false");
            callback.onValue(localUserData);
            return;
        } else if (syncCompleted) {
            ModuleLog.log(TAG, "syncServiceUserCloudStorage:isSyncCloudStorage:true");
            callback.onValue(localUserData);
            return;
        } else if (syncFailCount >= maxFailCount) {
            ModuleLog.log(TAG, "syncServiceUserCloudStorage:getUserCloudStorageFailCount >= maxFailCount");
            callback.onValue(localUserData);
            return;
        } else if (syncing) {
            ModuleLog.log(TAG, "syncServiceUserCloudStorage:isSyncing:true");
            syncCallbacks.add(callback);
            return;
        }
        // The flag and the queued callback are set before any network or login step, so concurrent
        // callers join this sync instead of starting another.
        syncing = true;
        syncCallbacks.add(callback);

        /*
         * 判断缓存的 openId 是否有效
         */
        int autoLogin = SettingsUtils.getInt("i_sdk_cloud_storage_auto_login", 0);
        int useCacheOpenId = SettingsUtils.getInt("i_sdk_cloud_storage_use_cache_open_id", 1);
        // With the cached-openId option on (the default), a known openId skips login and fetches
        // at once as a client request without cover.
        if (useCacheOpenId == 1) {
            String openId = NorroViaManager.getOpenId();
            if (!TextUtils.isEmpty(openId)) {
                ModuleLog.log(TAG, "syncServiceUserCloudStorage:getOpenId success:" + openId);
                localUserData.openId = openId;

                syncServiceUserCloudStorageAction(true, false);
                return;
            }
        }
        // Auto-login fires a login event and returns with the sync still pending. The login
        // callback listener later continues it or fails it.
        if (autoLogin == 1) {
            /*
             * 登录
             */
            ModuleLog.log(TAG, "获取存档前，自动调起登录");
            JsonObject data = new JsonObject();
            JsonObject object = new JsonObject();
            object.set("autoLogin", true);
            data.set("userData", object.toString());
            EventManager.getInstance().dispatch("eventOnUserLogin", data);
        } else {
            ModuleLog.log(TAG, "云存档自动登录已关闭");
            // With no openId and auto-login off, the sync fails at once and waiters get local
            // data.
            syncFailureCallback.onValue("获取openId失败");
            return;
        }
    }

    /**
     * Fetches the server save, sets serviceUserData and passes on to the result callback.
     * clientRequest decides whether uploads are unblocked, and cover decides whether the client's
     * storage is overwritten.
     */
    private void syncServiceUserCloudStorageAction(final boolean clientRequest, final boolean cover) {
        ModuleLog.log(TAG, "syncServiceUserCloudStorageAction:clientRequest:" + clientRequest + ",cover:" + cover);
        fetchUserCloudStorage(new PairCallback<String, String>() {
            @Override
            public void accept(String result, String reason) {
                ModuleLog.log(TAG, "syncServiceUserCloudStorage err:" + reason);
                ModuleLog.log(TAG, "syncServiceUserCloudStorage result:" + result);

                // Any error fails the whole sync through the shared failure path.
                if (!TextUtils.isEmpty(reason)) {
                    syncFailureCallback.onValue("获取云存档失败:" + reason);
                    return;
                }
                if (clientRequest) {//只有客户端请求成功后才取消拦截上传
                    ModuleLog.log(TAG, "客户端请求同步成功，取消拦截上传");
                    blockSetRequest = false;
                } else {
                    ModuleLog.log(TAG, "sdk请求同步成功，不取消拦截上传");
                }
                if (!TextUtils.isEmpty(result)) {//获取存档成功
                    ModuleLog.log(TAG, "获取云存档成功:" + result);
                    // Decoded server text becomes the server record that judgeUserData compares.
                    serviceUserData = CloudDataParser.parse(result);
                    ModuleLog.log(TAG, "获取云存档成功:openId:" + serviceUserData.openId);
                    ModuleLog.log(TAG, "获取云存档成功:content:" + serviceUserData.content);
                    ModuleLog.log(TAG, "获取云存档成功:version:" + serviceUserData.version);
                    ModuleLog.log(TAG, "获取云存档成功:userId:" + serviceUserData.userId);
                    final String uploadTimeText = SettingsUtils.formatTime(serviceUserData.uploadTime, "yyyy-MM-dd HH:mm:ss:SSS");
                    ModuleLog.log(TAG, "获取云存档成功:uploadTime:" + serviceUserData.uploadTime);
                    ModuleLog.log(TAG, "获取云存档成功:formatTime:" + uploadTimeText);
                } else {
                    ModuleLog.log(TAG, "获取云存档失败,使用本地存档:" + localUserData.toString());
                    // With no server payload, the server copy is a clone of local with its version
                    // one lower, so judgeUserData keeps local. For example local version 4 gives
                    // server version 3, and local wins.
                    serviceUserData = new CloudUserData();
                    serviceUserData.openId = localUserData.openId;
                    serviceUserData.version = localUserData.version;
                    serviceUserData.content = localUserData.content;
                    serviceUserData.userId = localUserData.userId;
                    serviceUserData.uploadTime = localUserData.uploadTime;
                    serviceUserData.version--;
                }
                syncResultCallback.onValue(cover);
            }
        });
    }

    /*
     * 立即上传本地存档到上报服务器    设置成功后调用
     */
    private void syncUploadLocalCloudStorage(final ValueCallback<Boolean> callback) {
        ModuleLog.log(TAG, "syncUploadLocalCloudStorage");

        if (!cloudStorageEnabled) {
            ModuleLog.log(TAG, "syncUploadLocalCloudStorage:isStart:false");
            callback.onValue(false);
            return;
        } else if (!syncCompleted) {
            ModuleLog.log(TAG, "syncUploadLocalCloudStorage:isSyncCloudStorage:false");
            callback.onValue(false);
            return;
        } else if (serviceUserData == null) {
            ModuleLog.log(TAG, "syncUploadLocalCloudStorage:isStart:serviceUserData:null");
            callback.onValue(false);
            return;
        } else if (localUserData != null && serviceUserData != null) {
            if (localUserData.toJsonString().equals(serviceUserData.toJsonString())) {
                ModuleLog.log(TAG, "syncUploadLocalCloudStorage:no change");
                callback.onValue(false);
                return;
            }
        }

        // The bump and save happen before the request, and the callback gets the upload result.
        localUserData.version += 1;
        saveLocalStorage();
        uploadUserCloudStorage(callback);
    }

    /**
     * Registers the config and login listeners, then applies the current config once.
     */
    private void registerEventListeners() {
        // event:on sdk cop config updated
        EventManager.getInstance().addListener("eventOnCopUpdate", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                onCopChanged();
            }
        });

        // event:event on user login callback
        /*
         * 1.登录了新的openId且本地已有openId:提示用户是否覆盖本地存档
         * 2.否则:记录openId并同步服务器存档
         */
        EventManager.getInstance().addListener("eventOnUserLoginCallback", -1, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                // The login callback continues a pending sync or fails it; every path either
                // fetches or runs the failure callback.
                JsonObject data = (JsonObject) e.data;
                ModuleLog.log(TAG, "userLoginCallback:" + data);

                String userDataStr = SettingsUtils.getJsonString(data, "userData", "");
                JsonObject userDataObject;
                boolean autoLogin = false;
                // A missing or malformed userData string leaves autoLogin false.
                try {
                    userDataObject = JsonObject.readFrom(userDataStr);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    userDataObject = null;
                }
                if (userDataObject != null) {
                    autoLogin = SettingsUtils.getJsonBoolean(userDataObject, "autoLogin", false);
                }
                int code = SettingsUtils.getJsonInt(data, "code", 0);
                if (code == 1) {
                    JsonObject loginData = SettingsUtils.getJsonObject(data, "loginData", null);
                    ModuleLog.log(TAG, "loginData:" + loginData);
                    if (loginData != null) {
                        final String openId = SettingsUtils.getJsonString(loginData, "openId", "");
                        // An empty openId or the literal text "null" counts as a failed login.
                        if (!TextUtils.isEmpty(openId) && !"null".equals(openId)) {
                            final boolean cover = autoLogin;
                            //当上个账号登录了，此刻的openId是新的,提示
                            if (!TextUtils.isEmpty(localUserData.openId)
                                    && !openId.equals(localUserData.openId)) {
                                DialogUtils.getInstance().showDialog(
                                        activity,
                                        "检测到您登录了新的账号，将会覆盖本地存档(可能导致未及时上传存档丢失)，是否继续？",
                                        "继续",
                                        "退出",
                                        new DialogUtils.DialogAction() {
                                            @Override
                                            public void onAction(View view) {
                                                // Clears the stored record, starts a blank local
                                                // record for the new account, forgets the server
                                                // copy, then syncs. A manual login, where cover is
                                                // false, syncs as a client request and covers the
                                                // client.
                                                StorageUtils.write(activity, storageKey(), null);
                                                localUserData = CloudDataParser.parse("{}");
                                                localUserData.openId = openId;
                                                serviceUserData = null;
                                                saveLocalStorage();
                                                syncServiceUserCloudStorageAction(!cover, !cover);
                                            }
                                        },
                                        new DialogUtils.DialogAction() {
                                            @Override
                                            public void onAction(View view) {
                                                // Declining restores the previous openId in the
                                                // manager and exits the game.
                                                NorroViaManager.setOpenId(localUserData.openId);
                                                NorroViaManager.exitGame();
                                            }
                                        }
                                );
                            } else {
                                localUserData.openId = openId;

                                // A manual login counts as a client request and covers the client
                                // storage; an auto-login does neither.
                                syncServiceUserCloudStorageAction(!autoLogin, !autoLogin);
                            }
                            return;
                        }
                    }
                }
                // Reached for any login code other than 1 or a bad openId, and drains the waiters
                // with local data.
                syncFailureCallback.onValue("登录失败");
            }
        });

        // Applies config right away so the timer is scheduled at startup.
        onCopChanged();
    }

    @Override
    public void onInitModule() {
        ModuleLog.log(TAG, "onInitModule");
        timer = new Timer();

        activity = NorroViaManager.getActivity();
        registerEventListeners();
        loadLocalStorage();
    }


    @Override
    public String onJsonApi(String jsonString) {
        JsonObject jsonObject;
        try {
            jsonObject = JsonObject.readFrom(jsonString);
        } catch (Exception e) {
            ModuleLog.error(TAG, "onJsonAPI:json错误:" + jsonString);
            return null;
        }

        final String cmd = SettingsUtils.getJsonString(jsonObject, "cmd", "");
        JsonObject data = SettingsUtils.getJsonObject(jsonObject, "data", null);
        final String userData = SettingsUtils.getJsonString(data, "userData", "");
        switch (cmd) {
            case "/c/setUserCloudStorage":
                // A blocked write is dropped without any result message.
                if (blockSetRequest) {
                    ModuleLog.error(TAG, "isBlockSetRequest:" + blockSetRequest);
                    break;
                }
                final String dataStr = SettingsUtils.getJsonString(data, "data", "");

                // The new content is stored locally even when it will not be uploaded now.
                if (localUserData != null) {
                    localUserData.content = dataStr;
                }
                saveLocalStorage();
                String immediately = SettingsUtils.getJsonString(data, "immediately", "0");
                // Only the string "1" triggers an immediate upload; otherwise success is reported
                // after the local save alone.
                if ("1".equals(immediately)) {
                    ModuleLog.log(TAG, "立即上传存档");
                    syncUploadLocalCloudStorage(new ValueCallback<Boolean>() {
                        @Override
                        public void onValue(Boolean success) {
                            ModuleLog.log(TAG, "立即上传存档:" + success);
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.set("userData", userData);
                            String msg;
                            if (success) {
                                jsonObject.set("code", 1);
                                msg = "立即上传，设置成功";
                            } else {
                                jsonObject.set("code", 0);
                                msg = "立即上传，设置失败";
                            }
                            jsonObject.set("msg", msg);
                            NorroViaManager.sendJsonRpc("/c/setUserCloudStorageResult", jsonObject, true);
                        }
                    });
                } else {
                    jsonObject = new JsonObject();
                    jsonObject.set("code", 1);
                    jsonObject.set("userData", userData);
                    jsonObject.set("msg", "设置成功");
                    NorroViaManager.sendJsonRpc("/c/setUserCloudStorageResult", jsonObject, true);
                }
                break;

            case "/c/getUserCloudStorage":
                // The reply always has code 1, carrying the content of whichever record the sync
                // produced.
                syncServiceUserCloudStorage(new ValueCallback<CloudUserData>() {
                    @Override
                    public void onValue(CloudUserData cloudUserData) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.set("code", 1);
                        jsonObject.set("msg", "获取成功");
                        jsonObject.set("userData", userData);
                        jsonObject.set("data", cloudUserData.content);
                        NorroViaManager.sendJsonRpc("/c/getUserCloudStorageResult", jsonObject, true);
                    }
                });
                break;
            case "/c/userLogin":
                ModuleLog.log(TAG, "拦截设置云存档请求");
                // Blocks writes until a client-initiated sync succeeds after login.
                blockSetRequest = true;
                break;
        }
        return null;
    }

    @Override
    public String onSpecialRequest(String rpcCmd) {
        return null;
    }


    @Override
    public JsonObject appendCapabilities(JsonObject capabilities) {
        capabilities.set("isSupportUserCloudStorage", true);
        return null;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * 回调
     */
    public interface ValueCallback<T> {
        /**
         * Generic single-value callback used for sync and upload results.
         */
        void onValue(T val);
    }


    /**
     * The second value is the error text, which is null or empty on success.
     */
    public interface PairCallback<T1, T2> {
        void accept(T1 val, T2 error);
    }


    public interface VoidAction {
        void invoke();
    }

}
