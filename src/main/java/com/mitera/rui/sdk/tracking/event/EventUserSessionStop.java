package com.mitera.rui.sdk.tracking.event;

/**
 * Represents the end of a user session
 */
public class EventUserSessionStop extends EventInfo {

    /**
     * Only the containing session ID is written. The user session ID is not repeated.
     */
    public EventUserSessionStop(final String containingSessionID) {
        super(containingSessionID, LINE_TYPE_CODE_USER_SESSION_STOP);
    }
}
