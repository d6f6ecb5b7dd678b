/*
 * Runnable walkthrough of a game using the SDK. It starts a cloud-save server, signs in a MetaApi
 * user, and initialises NorroViaManager with a listener that prints and queues each reply. It then
 * sends capability, login and cloud-save commands as raw JSON. It asserts nothing: the loop only
 * waits until the cloud-save result arrives or five seconds pass with no reply.
 */
package cn.norrovia;

import android.app.Activity;

import cloudsave.CloudStorageServer;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;

import com.meta.android.mpg.account.model.UserInfo;
import com.meta.android.mpg.common.MetaApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the game's part around the SDK and prints what the SDK answers.
 * Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudStorageServer server = CloudStorageServer.start(0, "demo-secret");
        // Points the SDK's cloud-save URL at this server's randomly chosen port.
        ULConfig.getConfig().set("s_sdk_cloud_storage_base_url", "http://127.0.0.1:" + server.getPort());
        UserInfo user = new UserInfo();
        user.uid = "player-1";
        user.userName = "Player One";
        // Any command that needs an account sees this user as signed in.
        MetaApi.signedInUser = user;

        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        NorroViaManager.init(activity, new NorroViaManager.JsonRpcListener() {
            @Override
            public void onJsonRpc(String json) {
                System.out.println("game <- " + json);
                replies.add(json);
            }
        });
        send("{\"cmd\":\"/c/getCapabilities\",\"data\":{\"userData\":\"caps\"}}");
        send("{\"cmd\":\"/c/userLogin\",\"data\":{\"userData\":{\"from\":\"login\"}}}");
        send("{\"cmd\":\"/c/getUserCloudStorage\",\"data\":{\"userData\":\"save\"}}");
        String reply;
        // Each poll waits up to five seconds; the loop ends on the cloud-save result or on the
        // first silent five seconds, when poll returns null.
        while ((reply = replies.poll(5, TimeUnit.SECONDS)) != null && !reply.contains("/c/getUserCloudStorageResult")) {
            // the cloud-save reply comes from the HTTP client's thread
        }
        server.stop();
    }

    private static void send(String json) {
        System.out.println("game -> " + json);
        NorroViaManager.callJsonApi(json);
    }
}
