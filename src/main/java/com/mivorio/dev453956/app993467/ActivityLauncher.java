package com.mivorio.dev453956.app993467;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run, e.g. once an interstitial ad is done.
 */
class ActivityLauncher implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
