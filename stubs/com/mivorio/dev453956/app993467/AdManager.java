package com.mivorio.dev453956.app993467;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and an interstitial's
 * action runs at once.
 */
class AdManager
{
	static void load(Activity activity, LinearLayout container) {
	}

	static void showInterstitial(Activity activity, Runnable launcher) {
		launcher.run();
	}

	static void refresh() {
	}

	static void onActivityStopped(Activity activity) {
	}
}
