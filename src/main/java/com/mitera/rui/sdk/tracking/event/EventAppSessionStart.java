package com.mitera.rui.sdk.tracking.event;

/**
 * Represents the Collection Start event that tracks start of Application Session
 */
public class EventAppSessionStart extends EventInfo {

    /**
     * Line type 0001. This event has no fields beyond the base timestamp, session ID and code.
     */
    public EventAppSessionStart(final String appSessionID) {
        super(appSessionID, LINE_TYPE_CODE_APP_SESSION_START);
    }
}
