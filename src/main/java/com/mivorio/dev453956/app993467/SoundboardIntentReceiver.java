/*
 * Broadcast receiver whose onReceive does nothing with the incoming intent.
 */
package com.mivorio.dev453956.app993467;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
