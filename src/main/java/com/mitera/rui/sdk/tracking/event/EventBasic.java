package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.tracking.TrackingUtil;
import com.mitera.rui.sdk.util.StringUtil;

/**
 * Basic event descriptor, without custom data
 */
public class EventBasic extends EventInfo {

    /**
     * High level category of the event being tracked. Used for aggregation and
     * filtering
     */
    public final String category;

    /**
     * Lower level name of the event being tracked. Combined with the Category
     * produces a fairly unique event descriptor
     */
    public final String name;

    public EventBasic(final String category, final String name, final String containingSessionID) {
        this(category, name, containingSessionID, LINE_TYPE_CODE_EVENT_BASIC);
    }

    /**
     * Lets subclasses keep the category and name tokens under their own line type code.
     */
    protected EventBasic(final String category, final String name, final String containingSessionID, final String lineTypeCode) {
        super(containingSessionID, lineTypeCode);
        this.category = category;
        this.name = name;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        // An entry that fails validation becomes the empty string. Subclasses test for that before
        // appending their own fields.
        if (!TrackingUtil.validate(configFile, category, name)) {
            return "";
        }

        final StringBuilder rc = new StringBuilder(128);

        // Category and name are quoted with TOKEN_SEP so their text stays within one token.
        rc.append(super.formatLogEntry(configFile))
                .append(TOKEN_SEP).append(StringUtil.quote(category, EventInfo.TOKEN_SEP))
                .append(TOKEN_SEP).append(StringUtil.quote(name, EventInfo.TOKEN_SEP));

        return rc.toString();
    }
}
