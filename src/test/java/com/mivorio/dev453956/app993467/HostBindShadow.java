package com.mivorio.dev453956.app993467;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of bindService (robolectric.properties installs it): before Robolectric
 * connects a client, the app's service the intent names is registered for that intent, so a
 * screen that binds two services gets each one's own binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostBindShadow extends ShadowContextImpl
{
	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Host.registerBinder(intent);
		return super.bindService(intent, connection, flags);
	}
}
