package cn.norrovia;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.event.Event;
import cn.norrovia.event.EventManager;
import cn.norrovia.utils.CacheUtils;

import com.eclipsesource.json.JsonObject;
import com.meta.android.mpg.common.MetaApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UL233UnionTest {
    private Sdk sdk;

    @Before
    public void setUp() {
        sdk = new Sdk();
    }

    private static JsonObject userData(String userData) {
        return new JsonObject().set("userData", userData);
    }

    private Map<String, ?> cachedOrders() {
        return CacheUtils.getInstance().getAll(sdk.activity, "payCacheInfo");
    }

    @Test
    public void userLoginAnswersTheAccountAndTellsTheOtherModules() {
        final JsonObject[] callback = new JsonObject[1];
        sdk.init();
        EventManager.getInstance().addListener("eventOnUserLoginCallback", 0, new Event.EventListener() {
            @Override
            public void onEvent(Event e) {
                callback[0] = (JsonObject) e.data;
            }
        });
        sdk.call("/c/userLogin", userData("{}"));
        assertEquals("fail", sdk.await("/c/authResult").getString("result", ""));
        assertNull(callback[0]);

        Sdk.signIn("a1");
        sdk.call("/c/userLogin", userData("{\"n\":1}"));
        JsonObject reply = sdk.await("/c/userLoginResult");
        assertEquals(1, reply.getInt("code", 0));
        assertEquals("{\"n\":1}", reply.getString("userData", ""));
        JsonObject loginData = reply.get("loginData").asObject();
        assertEquals("a1", loginData.getString("openId", ""));
        assertEquals("joy233", loginData.getString("channel", ""));
        assertEquals(loginData, callback[0].get("loginData"));
        assertEquals("a1", NorroViaManager.getOpenId());
    }

    @Test
    public void autoLoginAtStartLogsInWithoutAnswering() {
        Sdk.config("i_sdk_common_auto_login", 1);
        Sdk.signIn("a2");
        sdk.init();
        assertEquals("a2", NorroViaManager.getOpenId());
        assertNull(sdk.find("/c/userLoginResult"));
    }

    @Test
    public void anUnverifiedAccountIsSentToTheRealNamePage() {
        Sdk.signIn("real-name-" + System.nanoTime());
        sdk.init().call("/c/userLogin", userData("{}"));
        assertEquals("succ", sdk.await("/c/authResult").getString("result", ""));
        Sdk.idle();
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userInfoOnlyAfterALogin() {
        sdk.init().call("/c/getUserInfoMsg", userData("before"));
        assertEquals(0, sdk.await("/c/getUserInfoMsgResult").getInt("code", 1));

        Sdk.signIn("a4");
        sdk.call("/c/userLogin", userData("{}"));
        sdk.messages.clear();
        sdk.call("/c/getUserInfoMsg", userData("after"));
        JsonObject reply = sdk.await("/c/getUserInfoMsgResult");
        assertEquals(1, reply.getInt("code", 0));
        assertEquals("after", reply.getString("userData", ""));
        JsonObject user = reply.get("userInfo").asObject();
        assertEquals("name-a4", user.getString("nickName", ""));
        assertEquals("0", user.getString("gender", ""));
        assertEquals("http://icon/a4", user.getString("avatarUrl", ""));
    }

    @Test
    public void prePayOfAnUnknownOrUnpaidProductFailsAndTheOrderStaysCached() {
        sdk.init().call("/c/prePay", new JsonObject().set("payId", "nope").set("userData", "p0"));
        assertEquals(0, sdk.await("/c/prePayResult").getInt("code", 1));
        Sdk.idle();
        assertEquals("商品信息不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(cachedOrders().isEmpty());

        sdk.messages.clear();
        sdk.call("/c/prePay", new JsonObject().set("payId", "1001").set("userData", "p1"));
        Sdk.idle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        JsonObject reply = sdk.await("/c/prePayResult"); // after the refused order query
        assertEquals(0, reply.getInt("code", 1));
        assertEquals("1001", reply.getString("payId", ""));
        assertEquals(1, cachedOrders().size());
    }

    @Test
    public void prePayPaidAnswersSuccessAndClearsTheCache() {
        MetaApi.setPaid(true);
        sdk.init().call("/c/prePay", new JsonObject().set("payId", "1002").set("userData", "p2"));
        JsonObject reply = sdk.await("/c/prePayResult");
        assertEquals(1, reply.getInt("code", 0));
        assertEquals("p2", reply.getString("userData", ""));
        assertTrue(cachedOrders().isEmpty());
    }

    @Test
    public void setVersionQueriesCachedOrdersAgain() {
        sdk.init();
        CacheUtils.getInstance().put(sdk.activity, "payCacheInfo", "kept", "{\"payId\":\"1001\"}");
        CacheUtils.getInstance().put(sdk.activity, "payCacheInfo", "gone", "");
        sdk.call("/c/setVersion", null);
        Sdk.awaitLog("UL233Union", "onError");
        assertEquals("[kept]", cachedOrders().keySet().toString());
    }

    @Test
    public void payInfoMergesThe233ProductsUnderTheBaseOnes() {
        Sdk.config("o_sdk_pay_233union_pay_info", JsonObject.readFrom(
                "{\"1001\":{\"proName\":\"other\",\"price\":\"1\"},\"2001\":{\"proName\":\"extra\",\"price\":\"100\"}}"));
        sdk.init().call("/c/getPayInfo", userData("pi"));
        JsonObject reply = sdk.await("/c/getPayInfoResult");
        assertEquals("pi", reply.getString("userData", ""));
        JsonObject payInfo = reply.get("payInfo").asObject();
        assertEquals("60钻石", payInfo.get("1001").asObject().getString("proName", ""));
        assertEquals("extra", payInfo.get("2001").asObject().getString("proName", ""));
        assertTrue(payInfo.get("1002") != null);
    }
}
