package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.util.Objects;

import org.apache.logging.log4j.util.Strings;

/*
 * EventRule defines properties which define an RTI message
 * (denied or allowed or expired) and "data" (aka parameter
 * or "value") which validates or invalidates the RTI message
 */
public class EventRule {

	/**
	 * Of these frequencies, only NEVER changes the allow or deny outcome in this class.
	 */
	public static final String NEVER = "NEVER";
	public static final String ALWAYS = "ALWAYS"; // default
	public static final String UPDATE = "UPDATE";
	public static final String ONCE = "ONCE";
	public static final String DAILY = "DAILY";
	public static final String WEEKLY = "WEEKLY";
	public static final String MONTHLY = "MONTHLY";

	/**
	 * Wildcard for type, name or category, recognized in any letter case.
	 */
	public static final String ANY = "ANY";

	//for Null EventRule
    public static final String NULL = "NULL";

	//for AbstractTrackEvent
	@JsonProperty
	private String eventType;
	@JsonProperty
    private String eventName;
	@JsonProperty
	private String eventCategory;
	@JsonProperty
	private String frequency;

	//for JSON request bodies
	private EventRule() {
	}

    //for Exception
    public EventRule(TrackException exception, String frequency) {
        this.eventType = exception.messageName();
        this.eventName = exception.getClassName();
        this.eventCategory = exception.getMethodName();
        this.frequency = frequency;
    }

    //for AbstractTrackEvent
    public EventRule(AbstractTrackEvent trackEvent, String frequency) {
        this.eventType = trackEvent.messageName();
        this.eventName = trackEvent.getEventname();
        this.eventCategory = trackEvent.getEventcategory();
        this.frequency = frequency;
    }


	//placeholder rule returned when no matching rule is found
	public static EventRule nullRule() {
		return new EventRule(NULL, NULL, NULL, NULL);
	}

	/**
	 * Because equals ignores frequency, any rule whose type, name and category are all NULL
	 * counts.
	 */
	public static boolean isNullRule(EventRule eventRule) { return nullRule().equals(eventRule); }

	public String getFrequency() {
		return frequency;
	}

	public static EventRule defaultMessageRule() {
			return new EventRule(ANY, ANY, ANY, ALWAYS);
	}

	/*
	 * eventRule public interface
	 *
	 * allowedByRule
	 * deniedByRule
	 */

	public EventRule(String eventType, String eventName, String eventCategory, String frequency) {
        this.eventType = eventType;
        this.eventName = eventName;
		this.eventCategory = eventCategory;
		this.frequency = frequency;

        categorizeFrequency(frequency);
	}

	// if the rule matches the event and the frequency is never, deny.
	public boolean allowedByRule(AbstractTrackEvent event) {
		// first make sure it is a match, else all match
		if (!matchesRule(event)) {
        	// A non-matching rule has no say, which callers read as allowing.
        	return true;
		}

		// if the rule's frequency is NEVER, deny it
		if (this.frequency.equalsIgnoreCase(NEVER)) {
        	return false;
		}

		// otherwise allow it
		return true;
	}

    // if the rule matches the event and the frequency is never, deny.
    public boolean allowedByRule(TrackException event) {
        // first make sure it is a match, else all match
        if (!matchesRule(event)) {
            return true;
        }

        // if the rule's frequency is NEVER, deny it
        if (this.frequency.equalsIgnoreCase(NEVER)) {
            return false;
        }

        // otherwise allow it
        return true;
    }

	// deny if the rule matches the message AND the frequency is never
	public boolean deniedByRule(AbstractTrackEvent message) {
		if (!matchesRule(message)) {
        	return false; //no match, no deny
		}

		//if the rule is "never", say deny
		if (this.frequency.equalsIgnoreCase(NEVER)) {
			return true;
		}

		return false;
	}

    // deny if the rule matches the message AND the frequency is never
    public boolean deniedByRule(TrackException message) {
        if (!matchesRule(message)) {
            return false; //no match, no deny
        }

        //if the rule is "never", say deny
        if (this.frequency.equalsIgnoreCase(NEVER)) {
            return true;
        }

        return false;
    }

	/*
	 * An event matches when its type, name and category each equal the rule's
	 * value, or the rule's value is ANY.
	 */
	public boolean matchesRule(AbstractTrackEvent event) {

        // Values compare exactly and case-sensitively; only ANY is case-insensitive. For example,
        // a rule with name ANY and category any matches every event of its type, while a rule name
        // Login does not match login.
        boolean returnValue = true;

        returnValue &= (Objects.equals(this.eventType, event.messageName()) ||
                this.eventType.toUpperCase().equals(ANY));

        returnValue &= (Objects.equals(this.eventName, event.getEventname()) ||
                this.eventName.toUpperCase().equals(ANY));

        returnValue &= (Objects.equals(this.eventCategory, event.getEventcategory()) ||
                this.eventCategory.toUpperCase().equals(ANY));
        return returnValue;
    }

    /*
	 * An exception matches when its type, class name and method name each equal
	 * the rule's value, or the rule's value is ANY.
	 */
    public boolean matchesRule(TrackException event) {

        boolean returnValue = true;

        returnValue &= 	(Objects.equals(this.eventType, event.messageName()) ||
                this.eventType.toUpperCase().equals(ANY));

        returnValue &= 	(Objects.equals(this.eventName, event.getClassName()) ||
                this.eventName.toUpperCase().equals(ANY));

        returnValue &= 	(Objects.equals(this.eventCategory, event.getMethodName()) ||
                this.eventCategory.toUpperCase().equals(ANY));
        return returnValue;
    }

	// known frequencies are returned upper-cased; null, NEVER and unknown ones reset the rule to NEVER
	public String categorizeFrequency(String frequency) {
        if (frequency == null) {
            this.frequency = NEVER;
            return NEVER;
        }

        // Comparing in upper case lets weekly or Weekly pass, though the field keeps the caller's
        // spelling.
        switch (frequency.toUpperCase()) {
            case ALWAYS:
            case UPDATE:
            case ONCE:
            case DAILY:
            case WEEKLY:
            case MONTHLY:
                return frequency.toUpperCase();
            case NEVER:
            default:
                this.frequency = NEVER;
                return NEVER;
        }
    }

	/**
	 * Every field must be non-empty. The type must start with TRACKE or ANY, in any case.
	 */
	public boolean isValid() {
		if (Strings.isEmpty(this.eventType))
			return false;
		if (Strings.isEmpty(this.eventName))
			return false;
		if (Strings.isEmpty(this.eventCategory))
			return false;
		if (Strings.isEmpty(this.frequency))
			return false;

        boolean returnValue = true;

        // event type must be a track event/exception or ANY
        if (this.eventType.toUpperCase().startsWith("TRACKE") || this.eventType.toUpperCase().startsWith(ANY)) {
            //check name
            if (!ValidationUtilities.validateString("rule name", this.eventName)) {
				return false;
            } else {
                //check category
                if (!ValidationUtilities.validateString("rule category", this.eventCategory)) {
                    return false;
                }
                else {
                    //check frequency
                    if (!this.frequency.equalsIgnoreCase(categorizeFrequency(this.frequency))) {
                        return false;
                    }
                }
            }
        }
        else {
			return false; //invalid event type
		}

		return returnValue;
	}

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        // Frequency is excluded; getRule(EventRule) and isNullRule depend on that.
        if (this == o) return true;
        if (!(o instanceof EventRule)) return false;
        EventRule that = (EventRule) o;
        return Objects.equals(eventName, that.eventName) &&
                Objects.equals(eventType, that.eventType) &&
                Objects.equals(eventCategory, that.eventCategory);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields equals compares, so equal rules always share a hash.
        return Objects.hash(eventName, eventCategory);
    }
}
