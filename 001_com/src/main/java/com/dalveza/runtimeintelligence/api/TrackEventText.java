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

public class TrackEventText extends TrackEvent implements  RTIMessageIF {

    @NotNull
    @Size(min = 1)
    private String customvalue;
    @JsonProperty("customvalue")
    public String getCustomvalue() {return customvalue;}

    public TrackEventText() {
        super();
    }

    public TrackEventText(String eventname, String eventcategory, String customvalue) {
        super(eventname, eventcategory);
        this.customvalue = customvalue;
    }

    @ValidationMethod(message = "event custom value must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidCustomvalue() {return ValidationUtilities.validateString("event custom value", customvalue);}

    @Override
    List<Map.Entry<String, String>> classMembers() {
        List<Map.Entry<String, String>> members = super.classMembers();
        members.add(new AbstractMap.SimpleEntry<String, String>("customvalue", getCustomvalue()));
        return members;
    }

    @Override
    public String messageName() {
        return "TrackEventText";
    }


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
        return Objects.hash(super.hashCode(), getCustomvalue());
    }
}
