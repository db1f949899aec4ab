/*
 * Immutable category/name pair identifying a tracked event, with value equality so it can serve as
 * a set member or map key.
 */
package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.util.StringUtil;

import java.util.Objects;

public class FeatureTO {

    public final String eventCategory;
    public final String eventName;

    public FeatureTO(final String category, final String name) {
        eventCategory = category;
        eventName = name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (null == other || !(other instanceof FeatureTO))
            return false;

        FeatureTO f = (FeatureTO)other;
        // Equality compares both fields through StringUtil.same, and hashCode hashes the same two
        // fields with Objects.hash, which accepts nulls, so equal objects hash equally.
        return StringUtil.same(eventCategory, f.eventCategory) && StringUtil.same(eventName, f.eventName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventCategory, eventName);
    }
}
