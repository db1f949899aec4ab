/*
 * Keeps a list of custom string values addressed by index and renders it as tagged values, where
 * each value's tag is its index plus one; set and getFormattedPayload lock the same object, so a
 * payload never sees a half-grown list.
 */
package com.mitera.rui.sdk.section;

import com.mitera.rui.sdk.util.FlaggedString;

import java.util.ArrayList;
import java.util.List;

public class AppCustomValue {
    private List<FlaggedString> values;

    public AppCustomValue() {
        values = new ArrayList<>(20);
    }

    /**
     * Pads the list with empty entries up to the index, so set(5, "x") on an empty list creates
     * six entries and the first five stay empty.
     */
    public synchronized void set(final int index, final String value) {
        while (values.size() <= index) {
            values.add(new FlaggedString());
        }
        values.get(index).set(value);
    }

    public synchronized String getFormattedPayload() {
        final StringBuilder payload = new StringBuilder(4096);
        for (int i = 0; i < values.size(); ++i) {
            payload.append(SectionUtil.formatTaggedValue((short)(i + 1), values.get(i)));
        }
        return payload.toString();
    }

    synchronized int getSize() {
        return values.size();
    }

}
