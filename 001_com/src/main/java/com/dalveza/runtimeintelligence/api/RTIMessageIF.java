package com.dalveza.runtimeintelligence.api;

public interface RTIMessageIF
{
    String TRACKEVENT = "TrackEvent";
    String TRACKEVENTLIST = "TrackEventList";
    String TRACKEVENTLISTEXPANDED = "TrackEventListExpanded";
    String TRACKEVENTNUMERIC = "TrackEventNumeric";
    String TRACKEVENTTEXT = "TrackEventText";
    String TRACKEVENTTEXTEXPANDED = "TrackEventTextExpanded";

    String messageName();
}
