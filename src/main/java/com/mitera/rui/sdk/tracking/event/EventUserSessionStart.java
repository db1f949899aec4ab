/*
 * Writes a line marking a user session nested inside the containing session. Its extra token is
 * the quoted user session ID after the base fields.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.util.StringUtil;

/**
 * Represents the beginning of a user session
 */
public class EventUserSessionStart extends EventInfo {

    /**
     * The user session UUID
     */
    public String userSessionID;

    public EventUserSessionStart(final String containingSessionID, final String userSessionID) {
        super(containingSessionID, LINE_TYPE_CODE_USER_SESSION_START);
        // The field isn't final, so a value set later, before formatting, is the one written.
        this.userSessionID = userSessionID;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        rc.append(super.formatLogEntry(configFile))
                .append(TOKEN_SEP).append(StringUtil.quote(this.userSessionID, EventInfo.TOKEN_SEP));

        return rc.toString();
    }

}
