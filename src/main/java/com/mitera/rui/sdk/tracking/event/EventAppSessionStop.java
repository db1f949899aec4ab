package com.mitera.rui.sdk.tracking.event;

/**
 * Represents the Collection Stop event that tracks stop/end of Application Session
 */
public class EventAppSessionStop extends EventInfo {

    /**
     * Line type 0002. The base prefix is the whole entry for this event.
     */
    public EventAppSessionStop(final String appSessionID) {
        super(appSessionID, LINE_TYPE_CODE_APP_SESSION_STOP);
    }
}
