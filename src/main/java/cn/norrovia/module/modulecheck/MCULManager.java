/*
 * Opens the module check panel over the game activity. Each show call makes a new log page and
 * creates one check per configured module using the "MC" prefix. It stacks the close and log
 * buttons above the checks' views in a scrolling column and adds the result to the activity at
 * full size. The close button detaches the panel and tells each check to hide and remove its view.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.norrovia.base.ULConfig;
import cn.norrovia.module.modulecheck.log.CommLogPage;

import java.util.List;

/**
 * 模块检测面板: 盖在游戏上, 含关闭按钮、通信日志按钮和各模块(MC+模块名)的检测视图
 */
public class MCULManager {
    public static Activity activity;
    /**
     * Non-null once any panel has been shown. It is never cleared, so NorroViaManager keeps
     * refreshing it on every logged message even after the panel closes.
     */
    public static CommLogPage commLogPage;

    public static void show(final Activity gameActivity) {
        activity = gameActivity;
        commLogPage = new CommLogPage();
        final List<BaseModuleCheck> checks = ULConfig.createForModules("cn.norrovia.module.modulecheck.MC");
        final ScrollView panel = new ScrollView(activity);
        LinearLayout content = ViewUtils.createRootLayout(activity);
        panel.addView(content);

        LinearLayout buttons = ViewUtils.createHorizontalLayout(activity);
        Button closeButton = ViewUtils.createButton(activity, "关闭");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) panel.getParent()).removeView(panel);
                for (BaseModuleCheck check : checks) {
                    check.onHide();
                    check.removeView();
                }
            }
        });
        Button logButton = ViewUtils.createButton(activity, "通信日志");
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds a new full-screen log view on top, all built by the same page
                // object.
                activity.addContentView(commLogPage.createView(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
        buttons.addView(closeButton);
        buttons.addView(logButton);
        content.addView(buttons);

        for (BaseModuleCheck check : checks) {
            // initView runs before getView so the check has built its view before it is added.
            check.initView();
            check.onShow();
            content.addView(check.getView());
        }
        activity.addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
