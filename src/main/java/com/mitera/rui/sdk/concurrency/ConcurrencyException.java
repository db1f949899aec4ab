package com.mitera.rui.sdk.concurrency;

import com.mitera.rui.sdk.util.RUIException;

/////////////////////////////////////////////////////////////////////////
/**
 * <b>ConcurrencyException</b> is an exception thrown when <b>RUIThread</b> 
 * or other concurrency-related classes encounter unrecoverable concurrency issues.
 *
 */
public class ConcurrencyException extends RUIException {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Category constant.
	 */
	public static final String CATEGORY = "ConcurrencyException";	
	
	/////////////////////////////////////////////////////////////////////////
	//
	// Public methods.
	//
	/////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Create this exception.
	 * 
	 * @param msgLine caller's message line.
	 */
	public ConcurrencyException(String msgLine) {
		// The fixed CATEGORY tag is passed on every construction, so all instances report the same
		// category and only the message line tells them apart.
		super(CATEGORY, msgLine);
	}
	
	/////////////////////////////////////////////////////////////////////////
	/**
	 * Create this exception.
	 * 
	 * @param msgLine		caller's message line.
	 * @param caughtExcp	caught exception.
	 */
	public ConcurrencyException(String msgLine, Throwable caughtExcp) {
		// Keeps the caught exception as the cause so that the original failure is not lost when it
		// is rethrown under this category.
		super(CATEGORY, msgLine, caughtExcp);
	}	
	
	/////////////////////////////////////////////////////////////////////////
}
