/*
 * Abstract full-screen check page. closePage detaches its view from whatever parent holds it, and
 * does nothing if the view is null or not attached.
 */
package cn.norrovia.module.modulecheck.log;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 全屏显示的检测页面
 */
public abstract class BasePage {
    public abstract View createView(Activity activity);

    protected void closePage(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
