/*
 * Stages a message can reach, each with a numeric id: RESPONSE_BODY_SUCCESS has id 0, and the
 * other states have ids 1 to 7.
 */
package com.mitera.rui.sdk.message;

public enum MessageStatus {

	UNSENT(1),
	HTTP_200(2),
	HTTP_NON_200(3),
	RESPONSE_MISSING_SIGNATURE(4),
	RESPONSE_INVALID_SIGNATURE(5),
	RESPONSE_HEADER_ERROR(6),
	RESPONSE_BODY_ERROR(7),
	RESPONSE_BODY_SUCCESS(0);

	private final int id;

	MessageStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

}
