package com.mitera.rui.sdk;

/**
 * Receives the ReachOut messages that the server pushes to the SDK.
 */
public interface RUIReachOutHandler {
    /** Shows one ReachOut message. */
    void handle(String width, String height, int position, String message);

    /** @return whether the handler can take the next message */
    boolean readyForNext();

    /** Releases the handler. */
    void close();
}
