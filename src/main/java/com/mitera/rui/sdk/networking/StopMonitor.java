package com.mitera.rui.sdk.networking;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;

/**
 * This interface defines the StopMonitor mechanism for the HTTPConnection class.
 */
public interface StopMonitor {
	/**
	 * Checks whether the current request should be halted.
	 *
	 * @param isSync true if called from the SyncTask
	 *
	 * @return 'true' if the request should stop
	 * or 'false' if it should continue.
	 *
	 * @throws ConcurrencyException
	 */
	boolean shouldStop(final boolean isSync) throws ConcurrencyException;
}
