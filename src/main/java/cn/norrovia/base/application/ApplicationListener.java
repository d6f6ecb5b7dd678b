/*
 * Lifecycle hooks that a module implements; ULApplication creates the implementations from the
 * config and calls each one after its own super call.
 */
package cn.norrovia.base.application;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 模块对Application生命周期的监听, 由ULApplication转发
 */
public interface ApplicationListener {
    void attachBaseContext(Context context);

    void onCreate();

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onTrimMemory(int level);

    void onTerminate();
}
