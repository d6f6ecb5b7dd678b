/*
 * Exercises the module-check panel shown by MCULManager: opening and closing it, its pay check
 * through UL233Union, and the paged communication log. Views are found by walking the activity's
 * content tree for a widget type whose text starts with a prefix. Every button click is followed
 * by idling the main looper, so posted work runs before the next check.
 */
package cn.norrovia;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.event.EventManager;
import cn.norrovia.module.modulecheck.MCULManager;

import com.eclipsesource.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModuleCheckTest {
    private Sdk sdk;

    @Before
    public void setUp() {
        // Each test gets freshly reset SDK statics and a new activity; only some tests call init.
        sdk = new Sdk();
    }

    /** The first view under root of this class whose text starts with text (null: any text). */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, parent before children in child order, so the first match in layout order
        // wins. A non-null text needs T to be a TextView type, because root is cast to read its
        // text. Matching is by prefix, so "1" also matches a view showing "10".
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View content() {
        return sdk.activity.findViewById(android.R.id.content);
    }

    private void click(String text) {
        // Throws NullPointerException when no button's text starts with text, which fails the
        // test.
        find(content(), Button.class, text).performClick();
        Sdk.idle();
    }

    @Test
    public void panelShowsThe233PayCheckAndCloses() {
        sdk.init();
        MCULManager.show(sdk.activity);
        assertNotNull(find(content(), TextView.class, "233支付"));
        assertNotNull(find(content(), Button.class, "通信日志"));
        // Showing the panel registers a listener for the 233 pay callback event; closing the panel
        // must remove it.
        assertTrue(EventManager.getInstance().listeners.containsKey("eventOpen233UnionPayCallBack"));

        click("关闭");
        assertNull(find(content(), TextView.class, "233支付"));
        assertFalse(EventManager.getInstance().listeners.containsKey("eventOpen233UnionPayCallBack"));
    }

    @Test
    public void payCheckPaysThroughUL233UnionAndShowsItsCallbacks() {
        sdk.init();
        MCULManager.show(sdk.activity);
        EditText input = find(content(), EditText.class, null);
        click("点击支付");
        // An empty id is rejected with a toast before any payment, and an unknown id 9999 is
        // rejected too.
        assertEquals("请先输入计费点id", ShadowToast.getTextOfLatestToast());
        input.setText("9999");
        click("点击支付");
        assertEquals("该计费点不存在", ShadowToast.getTextOfLatestToast());

        // 1001 exists, so the payment runs; MetaApi was reset to unpaid, so it ends in pay failure
        // and the result view settles on 补单失败.
        input.setText("1001");
        click("点击支付");
        TextView result = find(content(), TextView.class, "这里显示");
        // Up to 250 polls of 20 ms, about five seconds, for the asynchronous result.
        for (int i = 0; i < 250 && !"补单失败".equals(result.getText().toString()); i++) {
            Sdk.sleep(20);
            Sdk.idle();
        }
        assertEquals("补单失败", result.getText().toString());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // Clicking the cleared view restores the last result, and a long click shows it followed
        // by a newline.
        result.setText("");
        result.performClick();
        assertEquals("补单失败", result.getText().toString());
        result.performLongClick();
        assertEquals("补单失败\n", result.getText().toString());
    }

    @Test
    public void communicationLogPagesThroughEveryMessage() {
        // 25 logged messages at 10 per page make three pages, and the last page holds 5 messages
        // (test20 to test24).
        for (int i = 0; i < 25; i++) {
            NorroViaManager.sendJsonRpc("/c/test" + i, new JsonObject().set("a", i).set("b", "x"), true);
        }
        MCULManager.show(sdk.activity);
        click("通信日志");
        final ListView list = find(content(), ListView.class, null);
        assertNotNull(find(content(), TextView.class, "共3页"));
        // The page field is searched from the list's root view and starts at "1".
        EditText page = find(list.getRootView(), EditText.class, "1");
        assertEquals(10, list.getAdapter().getCount());

        click("上页");
        // Previous on page 1 and next on page 3 only show a toast.
        assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
        click("下页");
        assertEquals("2", page.getText().toString());
        click("尾页");
        assertEquals("3", page.getText().toString());
        assertEquals(5, list.getAdapter().getCount());
        click("下页");
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
        click("首页");
        assertEquals("1", page.getText().toString());
        // Page 9 is out of range for three pages and is refused; 3 is accepted.
        page.setText("9");
        click("跳转");
        assertEquals("请输入正确的页码", ShadowToast.getTextOfLatestToast());
        page.setText("3");
        click("跳转");
        assertEquals(5, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        TextView data = find(row, TextView.class, "data:");
        // The first row of page 3 shows the 21st message, /c/test20.
        assertEquals("cmd:/c/test20", find(row, TextView.class, "cmd:").getText().toString());
        assertEquals(1, data.getMaxLines());
        // Clicking a row toggles its data line between 1 and 9999 max lines.
        list.performItemClick(row, 0, 0);
        assertEquals(9999, data.getMaxLines());
        list.performItemClick(row, 0, 0);
        assertEquals(1, data.getMaxLines());

        final boolean[] refreshed = new boolean[1];
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        // A message arriving while the log is open must notify the adapter and grow the last page
        // from 5 to 6 rows.
        NorroViaManager.sendJsonRpc("/c/late", new JsonObject(), true);
        Sdk.idle();
        assertTrue(refreshed[0]);
        assertEquals(6, list.getAdapter().getCount());
    }
}
