/*
 * Writes the base fields plus a whole-second offset as a signed decimal token, e.g. -3600 gives
 * "...$0041$-3600". No validation is done, so a line is always produced.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;

/**
 * Useful in the event that the system clock is corrected.
 */
public class EventTimeWarp extends EventInfo {

    public final long warpSeconds;

    public EventTimeWarp(final long warpSeconds, final String containingSessionID) {
        super(containingSessionID, LINE_TYPE_CODE_TIME_WARP);
        this.warpSeconds = warpSeconds;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        rc.append(super.formatLogEntry(configFile))
                .append(TOKEN_SEP).append(warpSeconds);

        return rc.toString();
    }
}
