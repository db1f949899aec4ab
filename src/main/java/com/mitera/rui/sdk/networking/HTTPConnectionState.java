package com.mitera.rui.sdk.networking;

public enum HTTPConnectionState {
	// the connection remains in this state until a post or upload is started
	IN_NEVER_STARTED(0),

	// the connection is being established
	IN_SEND_CONNECT(1),

	// data sending (POST) to the server is in progress
	IN_SEND(2),

	// waiting for the server while the connection is established
	IN_RECEIVE_CONNECT(5),

	// receiving data
	IN_RECEIVE(6),

	// the transaction completed
	IN_FINISHED(9),

	// failure or misuse of the connection prevents this from ever continuing
	INVALID(-9);

	/**
	 * The id is independent of ordinal(): send states sit at 1-2, receive at 5-6, and INVALID
	 * alone is negative.
	 */
	private final int id;

	HTTPConnectionState(final int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
