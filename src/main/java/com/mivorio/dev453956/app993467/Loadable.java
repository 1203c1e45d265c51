package com.mivorio.dev453956.app993467;

/**
 * A running track-info task that the screen can cancel.
 */
interface Loadable
{
	boolean cancel(boolean mayInterruptIfRunning);
}
