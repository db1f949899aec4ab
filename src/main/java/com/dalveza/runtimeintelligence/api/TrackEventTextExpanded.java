/*
 * Carries a free-text custom value on a track event and checks it with
 * ValidationUtilities.validateLongString when Dropwizard validates the object. Unlike the numeric
 * variant, it adds the value to classMembers() as a string entry, so the inherited serialization
 * writes it with the other members. Equality and hashing extend the superclass versions with the
 * value.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public class TrackEventTextExpanded extends  TrackEvent implements  RTIMessageIF {

    @NotNull
    private String customvalue;
    @JsonProperty("customvalue")
    public String getCustomvalue() {return customvalue;}

    public TrackEventTextExpanded() {
        super();
    }

    public TrackEventTextExpanded(String eventname, String eventcategory, String customvalue) {
        super(eventname, eventcategory);
        this.customvalue = customvalue;
    }

    @ValidationMethod(message = "event custom (long) value must not be null")
    @JsonIgnore
    public boolean isValidCustomvalue() {return ValidationUtilities.validateLongString("event custom value", customvalue);}

    /**
     * Adds the value to the inherited member list so that base-class code that walks
     * classMembers() includes "customvalue" without a custom toJSON.
     */
    @Override
    List<Map.Entry<String, String>> classMembers() {
        // The list from super.classMembers() must be mutable, because add is called on it
        // directly.
        List<Map.Entry<String, String>> members = super.classMembers();
        members.add(new AbstractMap.SimpleEntry<String, String>("customvalue", getCustomvalue()));
        return members;
    }

    @Override
    public String messageName() {
        return RTIMessageIF.TRACKEVENTTEXTEXPANDED;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackEventTextExpanded)) return false;
        if (!super.equals(o)) return false;
        TrackEventTextExpanded that = (TrackEventTextExpanded) o;
        return Objects.equals(getCustomvalue(), that.getCustomvalue());
    }

    @Override
    public int hashCode() {

        return Objects.hash(super.hashCode(), getCustomvalue());
    }
}
