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

/*
 * AbstractTrackEvent public methods:
 * - provides an abstract base class for RTI commands (also known as
 * track events and messages)
 * - public method for generating JSON from an RTI command
 * - public method for generating human-readable string from an RTI command
 */
public abstract class AbstractTrackEvent implements RTIMessageIF {

	@NotNull
    @Size(min = 1)
	private String eventname;

	@NotNull
    @Size(min = 1)
	private String eventcategory;

	public @JsonProperty("eventname") String getEventname() {
		return eventname;
	}

	public @JsonProperty("eventcategory") String getEventcategory() {
		return eventcategory;
	}

	AbstractTrackEvent() {}

	AbstractTrackEvent(String eventname, String eventcategory) {
		this.eventname = eventname;
		this.eventcategory = eventcategory;
	}

	/**
	 * Subclasses return the key/value pairs to serialize; toJSON writes them in list order.
	 */
	abstract List<Map.Entry<String, String>> classMembers();

	@ValidationMethod(message = "event name must be <= 128 alphanumeric, hyphen, or underscore characters")
	@JsonIgnore
	public boolean isValidEventName() {
		return ValidationUtilities.validateBasicString("event name", getEventname());
	}

	@ValidationMethod(message = "event category must be <= 128 alphanumeric, hyphen, or underscore characters")
	@JsonIgnore
	public boolean isValidCategory() {
		return ValidationUtilities.validateString("event category", getEventcategory());
	}

	//overridable; builds a JSON object from the class members
	public String toJSON() {
		// An empty member list yields {}.
		return embrace(listToJSON(classMembers()));
	}

	/*
	 * toString public methods:
	 * - provides a default human readable string of the RTI command in a description
	 * message
	 */
	@Override
	public String toString() {
		return messageName() + " "+ toJSON();
	}

	/*
	 * Important JSON string formatting methods. These should be centralized to allow all RTI
	 * commands' toString() methods to produce the same JSON style
	 */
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

	/**
	 * Joins pairs with commas and no leading separator, so [("a","1"),("b","2")] gives
	 * "a":"1","b":"2". Every value is quoted, numbers included, and a null key or value becomes
	 * the quoted text null.
	 */
	String listToJSON(List<Map.Entry<String, String>> members) {
		boolean firstMember = true;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> member : members) {
			sb.append(firstMember ? "" : ",");
			sb.append(colonSeparate(enquote(member.getKey()), enquote(member.getValue())));
			firstMember = false;
		}
		return sb.toString();
	}

	/**
	 * Wraps each pair in its own object inside an array, so [("a","1"),("b","2")] gives
	 * [{"a":"1"},{"b":"2"}]. An empty list gives [].
	 */
	String nestedListToJSON(List<Map.Entry<String, String>> members) {

		StringBuilder sb = new StringBuilder();
		sb.append("[");

		boolean firstMember = true;
		for (Map.Entry<String, String> member : members) {
			sb.append(firstMember ? "" : ",");
			sb.append(embrace(colonSeparate(enquote(member.getKey()), enquote(member.getValue()))));
			firstMember = false;
		}
		sb.append("]");

		return sb.toString();
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only name and category are compared, so events of different subclasses with equal fields
        // compare equal.
        if (!(o instanceof AbstractTrackEvent)) return false;
        AbstractTrackEvent that = (AbstractTrackEvent) o;
        return Objects.equals(getEventname(), that.getEventname()) &&
                Objects.equals(getEventcategory(), that.getEventcategory());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal events hash alike.
        return Objects.hash(getEventname(), getEventcategory());
    }

}
