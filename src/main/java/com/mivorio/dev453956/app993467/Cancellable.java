package com.mivorio.dev453956.app993467;

/**
 * Cooperative cancel of a save or load running on another thread.
 */
interface Cancellable
{
	void cancel();

	boolean isCancelled();
}
