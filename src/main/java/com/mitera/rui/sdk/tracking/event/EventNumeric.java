/*
 * Appends a double to the basic event line as one extra token. The value is added only when
 * EventBasic produced a line, so an invalid category or name still yields an empty entry.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;

/**
 * Basic event descriptor with numeric custom data
 */
public class EventNumeric extends EventBasic {

    public final double customValue;

    public EventNumeric(final String category, final String name, final double customValue, final String containingSessionID) {
        super(category, name, containingSessionID, LINE_TYPE_CODE_EVENT_NUMBER);

        this.customValue = customValue;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        rc.append(super.formatLogEntry(configFile));

        if (rc.length() != 0) {
            // StringBuilder writes the double in Java's default form, e.g. 3 becomes "$3.0".
            rc.append(TOKEN_SEP).append(customValue);
        }

        return rc.toString();
    }
}
