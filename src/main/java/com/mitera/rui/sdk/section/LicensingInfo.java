/*
 * Records the latest licensing state: one key type and four key statuses. Each starts as
 * UNCHANGED, which set also uses to mean leave this field alone. It stamps the time whenever a
 * real change is applied, and getFormattedPayload reports that time's seconds with each state's
 * numeric id. All public methods lock the object, so readers see the five values as one consistent
 * set.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import org.apache.commons.lang3.mutable.MutableObject;

public class LicensingInfo {

           /**
            * Starts at zero seconds, so the payload reports zero for the last set time until the
            * first real change.
            */
           TimeSpecVO lastSetTimestamp = new TimeSpecVO(0, 0);
    private RUIKeyType keyType = RUIKeyType.UNCHANGED;
    private RUIKeyStatus keyExpired = RUIKeyStatus.UNCHANGED;
    private RUIKeyStatus keyActivated = RUIKeyStatus.UNCHANGED;
    private RUIKeyStatus keyBlacklisted = RUIKeyStatus.UNCHANGED;
    private RUIKeyStatus keyWhitelisted = RUIKeyStatus.UNCHANGED;

    /**
     * Writes into caller-supplied MutableObject holders under one lock, so all five values come
     * from the same state.
     */
    public synchronized void get(final MutableObject<RUIKeyType> keyType, final MutableObject<RUIKeyStatus> keyExpired, final MutableObject<RUIKeyStatus> keyActivated, final MutableObject<RUIKeyStatus> keyBlacklisted, final MutableObject<RUIKeyStatus> keyWhitelisted) {
        keyType.setValue(this.keyType);
        keyExpired.setValue(this.keyExpired);
        keyActivated.setValue(this.keyActivated);
        keyBlacklisted.setValue(this.keyBlacklisted);
        keyWhitelisted.setValue(this.keyWhitelisted);
    }

    /**
     * A field changes only when its argument is not UNCHANGED and differs from the current value.
     * For example, passing the current key type and UNCHANGED for every status leaves the
     * timestamp as it was.
     */
    public synchronized boolean set(final RUIKeyType keyType, final RUIKeyStatus keyExpired, final RUIKeyStatus keyActivated, final RUIKeyStatus keyBlacklisted, final RUIKeyStatus keyWhitelisted) {
        boolean changed = false;
        if ((keyType != RUIKeyType.UNCHANGED) && (keyType != this.keyType)) {
            this.keyType = keyType;
            changed = true;
        }
        if ((keyExpired != RUIKeyStatus.UNCHANGED) && (keyExpired != this.keyExpired)) {
            this.keyExpired = keyExpired;
            changed = true;
        }
        if ((keyActivated != RUIKeyStatus.UNCHANGED) && (keyActivated != this.keyActivated)) {
            this.keyActivated = keyActivated;
            changed = true;
        }
        if ((keyBlacklisted != RUIKeyStatus.UNCHANGED) && (keyBlacklisted != this.keyBlacklisted)) {
            this.keyBlacklisted = keyBlacklisted;
            changed = true;
        }
        if ((keyWhitelisted != RUIKeyStatus.UNCHANGED) && (keyWhitelisted != this.keyWhitelisted)) {
            this.keyWhitelisted = keyWhitelisted;
            changed = true;
        }

        if (changed) {
            lastSetTimestamp = TimeUtil.now();
        }

        return true;
    }

    /**
     * Returns a new TimeSpecVO built from the stored one, so callers never hold the stored
     * instance itself.
     */
    public synchronized TimeSpecVO getLastSetTimestamp() {
        return new TimeSpecVO(lastSetTimestamp);
    }

    public synchronized String getFormattedPayload() {
        // Only whole seconds are reported; the rest of the stored time is dropped.
        final int lastSetLicense = lastSetTimestamp.sec;

        StringBuilder payload = new StringBuilder(128);
        payload.append(SectionUtil.formatTaggedValue("LASTSETLICENSE", lastSetLicense))
               .append(SectionUtil.formatTaggedValue("KEYTYPE", keyType.getId()))
               .append(SectionUtil.formatTaggedValue("KEYEXPIRED", keyExpired.getId()))
               .append(SectionUtil.formatTaggedValue("KEYACTIVATED", keyActivated.getId()))
               .append(SectionUtil.formatTaggedValue("KEYBLACKLISTED", keyBlacklisted.getId()))
               .append(SectionUtil.formatTaggedValue("KEYWHITELISTED", keyWhitelisted.getId()));
        return payload.toString();
    }
}
