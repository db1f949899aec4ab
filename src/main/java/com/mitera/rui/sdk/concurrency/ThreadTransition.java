package com.mitera.rui.sdk.concurrency;

/////////////////////////////////////////////////////////////////////////
/**
 * <p><b>ThreadTransition</b> is an enumeration of states used between <b>RUIThread</b> 
 *    and other concurrency-related classes.
 *
 */
public enum ThreadTransition {

	/**
	 * Ids 20..24 do not overlap ThreadState's -9..13, so one int can name either a state or a
	 * pending transition without ambiguity.
	 */
	NONE     (20), //!< No pending transition for thread: fine-to-run.
	STARTING (21), //!< Pending running transition.
	PAUSING  (22), //!< Pending pause transition.
	STOPPING (23), //!< Pending stop transition.
	WAKING   (24); //!< Pending wake transition.

	//////////////////////////////////////////////////////////////////
	
	private final int id;

	// Private constructor, with explicit IDs so that
	//   external enumerations can use same number space.
	private ThreadTransition(int id) {
		this.id = id;
	}

	// Getter.
	public int getId() {
		return id;
	}

	///////////////////////////////////////////////////////////////////
}
