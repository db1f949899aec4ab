/*
 * Holds four product descriptors (edition, language, version, build number) in FlaggedString
 * fields, guarded by the object's lock. Callers update them all at once or one at a time, read
 * them into their own holders, or render them as tagged values for the product section.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.util.FlaggedString;

public class AppProductInfo {

    private final FlaggedString edition;
    private final FlaggedString language;
    private final FlaggedString version;
    private final FlaggedString buildNum;

    public AppProductInfo() {
        edition = new FlaggedString();
        language = new FlaggedString();
        version = new FlaggedString();
        buildNum = new FlaggedString();
    }

    /**
     * Copies into holders the caller supplies rather than returning the internal FlaggedString
     * objects. All four are copied under one lock, so a concurrent set cannot leave a mix of old
     * and new values.
     */
    public synchronized void get(final FlaggedString edition, final FlaggedString language, final FlaggedString version, final FlaggedString buildNum) {
        edition.copy(this.edition);
        language.copy(this.language);
        version.copy(this.version);
        buildNum.copy(this.buildNum);
    }

    public synchronized void set(final String edition, final String language, final String version, final String buildNum) {
        this.edition.set(edition);
        this.language.set(language);
        this.version.set(version);
        this.buildNum.set(buildNum);
    }

    public synchronized void setEdition(final String edition) {
        this.edition.set(edition);
    }

    public synchronized void setLanguage(final String language) {
        this.language.set(language);
    }

    public synchronized void setVersion(final String version) {
        this.version.set(version);
    }

    public synchronized void setBuildNum(final String buildNum) {
        this.buildNum.set(buildNum);
    }

    /**
     * Only the appends run under the lock, so the four fields come from one consistent state. The
     * tag order is version, build number, edition, language, which differs from the order of the
     * fields and the setters.
     */
    public String getFormattedPayload() {
        StringBuilder payload = new StringBuilder(128);
        synchronized (this) {
            payload.append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_version, version)).append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_buildNum, buildNum))
                   .append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_edition, edition)).append(SectionUtil.formatTaggedValue(SectionUtil.APP_PRODUCT_INFO_TAG_language, language));
        }
        return payload.toString();
    }

}
