/*
 * Models the simplest tracking event: a name and category held by AbstractTrackEvent. It supplies
 * the message name and the field list that subclasses feed into their JSON output. Equality and
 * hashing use only those two fields.
 */
package com.dalveza.runtimeintelligence.api;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TrackEvent extends AbstractTrackEvent implements RTIMessageIF
{
    public TrackEvent()
    {
    }

    public TrackEvent(String eventname, String eventcategory)
    {
        super(eventname, eventcategory);
    }

    /**
     *
     * @return a List&lt;Map.Entry&lt;String, String&gt;&gt;
     * in this simplest class just the two fields
     */
    @Override
    List<Map.Entry<String, String>> classMembers()
    {
        // The order is fixed as eventname then eventcategory, which is the order these fields
        // follow the customvalue entry in subclass toJSON output.
        List<Map.Entry<String, String>> returnValue = new ArrayList<>();
        returnValue.add(new AbstractMap.SimpleEntry<> ("eventname", this.getEventname()));
        returnValue.add(new AbstractMap.SimpleEntry<> ("eventcategory", this.getEventcategory()));
        return returnValue;
    }

    @Override
    public String messageName()
    {
        return RTIMessageIF.TRACKEVENT;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance with the same name and category compares equal
        // from this side.
        if (!(o instanceof TrackEvent)) return false;
        TrackEvent that = (TrackEvent) o;
        return Objects.equals(getEventname(), that.getEventname()) &&
                Objects.equals(getEventcategory(), that.getEventcategory());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getEventname(), getEventcategory());
    }
}
