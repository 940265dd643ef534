/*
 * Sets SwissToolItem's static package name when constructed and, in onCreate, registers
 * SAKJobCreator with the android-job JobManager; appReady starts true.
 */
package com.elremex.android.android_army_knife;

import com.elremex.android.common.DDApplication;
import com.evernote.android.job.JobManager;

public class SAKApplication extends DDApplication {

	public boolean appReady = true;

	public SAKApplication() {
		SwissToolItem.packageName = "com.elremex.android.android_army_knife";
	}

	public boolean isAppReady() {
		return appReady;
	}

	public void setAppReady(boolean appReady) {
		this.appReady = appReady;
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		JobManager.create (this).addJobCreator (new SAKJobCreator() );
		
	}
}
