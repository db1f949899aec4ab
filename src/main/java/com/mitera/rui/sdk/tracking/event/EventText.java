/*
 * Adds a free-text value to the basic event line. The text is trimmed by TrackingUtil according to
 * the config, and newlines and "$" are quoted so the value stays one token on one line.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.tracking.TrackingUtil;
import com.mitera.rui.sdk.util.StringUtil;

/**
 * Basic event descriptor with text custom data
 */
public class EventText extends EventBasic {

    public final String customValue;

    public EventText(final String category, final String name, final String customValue, final String containingSessionID) {
        super(category, name, containingSessionID, LINE_TYPE_CODE_EVENT_TEXT);

        this.customValue = customValue;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        rc.append(super.formatLogEntry(configFile));

        // An empty result means EventBasic rejected category or name, so no text is added and the
        // event is dropped.
        if (rc.length() != 0) {
            final String trimmed = TrackingUtil.trimCustomText(configFile, customValue);
            rc.append(TOKEN_SEP).append(StringUtil.quoteNewlineAnd(trimmed, EventInfo.TOKEN_SEP));
        }

        return rc.toString();
    }
}
