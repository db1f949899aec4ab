/*
 * Builds the name/value-pair event line. EventBasic writes the timestamp, session, line type code,
 * category and name; this class then adds one token listing every pair as a tuple, e.g. two pairs
 * give "...$(a,1)&&(b,2)". Each pair is first trimmed by TrackingUtil using the config, and the
 * characters "$(,)&" are quoted inside names and values, so they can't be mistaken for token,
 * tuple or list delimiters.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.RUINameValuePair;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.tracking.TrackingUtil;
import com.mitera.rui.sdk.util.StringUtil;

import java.util.List;

/**
 * Basic event descriptor with name/value pair list (map) as its custom data
 */
public class EventNameValuePairs extends EventBasic {

    public final List<RUINameValuePair> customValues;

    public EventNameValuePairs(final String category, final String name, final List<RUINameValuePair> customValues, final String containingSessionID) {
        super(category, name, containingSessionID, LINE_TYPE_CODE_EVENT_NV_PAIRS);

        this.customValues = customValues;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        // EventBasic returns an empty string when category and name fail validation, so the whole
        // event is dropped.
        final String formatedString = super.formatLogEntry(configFile);

        if (formatedString.isEmpty()) {
            return formatedString;
        }

        final StringBuilder rc = new StringBuilder(1024);

        // The separator is added even when customValues is empty, so an empty list still ends the
        // line with "$".
        rc.append(formatedString)
                .append(TOKEN_SEP);

        if (rc.length() != 0) {
            for (int i = 0; i < customValues.size(); i++) {
                if (i != 0) {
                    // "&&" goes between tuples only, never before the first or after the last.
                    rc.append(LIST_DELIMITER);
                }
                final RUINameValuePair trimmed = TrackingUtil.trimNameValuePair(configFile, customValues.get(i));
                rc.append(TUPLE_START)
                        .append(StringUtil.quoteNewlineAnd(trimmed.name, SEP_TUPLE_LIST_QUOTE_CHARS))
                        .append(TUPLE_DELIMITER)
                        .append(StringUtil.quoteNewlineAnd(trimmed.value, SEP_TUPLE_LIST_QUOTE_CHARS))
                        .append(TUPLE_END);
            }
        }
        return rc.toString();
    }
}
