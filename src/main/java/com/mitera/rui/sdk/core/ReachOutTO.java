package com.mitera.rui.sdk.core;

// Merely holds the info necessary for each queue entry needed by ReachOutManager
public class ReachOutTO {
    /**
     * Width and height are kept as strings, exactly as given.
     */
    public final String width;
    public final String height;
    public final int position;
    public final String message;

    /**
     * Package-private, so only the core package creates these.
     */
    ReachOutTO(String width, String height, int position, String message) {
        this.width = width;
        this.height = height;
        this.position = position;
        this.message = message;
    }
}
