/*
 * Adds a required Double custom value to the base track event and validates it through a
 * Dropwizard validation method. It writes its own JSON, with the number first and the inherited
 * members from classMembers() after it. Equality and hashing extend the superclass versions with
 * the custom value.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class TrackEventNumeric extends TrackEvent {

    @NotNull
    private Double customvalue;
    @JsonProperty
    public Double getCustomvalue() {return customvalue;}
    private String getCustomvalueAsString() { return customvalue.toString();}

    public TrackEventNumeric() {
        super();
    }

    public TrackEventNumeric(String eventname, String eventcategory, Double customvalue) {
        super(eventname, eventcategory);
        this.customvalue = customvalue;
    }

    @ValidationMethod(message = "event custom value must be valid DPFP value")
    @JsonIgnore
    public boolean isValidCustomvalue() {return ValidationUtilities.validateDouble("event custom numeric value", customvalue);}

    @Override
    public String toJSON() {
        // customvalue is written as an unquoted number; the remaining members come from classMembers()
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // A value of 2.5 appends "customvalue":2.5, with no quotes. A null value appends the
        // literal null, because StringBuilder renders null that way.
        sb.append("\"customvalue\":").append(getCustomvalue()).append(",");
        sb.append(listToJSON(classMembers()));
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String messageName() {
        return RTIMessageIF.TRACKEVENTNUMERIC;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an instanceof test rather than a class comparison, so a subclass instance with
        // equal fields also passes here.
        if (!(o instanceof TrackEventNumeric)) return false;
        if (!super.equals(o)) return false;
        TrackEventNumeric that = (TrackEventNumeric) o;
        return Objects.equals(getCustomvalue(), that.getCustomvalue());
    }

    @Override
    public int hashCode() {

        return Objects.hash(super.hashCode(), getCustomvalue());
    }
}
