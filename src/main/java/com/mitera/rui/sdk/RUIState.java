package com.mitera.rui.sdk;

/**
 * States of an SDK instance, as reported by {@link RUISDK#getState()}.
 */
public enum RUIState {
    UNINITIALIZED,
    CONFIG_INITIALIZED_NOT_STARTED,
    CONFIG_MISSING_OR_CORRUPT_NOT_STARTED,
    STARTED_NEW_REG_RUNNING,
    RUNNING,
    ABORTED_NEW_REG_PROXY_AUTH_FAILURE,
    ABORTED_NEW_REG_NETWORK_FAILURE,
    ABORTED_NEW_REG_FAILED,
    SUSPENDED,
    PERMANENTLY_DISABLED,
    STOPPING_NON_SYNC,
    STOPPING_ALL,
    STOPPED,
    OPTED_OUT,
    FATAL_ERROR;

    /** @return the numeric code of this state (its position in the list) */
    public int getId() {
        // Ordinal-based: UNINITIALIZED is 0, RUNNING 4, FATAL_ERROR 14; add new states only at the
        // end to keep existing codes.
        return ordinal();
    }
}
