package com.mivorio.dev453956.app993467;

/**
 * A Cancellable that only records the request; the running work polls it.
 */
class CancelFlag implements Cancellable
{
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
