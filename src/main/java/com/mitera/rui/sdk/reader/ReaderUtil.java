/*
 * Picks and holds the single Reader for the current OS. It also defines the marker strings readers
 * return for failed or skipped collection, and validValue rejects those markers along with null
 * and empty values.
 */
package com.mitera.rui.sdk.reader;

import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FatalException;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public final class ReaderUtil {
	public static final String ERROR_VALUE = "ERROR";
	public static final String NOT_COLLECTED_VALUE = "NOT_COLLECTED";
	private static final Logger logger = DebugLog.getLogger(ReaderUtil.class,Level.ALL);

	private ReaderUtil() {

	}

	private static Reader reader;

	public static boolean validValue(final String value) {
		return null != value && !value.isEmpty() && !StringUtil.same(value, NOT_COLLECTED_VALUE) &&
				!StringUtil.same(value, ERROR_VALUE);
	}

	/**
	 * Synchronized so that concurrent first calls build only one reader, and macOS is tested
	 * first. On an unknown OS nothing is cached, so every call throws FatalException again.
	 */
	public static synchronized Reader getReader() throws FatalException {
		// Lazy initialization. We instantiate the reader only when needed.
		if (reader == null) {
			if (SystemUtils.IS_OS_MAC) {
				reader = new ReaderOSX();
			} else if (SystemUtils.IS_OS_LINUX) {
				reader = new ReaderLinux();
			} else if (SystemUtils.IS_OS_WINDOWS) {
				reader = new ReaderWindows();
			} else {
				logger.error("Unknown OS = '{}'.", SystemUtils.OS_NAME);
				reader = null;
				throw new FatalException("Unable to determine OS for Reader, '" + SystemUtils.OS_NAME + "'.");
			}
		}
		return reader;
	}
}
