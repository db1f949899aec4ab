/*
 * Outcomes of a new registration, each with a numeric ID. SUCCESS has ID 0 although it is declared
 * last, so use getId() rather than ordinal().
 */
package com.mitera.rui.sdk.core;

public enum NewRegCompletionStatus {
    AUTH_ERROR       ( 1),
    RETRIES_EXHAUSTED( 2),
    SERVER_ERROR     ( 3),
    SUCCESS          ( 0);
    
    private final int id;
    private NewRegCompletionStatus(final int id) {
        this.id = id;
    }
    public int getId() {
        return this.id;
    }
}
