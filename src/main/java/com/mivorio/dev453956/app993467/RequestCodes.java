package com.mivorio.dev453956.app993467;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so PendingIntents that differ only in extras stay distinct.
 */
class RequestCodes
{
	/**
	 * Starts above the fixed codes the screens use for permissions and settings (1 to 50).
	 */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	static int next() {
		return lastCode.incrementAndGet();
	}
}
