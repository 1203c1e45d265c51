package com.mivorio.dev453956.app993467;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly.
 */
class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
