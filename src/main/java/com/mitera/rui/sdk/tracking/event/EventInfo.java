package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeUtil;

/**
 * Represents a log file record
 */
public abstract class EventInfo {

    /**
     * The character that separates the tokens in the RUI log file
     */
    public static final String TOKEN_SEP = "$";
    /**
     * The timestamp is taken when the event is constructed, not when it is formatted. An event
     * written later keeps its creation time.
     */
    public final String utcTimestamp = TimeUtil.nowAsUTCString();
    public final String containingSessionID;
    public final String lineTypeCode;

    /*
    LINE TYPE CODES
     */
    public static final String LINE_TYPE_CODE_APP_SESSION_START = "0001";
    /**
     * Each code is written verbatim as the third token of every entry. Changing a value changes
     * the log format.
     */
    public static final String LINE_TYPE_CODE_APP_SESSION_STOP = "0002";
    public static final String LINE_TYPE_CODE_USER_SESSION_START = "0012";
    public static final String LINE_TYPE_CODE_USER_SESSION_STOP = "0013";
    public static final String LINE_TYPE_CODE_EVENT_BASIC = "0021";
    public static final String LINE_TYPE_CODE_EVENT_NUMBER = "0022";
    public static final String LINE_TYPE_CODE_EVENT_TEXT = "0023";
    public static final String LINE_TYPE_CODE_EVENT_NV_PAIRS = "0024";
    public static final String LINE_TYPE_CODE_EVENT_EXCEPTION = "0031";
    public static final String LINE_TYPE_CODE_TIME_WARP = "0041";
    public static final String LINE_TYPE_CODE_NEW_LOG_FILE = "0051";
    public static final String LINE_TYPE_CODE_SET_LICENSE_DATA = "0100";
    public static final String LINE_TYPE_CODE_SET_LICENSE_KEY = "0110";
    protected static final String TUPLE_LIST_QUOTE_CHARS = "(,)&";
    protected static final String FEATURE_QUOTE_CHARS = "";
    /**
     * The separator is combined with the tuple characters, so tuple list quoting gives "$(,)&".
     */
    protected static final String SEP_TUPLE_LIST_QUOTE_CHARS = TOKEN_SEP+TUPLE_LIST_QUOTE_CHARS;
    protected static final String SEP_FEATURE_QUOTE_CHARS = TOKEN_SEP+FEATURE_QUOTE_CHARS;
    protected static final String LIST_DELIMITER = "&&";
    protected static final String TUPLE_START = "(";
    protected static final String TUPLE_DELIMITER = ",";
    protected static final String TUPLE_END = ")";

    /**
     * @param containingSessionID containing session UUID
     * @param lineTypeCode code indicating which type of line this is
     */
    protected EventInfo(final String containingSessionID, final String lineTypeCode) {
        this.containingSessionID = containingSessionID;
        this.lineTypeCode = lineTypeCode;
    }

    /**
     * Produce a formatted log entry for this record
     *
     * @param configFile Element configuration file for determining formatting
     * @return A string which is a formatted log entry
     */
    public String formatLogEntry(final ConfigFile configFile) {
        // The default is the base prefix alone. Events with no extra fields rely on this.
        return formatLogEntryBase(configFile);
    }

    /**
     * Produce a formatted log entry for the base elements in the record.
     *
     * @param configFile Element configuration file for determining formatting
     * @return A string which is a formatted partial entry
     */
    protected final String formatLogEntryBase(final ConfigFile configFile) {
        // This is final so EventSetLicenseKey, which skips the parent override, still gets the
        // same prefix.
        final StringBuilder rc = new StringBuilder(128);

        // The layout is timestamp$session$code, e.g. ...$abc$0021. The code is appended unquoted.
        rc.append(utcTimestamp)
                .append(TOKEN_SEP).append(StringUtil.quote(containingSessionID, EventInfo.TOKEN_SEP))
                .append(TOKEN_SEP).append(lineTypeCode);

        return rc.toString();
    }
}
