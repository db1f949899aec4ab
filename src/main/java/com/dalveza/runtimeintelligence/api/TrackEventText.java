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
import javax.validation.constraints.Size;

/**
 * TrackEventText
 *
 * Purpose:
 *      Represents the data sent to the server for
 *      TrackEventText messages,
 *      to describe the completion/status of an event.
 *
 *  Constructors:
 *      TrackEventText(  String eventname,
 *                       String eventcategory,
 *                       String customvalue
 *                       )
 *
 */
public class TrackEventText extends TrackEvent implements RTIMessageIF {
    /**
     * Adds one required value to the name and category handled by TrackEvent.
     */
    @JsonProperty( "customvalue" )
    public String getCustomvalue()
    {
        return customvalue;
    }
    /**
     * Null or empty is rejected by these constraints before any length check.
     */
    @NotNull
    @Size(min = 1)
    private String customvalue;

    public TrackEventText() {
        // Necessary for JSON
    }

    public TrackEventText(
            String eventname,
            String eventcategory,
            String customvalue
    ) {
        // The parent keeps eventname and eventcategory. This class holds only customvalue.
        super(eventname, eventcategory);
        this.customvalue = customvalue;
    }

    @ValidationMethod(message = "event custom value must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidCustomvalue() {
        return ValidationUtilities.validateLongString("event custom value", customvalue);
    }

    /**
     * List of entries of this object's class member names and their values
     * @return List of Entry with String class member name as Entry key and String member value as Entry value
     */
    @Override
    List<Map.Entry<String,String>> classMembers() {
        // The parent's entries come first and customvalue is appended last. The list returned by
        // super must accept add.
        List<Map.Entry<String,String>> members = super.classMembers();
        members.add(new AbstractMap.SimpleEntry("customvalue", getCustomvalue()));
        return members;
    }

    /**
     * @return message name of this class
     */
    @Override
    public String messageName() {
        return RTIMessageIF.TRACKEVENTTEXT;
    }

    /**
     * The instanceof check plus super.equals means a TrackEventText never equals a plain
     * TrackEvent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackEventText)) return false;
        if (!super.equals(o)) return false;
        TrackEventText that = (TrackEventText) o;
        return Objects.equals(getCustomvalue(), that.getCustomvalue());
    }

    @Override
    public int hashCode() {
        // Folds in the parent hash so it stays consistent with equals.
        return Objects.hash(super.hashCode(), getCustomvalue());
    }
}
