/*
 * Drives the cloud-save commands through Sdk against a local CloudStorageServer. It checks the
 * replies the game receives, what the server ends up storing, and the dialogs shown on conflicts
 * and account changes. Each test starts from reset statics and a fresh server, sets an openId
 * before init, and then sends JSON commands. Replies arrive asynchronously in sdk.messages, so
 * every check goes through await, awaitLog or awaitDialog polling.
 */
package cn.norrovia;

import android.app.AlertDialog;
import android.os.Process;

import cloudsave.CloudStorageServer;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;
import cn.norrovia.event.EventManager;
import cn.norrovia.utils.StorageUtils;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    private Sdk sdk;

    /**
     * Each test gets a new server on a free port, with its base URL and secret written into
     * ULConfig.
     */
    @Before
    public void setUp() throws Exception {
        sdk = new Sdk().startServer();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    /**
     * Data for /c/setUserCloudStorage: immediately is the string "1" or "0", and userData "set" is
     * echoed back in the result.
     */
    private static JsonObject set(String data, String immediately) {
        return new JsonObject().set("data", data).set("immediately", immediately).set("userData", "set");
    }

    private JsonObject get() {
        // Clearing first makes await return this request's result rather than an earlier one.
        sdk.messages.clear();
        sdk.call("/c/getUserCloudStorage", new JsonObject().set("userData", "get"));
        return sdk.await("/c/getUserCloudStorageResult");
    }

    private JsonObject serverSave(String userId) throws Exception {
        return sdk.serverSave(userId, new int[1]);
    }

    /**
     * Polls up to 250 times, 20 ms apart (about five seconds), running main-looper tasks each
     * round so that a dialog posted there gets shown.
     */
    private static AlertDialog awaitDialog() {
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Sdk.idle();
            Sdk.sleep(20);
        }
        assertNotNull("no dialog", ShadowAlertDialog.getLatestAlertDialog());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the button's queued main-thread work run before the next
     * assertion.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Sdk.idle();
    }

    @Test
    public void getWithNoServerSaveAnswersTheLocalSaveAndTheUploadLoopStoresItAsVersion0() throws Exception {
        // Nothing is seeded, so the server holds no save for u1 and the get answers the local
        // save.
        NorroViaManager.setOpenId("u1");
        sdk.init().call("/c/setUserCloudStorage", set("local", "0"));
        JsonObject reply = get();
        assertEquals(1, reply.getInt("code", 0));
        assertEquals("get", reply.getString("userData", ""));
        assertEquals("local", reply.getString("data", ""));

        // After the upload span changes, the test waits for a code=1 log from ULCloudStorage, then
        // reads the server directly to find the local content stored as version 0.
        ULConfig.update(new JsonObject().set("i_sdk_cloud_storage_upload_span", 60000));
        Sdk.awaitLog("ULCloudStorage", "code=1");
        JsonObject save = serverSave("u1");
        assertEquals("local", save.getString("content", ""));
        assertEquals(0, save.getInt("version", -1));
    }

    @Test
    public void getTakesTheServersNewerSave() throws Exception {
        // Server version 3 against no local save, so the get returns the server content.
        sdk.seed("u2", "server save", 3);
        NorroViaManager.setOpenId("u2");
        sdk.init();
        assertEquals("server save", get().getString("data", ""));
    }

    @Test
    public void setImmediatelyUploadsOnlyAfterASync() throws Exception {
        sdk.seed("u3", "s", 2);
        NorroViaManager.setOpenId("u3");
        // An immediate set sent before any get is refused with code 0.
        sdk.init().call("/c/setUserCloudStorage", set("early", "1"));
        JsonObject early = sdk.await("/c/setUserCloudStorageResult");
        assertEquals(0, early.getInt("code", 1));
        assertEquals("立即上传，设置失败", early.getString("msg", ""));

        get();
        sdk.messages.clear();
        sdk.call("/c/setUserCloudStorage", set("now", "1"));
        JsonObject reply = sdk.await("/c/setUserCloudStorageResult");
        assertEquals(1, reply.getInt("code", 0));
        assertEquals("立即上传，设置成功", reply.getString("msg", ""));
        JsonObject save = serverSave("u3");
        assertEquals("now", save.getString("content", ""));
        // The save was seeded at version 2, so the upload lands as version 3.
        assertEquals(3, save.getInt("version", -1));
    }

    @Test
    public void setLaterIsKeptInTheLocalSaveForANewModule() {
        NorroViaManager.setOpenId("u3b");
        sdk.init().call("/c/setUserCloudStorage", set("kept", "0"));
        JsonObject reply = sdk.await("/c/setUserCloudStorageResult");
        assertEquals(1, reply.getInt("code", 0));
        assertEquals("设置成功", reply.getString("msg", ""));

        // Dropping every listener and initialising again gives fresh listeners, which must read
        // the save back from local storage.
        EventManager.getInstance().listeners.clear();
        sdk.init();
        assertEquals("kept", get().getString("data", ""));
    }

    @Test
    public void userLoginBlocksSetUntilAClientSyncSucceeds() {
        NorroViaManager.setOpenId("u4");
        sdk.init().call("/c/userLogin", new JsonObject().set("userData", "{}"));
        // No MetaApi user is signed in, so the login fails, and until a sync the following set
        // gets no reply at all.
        sdk.await("/c/authResult"); // no account signed in: the login fails
        sdk.call("/c/setUserCloudStorage", set("blocked", "0"));
        Sdk.idle();
        assertNull(sdk.find("/c/setUserCloudStorageResult"));

        // A get is the client sync that unblocks set; with no server save the data is empty, and
        // the default "x" would show if the field were missing.
        assertEquals("", get().getString("data", "x"));
        sdk.call("/c/setUserCloudStorage", set("free", "0"));
        assertEquals(1, sdk.await("/c/setUserCloudStorageResult").getInt("code", 0));
    }

    private AlertDialog conflict(String openId) throws Exception {
        // Server version 1 and a local version 2 with different content, written straight through
        // StorageUtils, so the get must ask which save to keep.
        sdk.seed(openId, "server", 1);
        StorageUtils.write(sdk.activity, "CloudStorage_Key_1_233", new JsonObject().set("content", "local").set("version", 2).toString());
        NorroViaManager.setOpenId(openId);
        sdk.init().call("/c/getUserCloudStorage", new JsonObject().set("userData", "get"));
        return awaitDialog();
    }

    @Test
    public void conflictKeepingTheLocalSaveUploadsItAboveBothVersions() throws Exception {
        AlertDialog dialog = conflict("u5");
        // the server save's upload time, with milliseconds
        assertTrue(shadowMessage().contains(":20:123"));
        // The positive button is labelled 否, and the click below shows it keeps the local save.
        assertEquals("否", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("local", sdk.await("/c/getUserCloudStorageResult").getString("data", ""));
        Sdk.awaitLog("ULCloudStorage", "code=1");
        JsonObject save = serverSave("u5");
        assertEquals("local", save.getString("content", ""));
        // Version 3 is one above the higher of the two versions, the local 2.
        assertEquals(3, save.getInt("version", -1));
    }

    @Test
    public void conflictTakingTheServerSave() throws Exception {
        // The negative button takes the server's save instead.
        click(conflict("u5b"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("server", sdk.await("/c/getUserCloudStorageResult").getString("data", ""));
    }

    private static String shadowMessage() {
        return String.valueOf(Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loginWithANewAccountContinuesWithItsSave() throws Exception {
        sdk.seed("new", "new account save", 1);
        NorroViaManager.setOpenId("old");
        // The signed-in account differs from the stored openId, so login raises the new-account
        // dialog.
        Sdk.signIn("new");
        sdk.init().call("/c/userLogin", new JsonObject().set("userData", "{}"));
        AlertDialog dialog = awaitDialog();
        assertTrue(shadowMessage().contains("新的账号"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Accepting continues with the new account and pushes its server save to the game with
        // /c/coverLocalStorage.
        assertEquals("new account save", sdk.await("/c/coverLocalStorage").getString("data", ""));
    }

    @Test
    public void loginWithANewAccountDeclinedRestoresTheOldOpenIdAndExits() {
        NorroViaManager.setOpenId("old");
        Sdk.signIn("new");
        sdk.init().call("/c/userLogin", new JsonObject().set("userData", "{}"));
        // Declining restores the old openId, finishes the activity and kills the process.
        click(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("old", NorroViaManager.getOpenId());
        assertTrue(sdk.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedFetchesAnswerTheLocalSaveAndStopAfterMaxFailCount() throws Exception {
        // Allows two failed fetches.
        Sdk.config("i_sdk_cloud_storage_max_failCount", 2);
        sdk.seed("u7", "server", 1);
        NorroViaManager.setOpenId("u7");
        sdk.init().call("/c/setUserCloudStorage", set("mine", "0"));

        // First failure: a wrong secret.
        Sdk.config("s_sdk_cloud_storage_secret", "wrong");
        assertEquals("mine", get().getString("data", ""));
        // Second failure: a port with no server behind it, found by starting one on a free port
        // and stopping it.
        CloudStorageServer down = CloudStorageServer.start(0, Sdk.SECRET);
        down.stop();
        Sdk.config("s_sdk_cloud_storage_secret", Sdk.SECRET);
        Sdk.config("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + down.getPort());
        assertEquals("mine", get().getString("data", ""));

        // a fetch now would find the server's save
        Sdk.config("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + sdk.server.getPort());
        // Even with the right URL again, the third get answers the local save, because the fail
        // limit has been reached.
        assertEquals("mine", get().getString("data", ""));
    }

    @Test
    public void aCutOffServerReplyFailsTheSyncSoALaterGetStillFindsTheServerSave() throws Exception {
        sdk.seed("u10", "server ten", 1);
        NorroViaManager.setOpenId("u10");
        sdk.init();
        // A reply whose first byte says code 1 and which then ends, shorter than the layout
        // serverSave parses.
        HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutOff.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1); // code 1, then nothing
            exchange.close();
        });
        cutOff.start();
        Sdk.config("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + cutOff.getAddress().getPort());
        // The truncated reply gives empty data, not the server's save.
        assertEquals("", get().getString("data", "x"));
        cutOff.stop(0);

        Sdk.config("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + sdk.server.getPort());
        // The failed sync was not counted as done, so a normal get now fetches the server's save.
        assertEquals("server ten", get().getString("data", ""));
    }

    @Test
    public void mode0AnswersTheLocalSaveWithoutFetching() throws Exception {
        sdk.seed("u8", "server", 1);
        NorroViaManager.setOpenId("u8");
        sdk.init().call("/c/setUserCloudStorage", set("mine", "0"));
        // Mode 0 answers from the local save without fetching, even though the server holds a
        // save.
        ULConfig.update(new JsonObject().set("i_sdk_cloud_storage_mode", 0));
        assertEquals("mine", get().getString("data", ""));
    }

    @Test
    public void getWithNoOpenIdLogsInAndSyncsFromTheLoginCallback() throws Exception {
        // With auto login on, a get with no openId signs in as the MetaApi user and syncs from
        // that login; neither a login result nor a cover message reaches the game.
        Sdk.config("i_sdk_cloud_storage_auto_login", 1);
        sdk.seed("u9", "server nine", 1);
        Sdk.signIn("u9");
        sdk.init();
        assertEquals("server nine", get().getString("data", ""));
        assertEquals("u9", NorroViaManager.getOpenId());
        assertNull(sdk.find("/c/userLoginResult"));
        assertNull(sdk.find("/c/coverLocalStorage"));
    }
}
