package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public abstract class AbstractTrackEvent implements RTIMessageIF {
    @NotNull
    @Size(min = 1)
    private String eventname;
    @NotNull
    @Size(min = 1)
    private String eventcategory;

    abstract List<Map.Entry<String, String>> classMembers();

    @JsonProperty("eventname")
    public String getEventname() {
        return eventname;
    }

    @JsonProperty("eventcategory")
    public String getEventcategory() {
        return eventcategory;
    }

    AbstractTrackEvent() {
    }

    AbstractTrackEvent(String eventname, String eventcategory) {
        this.eventname = eventname;
        this.eventcategory = eventcategory;
    }

    @ValidationMethod(message = "event name must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidEventName() {
        return ValidationUtilities.validateString("event name", getEventname());
    }

    @ValidationMethod(message = "event category must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidCategory() {
        return ValidationUtilities.validateString("event category", getEventcategory());
    }

    /**
     * Return a Json string representing this message
     */
    public String toJSON() {
        return embrace(listToJSON(classMembers()));
    }

    /**
     * Return a descriptive string for this message
     */
    @Override
    public String toString() {
        return messageName() + " " + toJSON();
    }

    public String enquote(String value) {
        return "\"" + value + "\"";
    }

    public String commaSeparate(String value1, String value2) {
        return value1 + "," + value2;
    }

    public String colonSeparate(String value1, String value2) {
        return value1 + ":" + value2;
    }

    public String embrace(String value) {
        return "{" + value + "}";
    }

    String listToJSON(List<Map.Entry<String, String>> members) {
        boolean firstMember = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> member : members) {

            // if not first member, begin with comma separating previous member
            sb.append(firstMember ? "" : ",");

            // member is name:value with name and value enquoted
            sb.append(colonSeparate(enquote(member.getKey()), enquote(member.getValue())));

            // every later member is preceded by a comma separator
            firstMember = false;
        }
        return sb.toString();
    }

    String nestedListToJSON(List<Map.Entry<String, String>> members) {
        StringBuilder sb = new StringBuilder();

        // start with [ opening nested list
        sb.append("[");

        // skip comma separator on first member
        boolean firstMember = true;
        for (Map.Entry<String, String> member : members) {

            // if not first member, separate it from the previous one with a comma
            sb.append(firstMember ? "" : ",");

            // strings in the member are enquoted
            sb.append(embrace(colonSeparate(enquote(member.getKey()), enquote(member.getValue()))));

            // every later member is preceded by a comma separator
            firstMember = false;
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractTrackEvent)) return false;
        AbstractTrackEvent that = (AbstractTrackEvent) o;
        return Objects.equals(getEventname(), that.getEventname()) &&
                Objects.equals(getEventcategory(), that.getEventcategory());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getEventname(), getEventcategory());
    }

}
