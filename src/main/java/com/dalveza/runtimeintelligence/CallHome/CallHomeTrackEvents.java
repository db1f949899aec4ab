package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.api.TrackEvent;
import com.dalveza.runtimeintelligence.api.TrackEventList;
import com.dalveza.runtimeintelligence.api.TrackEventListExpanded;
import com.dalveza.runtimeintelligence.api.TrackEventNumeric;
import com.dalveza.runtimeintelligence.api.TrackEventText;
import com.dalveza.runtimeintelligence.api.TrackEventTextExpanded;
import com.mitera.rui.sdk.RUINameValuePair;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends track events to the SDK of a {@link CallHomeConnection} when transmission is enabled.
 */
public class CallHomeTrackEvents {
    private static final Logger logger = LoggerFactory.getLogger(CallHomeTrackEvents.class);
    private final CallHomeConnection callHomeConnection;
    /**
     * Fetched once from the connection at construction; every send uses this reference rather than
     * asking the connection again.
     */
    private final RUISDK ruisdk;

    public CallHomeTrackEvents(CallHomeConnection callHomeConnection) {
        logger.info("CallHomeMessages queue created.");
        this.callHomeConnection = callHomeConnection;
        this.ruisdk = callHomeConnection.getRuiSDK();
    }

    /**
     * Sends a TrackEvent with its category and name.
     * @param tE the event to send
     * @return the SDK result, or SDK_NOT_STARTED when transmission is disabled
     */
    public RUIResult trackEvent( TrackEvent tE ) {
        // Logging happens before the transmit check, so events are logged even when nothing is
        // sent. A null event throws NullPointerException here.
        logger.info("\n    {}", tE.toString() );
        if ( callHomeConnection.isTransmitEnable() ) {
            return ruisdk.trackEvent(tE.getEventcategory(), tE.getEventname());
        }
        return RUIResult.SDK_NOT_STARTED;
    }

    /**
     * Sends a TrackEventText with its category, name and text value.
     * @param tET the event to send
     * @return the SDK result, or SDK_NOT_STARTED when transmission is disabled
     */
    public RUIResult trackEventText( TrackEventText tET ) {
        logger.info("\n    {}", tET.toString() );
        if ( callHomeConnection.isTransmitEnable() ) {
            return ruisdk.trackEventText(tET.getEventcategory(), tET.getEventname(), tET.getCustomvalue());
        }
        return RUIResult.SDK_NOT_STARTED;
    }

    /**
     * Sends a TrackEventTextExpanded as a text event with its category, name and text value.
     * @param tET the event to send
     * @return the SDK result, or SDK_NOT_STARTED when transmission is disabled
     */
    public RUIResult trackEventTextExpanded(TrackEventTextExpanded tET) {
        logger.info("\n    {}", tET.toString() );
        if ( callHomeConnection.isTransmitEnable() ) {
            // The expanded text event goes to the SDK as an ordinary text event with the same
            // three fields.
            return ruisdk.trackEventText(tET.getEventcategory(), tET.getEventname(), tET.getCustomvalue());
        }
        return RUIResult.SDK_NOT_STARTED;
    }

    /**
     * Sends a TrackEventNumeric with its category, name and numeric value.
     * @param tEN the event to send
     * @return the SDK result, or SDK_NOT_STARTED when transmission is disabled
     */
    public RUIResult trackEventNumeric( TrackEventNumeric tEN ) {
        logger.info("\n    {}", tEN.toString() );
        if ( callHomeConnection.isTransmitEnable() ) {
            // The custom value is converted to double before sending; a null value throws
            // NullPointerException before the SDK is reached.
            return ruisdk.trackEventNumeric(tEN.getEventcategory(), tEN.getEventname(), tEN.getCustomvalue().doubleValue());
        }
        return RUIResult.SDK_NOT_STARTED;
    }

    /**
     * Prepare a list of custom key/value pairs to pass to trackEventCustom.
     * @param trackEventList the event to send
     * @return the SDK result, or SDK_NOT_STARTED when transmission is disabled
     */
    public RUIResult trackEventListExpanded( TrackEventListExpanded trackEventList ) {
        String eventCategory = trackEventList.getEventcategory();
        String eventName = trackEventList.getEventname();
        List<Map.Entry<String, String>> customValues = trackEventList.getCustomvalue();
        // Name is passed before category to match the parameter order of trackEventListCommon,
        // which is the reverse of the getter order above.
        return trackEventListCommon( eventName, eventCategory, customValues );
    }

    /**
     * Prepare a list of custom key/value pairs to pass to trackEventCustom.
     * @param trackEventList the event to send
     * @return the SDK result, or SDK_NOT_STARTED when transmission is disabled
     */
    public RUIResult trackEventList( TrackEventList trackEventList ) {
        String eventCategory = trackEventList.getEventcategory();
        String eventName = trackEventList.getEventname();
        List<Map.Entry<String, String>> customValues = trackEventList.getCustomvalue();
        return trackEventListCommon( eventName, eventCategory, customValues );
    }

    /**
     * Common processing of TrackEventListExpanded and TrackEventList: logs the event category,
     * name and all custom values at INFO level, then sends them via trackEventCustom.
     * An empty list is sent as a single "NoKeys"/"NoValues" pair.
     * @param eventName
     * @param eventCategory
     * @param customValues
     */
    private RUIResult trackEventListCommon( String eventName, String eventCategory, List<Map.Entry<String,String>> customValues ) {
        List<RUINameValuePair> ruiCustomValues = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append( String.format( "\n    trackEventCustom(%s, %s, <values>)\n", eventCategory, eventName ) );
        // An empty list is still sent, as the single placeholder pair below, so the SDK never
        // receives an empty custom list. A null list throws NullPointerException.
        if ( customValues.size() < 1 ) {
            ruiCustomValues.add(new RUINameValuePair("NoKeys", "NoValues"));
        } else {
            for (Map.Entry<String, String> customValue : customValues) {
                ruiCustomValues.add(new RUINameValuePair(customValue.getKey(), customValue.getValue()));
                sb.append(String.format("       %s : %s\n", customValue.getKey(), customValue.getValue()));
            }
        }
        // Keys and values are logged only when the list is non-empty; the placeholder pair is not
        // logged. Logging happens whether or not transmission is enabled.
        logger.info(sb.toString());
        if ( callHomeConnection.isTransmitEnable() ) {
            return ruisdk.trackEventCustom(eventCategory, eventName, ruiCustomValues);
        }
        return RUIResult.SDK_NOT_STARTED;
    }

    /**
     * Every public send method returns OK without logging or calling the SDK. The constructor
     * still runs, so the connection must be non-null and its getRuiSDK() is still called.
     */
    public static CallHomeTrackEvents getTestInstance( CallHomeConnection callHomeConnection ) {
        return new CallHomeTrackEvents(callHomeConnection) {
            @Override
            public RUIResult trackEventTextExpanded( TrackEventTextExpanded message ) {
                return RUIResult.OK;
            }
            @Override
            public RUIResult trackEventListExpanded(TrackEventListExpanded message) {
                return RUIResult.OK;
            }
            @Override
            public RUIResult trackEventNumeric(TrackEventNumeric message) {
                return RUIResult.OK;
            }
            @Override
            public RUIResult trackEventText(TrackEventText message) {
                return RUIResult.OK;
            }
            @Override
            public RUIResult trackEventList(TrackEventList message) {
                return RUIResult.OK;
            }
            @Override
            public RUIResult trackEvent(TrackEvent message) {
                return RUIResult.OK;
            }
        };
    }


}
