/*
 * Application lifecycle listener whose sole effect is to switch on ULUserId's cloud storage flag
 * when onCreate runs.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.application.ApplicationListener;
import cn.norrovia.utils.ULUserId;

public class ApplicationULCloudStorage implements ApplicationListener {

	@Override
	public void attachBaseContext(Context context) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
	}

	@Override
	public void onTerminate() {
	}

	@Override
	public void onCreate() {
		// No callback here turns the flag back off.
		ULUserId.setCloudStorageEnabled(true);
	}
}
