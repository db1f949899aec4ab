package com.dalveza.runtimeintelligence.CallHome;

/**
* <p>Capture and state here the guarded transitions from one state to another.</p>
* <ul>
 * <li>
 * ALLOWED: true, indicates the associated message may be sent.
 * </li>
 * <li>
 * BLOCKEDBYRULE: true, indicates there is a filter, such as an Event Rule, that
 * has prevented sending.
 * </li>
 * <li>
 * BLOCKEDBYOPTOUT: true, indicates the SDK is in an opted out state.
 * </li>
 * <li>
 * BLOCKEDBYOFFLINE: true, indicates that the SDK is offline.
 * </li>
* </ul>
 */
public enum MessageStatus {
/**
 * Each constant overrides exactly one predicate to return true, so exactly one of the four
 * predicates holds for any constant.
 */
ALLOWED {
    @Override
    public boolean isAllowed() {
        return true;
        }
    },
    BLOCKEDBYRULE {
        @Override
        public boolean isBlockedByRule() {
            return true;
        }
    },
    BLOCKEDBYOPTOUT {
        @Override
        public boolean isBlockedByOptout() {
            return true;
        }
    },
    BLOCKEDBYOFFLINE {
        @Override
        public boolean isBlockedByOffline() {
            return true;
        }
    };
    /**
     * Defaults shared by all constants; a new constant that overrides none of them answers false
     * to all four.
     */
    public boolean isAllowed() {
        return false;
    }
    public boolean isBlockedByRule() { return false; }
    public boolean isBlockedByOptout() { return false; }
    public boolean isBlockedByOffline() { return false; }
}
