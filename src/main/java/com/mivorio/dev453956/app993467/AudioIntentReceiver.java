/*
 * Receives broadcasts and ignores them; onReceive has an empty body, so delivery has no effect.
 */
package com.mivorio.dev453956.app993467;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
