package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.config.ConfigFile;

/**
 * Assigns data about a license key string to the current session
 */
public class EventSetLicenseData extends EventInfo {

    public final RUIKeyType keyType;
    public final RUIKeyStatus expired;
    public final RUIKeyStatus activated;
    public final RUIKeyStatus blacklisted;
    public final RUIKeyStatus whitelisted;

    public EventSetLicenseData(final RUIKeyType keyType, final RUIKeyStatus expired, final RUIKeyStatus activated, final RUIKeyStatus blacklisted, final RUIKeyStatus whitelisted, final String containingSessionID) {
        this(keyType, expired, activated, blacklisted, whitelisted, containingSessionID, LINE_TYPE_CODE_SET_LICENSE_DATA);
    }

    /**
     * Lets EventSetLicenseKey reuse these fields under its own line type code.
     */
    protected EventSetLicenseData(final RUIKeyType keyType, final RUIKeyStatus expired, final RUIKeyStatus activated, final RUIKeyStatus blacklisted, final RUIKeyStatus whitelisted, final String containingSessionID, final String lineTypeCode) {
        super(containingSessionID, lineTypeCode);
        this.keyType = keyType;
        this.expired = expired;
        this.activated = activated;
        this.blacklisted = blacklisted;
        this.whitelisted = whitelisted;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     *
     * @param configFile Element configuration file for determining formatting
     * @return A string which is a formatted log entry
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        // No validation happens here, so the key fields are always appended after the prefix.
        rc.append(super.formatLogEntry(configFile))
          .append(formatLogEntryDo());

        return rc.toString();
    }

    /**
     * Produce a formatted partial log entry for the license data elements in the record.
     *
     * @return A string which is a formatted partial entry
     */
    protected String formatLogEntryDo() {
        // This is kept separate so EventSetLicenseKey can insert licenseSetID between the prefix
        // and these fields.
        final StringBuilder rc = new StringBuilder(128);

        // The fixed order is type, expired, activated, blacklisted, whitelisted, each written by
        // getId. A null field throws NullPointerException.
        rc.append(TOKEN_SEP).append(keyType.getId())
                .append(TOKEN_SEP).append(expired.getId())
                .append(TOKEN_SEP).append(activated.getId())
                .append(TOKEN_SEP).append(blacklisted.getId())
                .append(TOKEN_SEP).append(whitelisted.getId());

        return rc.toString();
    }
}
