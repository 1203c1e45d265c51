package com.mivorio.dev453956.app993467;

import android.app.Application;

/**
 * The app's Application under Robolectric (robolectric.properties). Each test gets a new one, as
 * each start of the app is a new process, so process-wide state starts afresh here, before the
 * test registers anything.
 */
public class HostApplication extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		Host.newProcess();
	}
}
