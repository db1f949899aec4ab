/*
 * Collects CallHomeLicenseEvents in insertion order in a private list that can only be appended to
 * through add.
 */
package com.dalveza.runtimeintelligence.License;

import com.dalveza.runtimeintelligence.CallHome.CallHomeLicenseEvents;

import java.util.ArrayList;
import java.util.List;

public class LicenseDictionary {

    private List<CallHomeLicenseEvents> dictionary = new ArrayList<>();

    public LicenseDictionary()
    {

    }

    public void add(CallHomeLicenseEvents callHomeLicenseEvents)
    {
        this.dictionary.add(callHomeLicenseEvents);
    }
}
