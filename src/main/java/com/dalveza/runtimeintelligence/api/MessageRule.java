/*
 * Describes a filter over tracking events by type, name and category, each of which is either a
 * literal or the wildcard ANY, together with a frequency string. matchesRule decides whether an
 * event falls under the rule. allowedByRule and deniedByRule turn a match into a verdict, and only
 * a NEVER frequency makes that verdict negative. The string constructor normalises the frequency
 * through categorizeFrequency, which replaces null or unknown values with NEVER. Equality ignores
 * frequency, which lets nullRule serve as a sentinel.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.google.gson.Gson;

import java.util.Objects;

import org.apache.logging.log4j.util.Strings;

public class MessageRule
{
    // Frequency
    public static final String NEVER = "NEVER";
    public static final String ALWAYS = "ALWAYS";
    public static final String UPDATE = "UPDATE";
    public static final String ONCE = "ONCE";
    public static final String DAILY = "DAILY";
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";

    // Rule filter
    public static final String ANY = "ANY";
    public static final String NULL = "NULL";

    private String eventType;
    private String eventName;
    private String eventCategory;
    private String frequency;

    /**
     * Takes type, name and category from the event and stores the frequency as given, without the
     * categorizeFrequency pass that the string constructor applies.
     */
    public MessageRule(AbstractTrackEvent trackEvent, String frequency)
    {
        this.eventType = trackEvent.messageName();
        this.eventName = trackEvent.getEventname();
        this.eventCategory = trackEvent.getEventcategory();
        this.frequency = frequency;
    }

    /**
     * Matches every event, since each filter field is ANY, and allows it with ALWAYS.
     */
    public static MessageRule defaultMessageRule()
    {
        return new MessageRule(ANY, ANY, ANY, ALWAYS);
    }

    /**
     * All three filters are NULL, and because NULL is not an accepted frequency, the constructor
     * stores NEVER for it.
     */
    public static MessageRule nullRule()
    {
        return new MessageRule(NULL, NULL, NULL, NULL);
    }

    /**
     * True for any rule whose type, name and category are all NULL, whatever its frequency,
     * because equals ignores frequency.
     */
    public static boolean isNullRule(MessageRule messageRule)
    {
        return (nullRule().equals(messageRule));
    }

    public String getFrequency()
    {
        return frequency;
    }

    public MessageRule(String eventType, String eventName, String eventCategory, String frequency)
    {
        this.eventType = eventType;
        this.eventName = eventName;
        this.eventCategory = eventCategory;

        this.frequency = frequency;
        // Stores NEVER in place of a null or unrecognised frequency; an accepted one keeps the
        // case it was passed in, so "daily" stays "daily".
        this.categorizeFrequency(this.frequency);
    }

    /**
     * True means message allowed by rule. False means message denied by rule.
     * @param event The event to be evaluated
     * @return false only if the event matches this rule and the frequency is NEVER
     */
    public boolean allowedByRule(AbstractTrackEvent event)
    {
        if (!this.matchesRule(event))
            return true;

        // Only a matching rule whose frequency is exactly NEVER denies; any other frequency, such
        // as DAILY, allows the event.
        if (this.frequency.equals(NEVER))
            return false;

        return true;
    }

    /**
     * Mirrors allowedByRule, but NEVER is compared ignoring case, so this is true only when the
     * event matches and the frequency is never in any case.
     */
    public boolean deniedByRule(AbstractTrackEvent message)
    {
        if (!this.matchesRule(message))
            return false;

        if (this.frequency.equalsIgnoreCase(NEVER))
            return true;

        return false;
    }

    public boolean matchesRule(AbstractTrackEvent event)
    {
        boolean returnValue = true;

        // Each field must equal the event's value or be ANY in any case; for example, rule (ANY,
        // "login", ANY) matches an event named "login" in any category. toUpperCase runs on a
        // field only when it differs from the event's value, so the fields must be non-null.
        returnValue &= Objects.equals(this.eventType, event.messageName()) || Objects.equals(this.eventType.toUpperCase(), ANY);
        returnValue &= Objects.equals(this.eventName, event.getEventname()) || Objects.equals(this.eventName.toUpperCase(), ANY);
        returnValue &= Objects.equals(this.eventCategory, event.getEventcategory()) || Objects.equals(this.eventCategory.toUpperCase(), ANY);

        return returnValue;
    }

    /**
     * Forces a frequency to be an accepted string
     *
     * @param frequency the proposed frequency to be accepted or have a default assigned
     * @return the upper-cased frequency if accepted, otherwise NEVER
     */
    public String categorizeFrequency(String frequency)
    {
        if (frequency == null)
        {
            this.frequency = NEVER;
            return this.frequency;
        }

        // Upper-cases the value before matching, so "weekly" is accepted and returned as "WEEKLY";
        // accepted values are returned but not written back to the field.
        switch (frequency.toUpperCase())
        {
            case ALWAYS:
            case UPDATE:
            case ONCE:
            case DAILY:
            case WEEKLY:
            case MONTHLY:
                return frequency.toUpperCase();

            // NEVER and every unrecognised value fall through to storing NEVER.
            case NEVER:
            default:
            {
                this.frequency = NEVER;
                return this.frequency;
            }
        }
    }

    public boolean isValid()
    {
        // Null or empty fields fail at once, which also keeps the later toUpperCase calls off
        // null.
        if (Strings.isEmpty(this.eventType) || Strings.isEmpty(this.eventName) || Strings.isEmpty(this.eventCategory) || Strings.isEmpty(this.frequency))
        {
            return false;
        }
        boolean returnValue = true;

        // The type must begin with TRACKEVENT or ANY, ignoring case.
        if (!(this.eventType.toUpperCase().startsWith("TRACKEVENT") || this.eventType.toUpperCase().startsWith(ANY)))
        {
            return false;
        }

        if (!ValidationUtilities.validateString("rule name", this.eventName))
        {
            return false;
        }

        if (!ValidationUtilities.validateString("rule category", this.eventCategory))
        {
            return false;
        }

        // The old frequency is read before categorizeFrequency runs, so "bogus" is compared to
        // NEVER and fails, and the call also leaves NEVER stored in the field. "Daily" passes
        // because the comparison ignores case.
        if (!this.frequency.equalsIgnoreCase(this.categorizeFrequency(this.frequency)))
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        // Serialises the fields to JSON with a new Gson instance on each call.
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof MessageRule)) return false;
        MessageRule that = (MessageRule) o;
        // Frequency is left out, so two rules with the same filters but different frequencies are
        // equal.
        return Objects.equals(eventName, that.eventName) &&
                Objects.equals(eventType, that.eventType) &&
                Objects.equals(eventCategory, that.eventCategory);
    }

    @Override
    public int hashCode()
    {
        // Hashes a subset of the fields that equals compares, so equal rules always get equal hash
        // codes.
        return Objects.hash(eventName, eventCategory);
    }
}
