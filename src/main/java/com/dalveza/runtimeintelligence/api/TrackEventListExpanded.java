/*
 * Carries the same custom key-value list as TrackEventList, but is checked by
 * ValidationUtilities.validateListExpanded and reports its own message name. It extends TrackEvent
 * directly, so it is neither a TrackEventList nor equal to one holding the same data. JSON output,
 * equality and hashing follow the same layout: the list first, then name and category.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public class TrackEventListExpanded extends TrackEvent
{
    @JsonProperty
    public List<Map.Entry<String, String>> getCustomvalue()
    {
        return customvalue;
    }

    @NotNull
    private List<Map.Entry<String, String>> customvalue;

    public TrackEventListExpanded()
    {
        // Starts with an empty list by default, which keeps the @NotNull constraint satisfied.
        customvalue = new ArrayList<>();
    }

    public TrackEventListExpanded(String eventname, String eventcategory, List<Map.Entry<String, String>> listOfStringPairs)
    {
        super(eventname, eventcategory);
        customvalue = listOfStringPairs;
    }

    @ValidationMethod(message = "event list keys and values must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidCustomvalue()
    {
        // Dropwizard reports the annotation's message when this returns false, and @JsonIgnore
        // keeps the check out of serialised output.
        return ValidationUtilities.validateListExpanded("event list of custom key-value pairs", this.customvalue);
    }

    @Override
    public String toJSON()
    {
        return embrace(
                commaSeparate(
                        colonSeparate(
                                enquote("customvalue"),
                                nestedListToJSON(this.getCustomvalue())
                        ),
                        listToJSON(this.classMembers())
                )
        );
    }

    @Override
    public String messageName()
    {
        return RTIMessageIF.TRACKEVENTLISTEXPANDED;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requires an instance of this class, so a TrackEventList with the same values is not
        // equal.
        if (!(o instanceof TrackEventListExpanded)) return false;
        if (!super.equals(o)) return false;
        TrackEventListExpanded that = (TrackEventListExpanded) o;
        return Objects.equals(getCustomvalue(), that.getCustomvalue());
    }

    @Override
    public int hashCode()
    {
        // Combines the base name-and-category hash with the list's hash, matching the fields that
        // equals compares.
        return Objects.hash(super.hashCode(), getCustomvalue());
    }
}
