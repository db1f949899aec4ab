/*
 * Writes a license key line whose layout differs from its parent: licenseSetID sits between the
 * base fields and the license fields, e.g.
 * "ts$session$0110$setID$type$expired$activated$blacklisted$whitelisted". To do this it skips
 * EventSetLicenseData.formatLogEntry and calls formatLogEntryBase and formatLogEntryDo itself.
 */
package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.config.ConfigFile;

import java.util.List;

/**
 * Assigns data about a license key string to the current session
 */
public class EventSetLicenseKey extends EventSetLicenseData {

    public final String licenseSetID;

    public EventSetLicenseKey(final String licenseSetID, final RUIKeyType keyType, final RUIKeyStatus expired, final RUIKeyStatus activated, final RUIKeyStatus blacklisted, final RUIKeyStatus whitelisted, final String containingSessionID) {
        super(keyType, expired, activated, blacklisted, whitelisted, containingSessionID, LINE_TYPE_CODE_SET_LICENSE_KEY);
        this.licenseSetID = licenseSetID;
    }

    public EventSetLicenseKey(final String licenseSetID, final List<RUIKeyData> licenseArray, final String containingSessionID) {
        // The list must hold at least five items in fixed order: index 0 the key type, then the
        // expired, activated, blacklisted and whitelisted statuses. A shorter list or a wrong type
        // there throws at construction.
        super((RUIKeyType) licenseArray.get(0), (RUIKeyStatus) licenseArray.get(1), (RUIKeyStatus) licenseArray.get(2), (RUIKeyStatus) licenseArray.get(3), (RUIKeyStatus) licenseArray.get(4), containingSessionID, LINE_TYPE_CODE_SET_LICENSE_KEY);
        this.licenseSetID = licenseSetID;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        final StringBuilder rc = new StringBuilder(128);

        // Calling super.formatLogEntry here would put the license fields before licenseSetID.
        rc.append(formatLogEntryBase(configFile))
                .append(TOKEN_SEP).append(licenseSetID)
                .append(formatLogEntryDo());

        return rc.toString();
    }
}
