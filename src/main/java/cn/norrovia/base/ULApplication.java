/*
 * Application subclass that forwards lifecycle callbacks to per-module listeners. In
 * attachBaseContext it first records itself as the static instance, which ULConfig needs in order
 * to open its asset. It then builds the listeners from the config and hands each one the base
 * context. Every later callback calls super first and then each listener in config order.
 */
package cn.norrovia.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.application.ApplicationListener;

import java.util.List;

/**
 * 为a_sdk_common_modules中的每个模块创建cn.norrovia.module.application.Application+模块名(如存在), 并转发生命周期
 */
public class ULApplication extends Application {
    private static ULApplication application;
    private List<ApplicationListener> listeners;

    public static ULApplication getApplication() {
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must be set before createForModules, because that reads the config, and the config opens
        // ul_config.json through getApplication().
        application = this;
        // Built only once, here. Later callbacks reuse this list, so module names merged into the
        // config later by ULConfig.update get no listener.
        listeners = ULConfig.createForModules("cn.norrovia.module.application.Application");
        for (ApplicationListener listener : listeners) {
            listener.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (ApplicationListener listener : listeners) {
            listener.onCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ApplicationListener listener : listeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (ApplicationListener listener : listeners) {
            listener.onLowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (ApplicationListener listener : listeners) {
            listener.onTrimMemory(level);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (ApplicationListener listener : listeners) {
            listener.onTerminate();
        }
    }
}
