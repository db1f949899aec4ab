package com.mitera.rui.sdk.concurrency;

/////////////////////////////////////////////////////////////////////////
/**
 * <p><b>ThreadState</b> is an enumeration of states used between <b>RUIThread</b> 
 *    and other concurrency-related classes.
 *
 */
public enum ThreadState {

	// Tag-style state IDs to catch errors early on.
	// Inactive states.
	INVALID            (-9), //!< Terminal - invalid state after internal exception/error.
	/**
	 * Error states carry negative ids (-9, -1), never-started is 0, and active states sit in
	 * 11..13, so the sign and range of an id already tell which group it falls in.
	 */
	IN_NEVER_STARTED   (0),  //!< Thread not started yet.
	IN_FINISHED_NORMAL (1),  //!< Terminal - normal finished threads from run.
	IN_FINISHED_ERROR  (-1), //!< Terminal - abnormal finished threads from run.
	
	// Active states.
	IN_RUN       (11), //!< Running thread.
	IN_DWELL     (12), //!< Dwelling (i.e. sleeping) thread.
	IN_PAUSE     (13); //!< Thread paused/off/in-waiting, awaiting signal.

	private final int id;

	// Private constructor, with explicit IDs so that
	//   external enumerations can use same number space.
	private ThreadState(int id) {
		this.id = id;
	}

	// Getter.
	public int getId() {
		return id;
	}

	/////////////////////////////////////////////////////////////////////////
}
