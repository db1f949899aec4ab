/*
 * Lists the four outcomes an event can have. Each constant overrides exactly one predicate to
 * return true, so callers can test with the matching is method instead of comparing constants.
 */
package com.dalveza.runtimeintelligence.CallHome;

public enum EventStatus {
    ALLOWED {
        public boolean isAllowed() {return true; }},
    BLOCKEDBYRULE {
        public boolean isBlockedByRule() {return true; }},
    BLOCKEDBYOPTOUT {
        public boolean isBlockedByOptout() {return true; }},
    BLOCKEDBYOFFLINE {
        public boolean isBlockedByOffline() {return true; }};

    /**
     * These defaults return false; each constant overrides only its own method.
     */
    public boolean isAllowed() {return false;}
    public boolean isBlockedByRule() {return false;}
    public boolean isBlockedByOptout() {return false;}
    public boolean isBlockedByOffline() {return false;}
}
