package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.util.StringUtil;

/**
 * Represents the New Log file event that will indicate a new log file was
 * created for the containing session
 */
public class EventNewFile extends EventInfo {

    /**
     * File batch UUID
     */
    public final String uuid;

    /**
     * Name of the application tracking this log file
     */
    public final String appName;

    public EventNewFile(final String uuid, final String containingSessionID, final String appName) {
        super(containingSessionID, LINE_TYPE_CODE_NEW_LOG_FILE);
        this.uuid = uuid;
        this.appName = appName;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        // Fields follow the base entry in the order uuid, then appName. Each is quoted against
        // TOKEN_SEP, so a separator inside a value does not split the entry.
        rc.append(super.formatLogEntry(configFile))
                .append(TOKEN_SEP).append(StringUtil.quote(uuid, EventInfo.TOKEN_SEP))
                .append(TOKEN_SEP).append(StringUtil.quote(appName, EventInfo.TOKEN_SEP));

        return rc.toString();
    }
}
