/*
 * Creates one of each section holder and exposes those same instances, so updates made through a
 * getter appear in later payloads. getFormattedPayload joins the sections in a fixed order:
 * product, system, license, fingerprint, custom, then instructions. Each section that produces
 * text gets a header, and empty ones are omitted.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.util.FatalException;
import com.mitera.rui.sdk.util.StringUtil;

public class SectionManager {

    private final AppCustomValue custom;
    private final AppProductInfo product;
    private final FingerprintInfo fingerprint;
    private final LicensingInfo license;
    private final SystemInfo system;

    public SectionManager(final ConfigSettings configSettings) throws FatalException {
        custom = new AppCustomValue();
        product = new AppProductInfo();
        fingerprint = new FingerprintInfo(configSettings);
        license = new LicensingInfo();
        system = new SystemInfo(configSettings);
    }

    public AppCustomValue getCustom() {
        return custom;
    }

    public AppProductInfo getProduct() {
        return product;
    }

    public FingerprintInfo getFingerprint() {
        return fingerprint;
    }

    public LicensingInfo getLicense() {
        return license;
    }

    public SystemInfo getSystem() {
        return system;
    }

    /**
     * When optOut is true, only the fingerprint section and the instructions are written. Calling
     * this may recompute the fingerprints if their reread interval has elapsed.
     */
    public String getFormattedPayload(final boolean reachout, final boolean optOut) {
        String temp;

        StringBuilder payload = new StringBuilder(1024);
        if (!optOut) {
            temp = product.getFormattedPayload();
            if (!temp.isEmpty()) {
                payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_product));
                payload.append(temp);
            }

            temp = system.getFormattedPayload();
            if (!temp.isEmpty()) {
                payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_system));
                payload.append(temp);
            }

            temp = license.getFormattedPayload();
            if (!temp.isEmpty()) {
                payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_license));
                payload.append(temp);
            }
        }

        temp = fingerprint.getFormattedPayload();
        if (!temp.isEmpty()) {
            payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_fingerprint));
            payload.append(temp);
        }

        if (!optOut) {
            temp = custom.getFormattedPayload();
            if (!temp.isEmpty()) {
                payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_custom));
                payload.append(temp);
            }
        }

        // The instructions section is always written, even when every other section is empty, and
        // it carries both flags as "1" or "0". For example, reachout true and optOut false gives
        // sendReachout "1" and optingOut "0".
        payload.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_instructions));

        final String sendReachout = StringUtil.toString(reachout, "1", "0");
        payload.append(SectionUtil.formatTaggedValue(SectionUtil.INSTRUCTIONS_TAG_sendReachout, sendReachout));

        final String optingOut = StringUtil.toString(optOut, "1", "0");
        payload.append(SectionUtil.formatTaggedValue(SectionUtil.INSTRUCTIONS_TAG_optingOut, optingOut));

        return payload.toString();
    }
}
