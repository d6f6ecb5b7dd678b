package cn.norrovia;

import cn.norrovia.event.EventManager;

import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ULAdv233UnionTest {
    private Sdk sdk;

    @Before
    public void setUp() {
        sdk = new Sdk();
    }

    private JsonObject show(String name, String param) {
        sdk.messages.clear();
        EventManager.getInstance().dispatchEvent("eventShow233Union" + name + "Adv",
                new JsonObject().set("param", param).set("userData", name + "-user"));
        Sdk.idle();
        return sdk.find("/c/showAdvResult");
    }

    @Test
    public void eachConfiguredAdShows() {
        sdk.init();
        String[][] ads = {{"Inter", "i1"}, {"InterAd", "ia1"}, {"Video", "v1"}, {"Banner", "b1"}};
        for (String[] ad : ads) {
            JsonObject reply = show(ad[0], ad[1]);
            assertEquals(1, reply.getInt("code", 0));
            assertEquals(ad[1], reply.getString("param", ""));
            assertEquals(ad[0] + "-user", reply.getString("userData", ""));
        }
    }

    @Test
    public void withAnEmptyAppKeyShowingFails() {
        Sdk.config("s_sdk_adv_233union_appkey", "");
        sdk.init();
        assertEquals(0, show("Video", "v1").getInt("code", 1));
    }

    @Test
    public void aParamWithNoAdObjectToastsAndDoesNotAnswer() {
        sdk.init();
        assertNull(show("Video", "v9"));
        assertEquals("该参数无对应的广告对象，请检查是否与cop配置的参数一致或相应模板是否有正常使用", ShadowToast.getTextOfLatestToast());
    }
}
