/*
 * Plays the game's side for the tests. Each new Sdk resets SDK statics and builds an activity;
 * init registers a listener that parses every reply into messages, and call sends commands.
 * Replies can arrive on other threads, so await, awaitLog and find poll the synchronized message
 * list and the log while idling the main looper. startServer, serverSave and seed talk to
 * CloudStorageServer directly, so tests can prepare and inspect the server's saves.
 */
package cn.norrovia;

import android.app.Activity;
import android.os.Looper;

import cloudsave.CloudStorageServer;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.event.EventManager;
import cn.norrovia.module.modulecheck.MCULManager;
import cn.norrovia.module.sdk.UL233Union;
import cn.norrovia.utils.ULUserId;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.meta.android.mpg.account.model.UserInfo;
import com.meta.android.mpg.common.MetaApi;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: plays the game around the SDK. Robolectric resets Android's state for each test but
 * not static fields, so reset() puts the SDK's statics back as a new process would have them.
 */
public class Sdk {
    /**
     * The secret for every server that startServer starts; it is also written into ULConfig.
     */
    public static final String SECRET = "test-secret";
    public final Activity activity;
    /**
     * Synchronized because replies are added from whatever thread the SDK answers on while test
     * code reads them; iteration still needs the lock, as find holds it.
     */
    public final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<JsonObject>());
    public CloudStorageServer server;

    public Sdk() {
        reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Restores what a fresh process would have: no config, no openId, no 233 user or login data,
     * no listeners, an empty communication log, no log page, and a signed-out, unpaid MetaApi.
     * ULUserId's cloud-storage flag is left as it is.
     */
    public static void reset() {
        setStatic(ULConfig.class, "config", null);
        setStatic(ULUserId.class, "openId", "");
        setStatic(UL233Union.class, "userInfo", null);
        setStatic(UL233Union.class, "userLoginData", null);
        setStatic(UL233Union.class, "fromGame", false);
        EventManager.getInstance().listeners.clear();
        // Removes entries one at a time from the front until the list returned by
        // getCommunicationLogs is empty.
        while (NorroViaManager.getCommunicationLogs().size() > 0) {
            NorroViaManager.getCommunicationLogs().remove(0);
        }
        MCULManager.commLogPage = null;
        MetaApi.signedInUser = null;
        MetaApi.setPaid(false);
    }

    /**
     * Writes a private static by reflection; a missing field or a failed write becomes an
     * AssertionError, so the test fails.
     */
    public static void setStatic(Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes MetaApi report a signed-in user whose name and icon are built from uid; "u9" gives
     * name-u9.
     */
    public static void signIn(String uid) {
        UserInfo user = new UserInfo();
        user.uid = uid;
        user.userName = "name-" + uid;
        user.userIcon = "http://icon/" + uid;
        MetaApi.signedInUser = user;
    }

    /**
     * A JsonValue is stored as is, an Integer as a JSON number, and anything else as its string
     * form, so config("k", 2L) stores the string "2".
     */
    public static void config(String key, Object value) {
        ULConfig.getConfig().set(key, value instanceof JsonValue ? (JsonValue) value
                : value instanceof Integer ? JsonValue.valueOf((Integer) value) : JsonValue.valueOf(String.valueOf(value)));
    }

    /**
     * Port 0 lets the server pick a free port, which is then written into the config together with
     * the secret.
     */
    public Sdk startServer() throws Exception {
        server = CloudStorageServer.start(0, SECRET);
        config("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + server.getPort());
        config("s_sdk_cloud_storage_secret", SECRET);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    public Sdk init() {
        // Each reply string is parsed into a JsonObject and appended to messages.
        NorroViaManager.init(activity, new NorroViaManager.JsonRpcListener() {
            @Override
            public void onJsonRpc(String json) {
                messages.add(JsonObject.readFrom(json));
            }
        });
        return this;
    }

    public void call(String cmd, JsonObject data) {
        JsonObject message = new JsonObject().set("cmd", cmd);
        // Sends {"cmd":cmd,"data":data}, leaving data out when it is null.
        NorroViaManager.callJsonApi((data == null ? message : message.set("data", data)).toString());
    }

    public static void idle() {
        // Runs the tasks queued on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the first message with this cmd, waiting up to five seconds. */
    public JsonObject await(String cmd) {
        // Idles before each look so replies posted to the main thread get delivered; after five
        // seconds fail throws, so the null return is never reached.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            JsonObject found = find(cmd);
            if (found != null) {
                return found;
            }
            sleep(20);
        }
        fail("no " + cmd + " in " + messages);
        return null;
    }

    /**
     * Only the first match counts, so tests clear messages when a cmd can repeat; a matching
     * message whose data is not an object throws.
     */
    public JsonObject find(String cmd) {
        synchronized (messages) {
            for (JsonObject message : messages) {
                if (cmd.equals(message.getString("cmd", ""))) {
                    return message.get("data").asObject();
                }
            }
        }
        return null;
    }

    /** Waits up to five seconds for a log line of tag containing text. */
    public static void awaitLog(String tag, String text) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Checks the log before idling, so a line already logged returns at once.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    return;
                }
            }
            idle();
            sleep(20);
        }
        fail("no log " + tag + ": " + text);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private String url(String path, String userId) {
        // Builds a server URL from the game and channel ids in ULConfig, the shared secret,
        // version=0 and userId.
        return "http://127.0.0.1:" + server.getPort() + path + "?gameId=" + ULConfig.getConfig().getString("s_sdk_cloud_storage_id", "")
                + "&channelId=" + ULConfig.getConfig().getString("cop_channel_id", "") + "&secret=" + SECRET + "&version=0&userId=" + userId;
    }

    /** The server's save for userId, or null; like the SDK, over HTTP. The token is returned in token[0]. */
    public JsonObject serverSave(String userId, int[] token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url("/getuserdata", userId)).openConnection();
        byte[] bytes = connection.getInputStream().readAllBytes();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        // Reply layout: one code byte, a skipped 4-byte int, a 4-byte token stored little-endian
        // (bytes 2A 00 00 00 give 42), then Base64 JSON filling the rest after those 9 bytes. The
        // token is set even when code is not 1.
        int code = in.readByte();
        in.readInt();
        token[0] = Integer.reverseBytes(in.readInt());
        if (code != 1) {
            return null;
        }
        byte[] data = new byte[bytes.length - 9];
        in.readFully(data);
        return JsonObject.readFrom(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
    }

    /** Uploads a save for userId as another device would. */
    public void seed(String userId, String content, int version) throws Exception {
        int[] token = new int[1];
        // This read supplies the token that the save request must carry.
        serverSave(userId, token);
        // uploadTime 1700000000123 is what the conflict dialog test finds as :20:123.
        JsonObject save = new JsonObject().set("openId", userId).set("version", version).set("content", content).set("uploadTime", 1700000000123L);
        // The version in the URL is replaced with the save's own version.
        HttpURLConnection connection = (HttpURLConnection) new URL(url("/saveuserdata", userId).replace("version=0", "version=" + version) + "&token=" + token[0]).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(Base64.getEncoder().encode(save.toString().getBytes(StandardCharsets.UTF_8)));
        out.close();
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Any reply without "code":1 fails the calling test at once.
        if (!reply.contains("\"code\":1")) {
            fail("seed refused: " + reply);
        }
    }

}
