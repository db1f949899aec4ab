/*
 * Declares the message-name constants and the messageName() method that each message type
 * implements. For example, TrackEventText returns TRACKEVENTTEXT.
 */
package com.dalveza.runtimeintelligence.api;

/*
* All messages must implement the interface below
*/


public interface RTIMessageIF
{
    String TRACKEVENT = "TrackEvent";
    String TRACKEVENTLIST = "TrackEventList";
    String TRACKEVENTTEXTEXPANDED = "TrackEventTextExpanded";
    String TRACKEVENTLISTEXPANDED = "TrackEventListExpanded";
    String TRACKEVENTTEXT = "TrackEventText";
    String TRACKEVENTNUMERIC = "TrackEventNumeric";
    String TRACKEXCEPTION = "TrackException";

    String messageName();
}
