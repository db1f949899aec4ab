/*
 * Lists the four sync modes, each holding a fixed integer id that getId returns.
 */
package com.mitera.rui.sdk.core;

public enum SyncMode
{
	NORMAL(0),

	NO_COMMUNICATIONS(1),

	OPTING_OUT(2),

	OPTING_IN(3)

	;

	private final int id;
	private SyncMode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
