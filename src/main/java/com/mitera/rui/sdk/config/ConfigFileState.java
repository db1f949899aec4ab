/*
 * Enumerates the lifecycle states of a persisted config file, each paired with a fixed integer id
 * that getId returns.
 */
package com.mitera.rui.sdk.config;

public enum ConfigFileState {
    UNINITIALIZED(0),
    READY_TO_READ(1),
    READ_FAILED_NO_SERVER_INFO_YET(2),
    OK(3),
    OK_HAVE_UPDATES(4),
    LAST_ATTEMPT_TO_WRITE_FAILED(5),
    ;

    private final int id ;
    ConfigFileState(int id) {
        this.id = id ;
    }
    public int getId() {
        return this.id ;
    }
}
