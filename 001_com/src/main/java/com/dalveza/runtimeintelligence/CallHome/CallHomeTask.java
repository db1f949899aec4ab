package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.api.AbstractTrackEvent;
import com.dalveza.runtimeintelligence.api.EventFilter;
import com.dalveza.runtimeintelligence.api.MessageRule;
import com.dalveza.runtimeintelligence.api.TrackEvent;
import com.dalveza.runtimeintelligence.api.TrackEventList;
import com.dalveza.runtimeintelligence.api.TrackEventListExpanded;
import com.dalveza.runtimeintelligence.api.TrackEventNumeric;
import com.dalveza.runtimeintelligence.api.TrackEventText;
import com.dalveza.runtimeintelligence.api.TrackEventTextExpanded;
import com.dalveza.runtimeintelligence.db.InboundMessageManager;
import com.dalveza.runtimeintelligence.db.OutboundMessageManager;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import io.dropwizard.lifecycle.Managed;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>CallHomeTasks provides the context for this application's
 * interaction with Mitera Call Home</p>
 */
public class CallHomeTask implements Managed {
    private final Logger logger = LoggerFactory.getLogger(CallHomeTask.class);
    private boolean continueLooping = false;
    private final InboundMessageManager inboundMessageManager;
    private final OutboundMessageManager outboundMessageManager = OutboundMessageManager.getInstance();
    private final RTIJavaAppConfiguration configuration;
    private CallHomeConnection callHomeConnection;
    private CallHomeTrackEvents callHomeTrackEvents;
    private CallHomeLicenseEvents callHomeLicenseEvents;
    private CallHomeExceptionEvents callHomeExceptionEvents;
    private EventFilter eventFilter;

    // Setters and getters

    public CallHomeConnection getCallHomeConnection() {
        return callHomeConnection;
    }

    public OutboundMessageManager getOutboundMessageManager() { return outboundMessageManager; }

    public RTIJavaAppConfiguration getConfiguration() {
        return configuration;
    }

    public CallHomeTrackEvents getCallHomeTrackEvents() {
        return callHomeTrackEvents;
    }

    public CallHomeLicenseEvents getCallHomeLicenseEvents() {
        return callHomeLicenseEvents;
    }

    public CallHomeExceptionEvents getCallHomeExceptionEvents() {
        return callHomeExceptionEvents;
    }

    public EventFilter getEventFilter() {
        return eventFilter;
    }

    void setCallHomeConnection(CallHomeConnection callHomeConnection) {
        this.callHomeConnection = callHomeConnection;
    }

    void setCallHomeTrackEvents(CallHomeTrackEvents callHomeTrackEvents) {
        this.callHomeTrackEvents = callHomeTrackEvents;
    }

    void setCallHomeLicenseEvents(CallHomeLicenseEvents callHomeLicenseEvents) {
        this.callHomeLicenseEvents = callHomeLicenseEvents;
    }

    void setCallHomeExceptionEvents(CallHomeExceptionEvents callHomeExceptionEvents) {
        this.callHomeExceptionEvents = callHomeExceptionEvents;
    }

    public void setEventFilter(EventFilter eventFilter) {
        this.eventFilter = eventFilter;
    }

    /**
     * Add a rule to the event filter.
     *
     * @param messageRule the rule to add
     */
    public void addRule( MessageRule messageRule ) { eventFilter.add( messageRule ); }

    /**
     * Prepare a new rule and add it to the filter list.
     *
     * @param trackEvent rule uses this TrackEvent as a comparator
     * @param frequency passed to the event filter along with the TrackEvent
     */
    public void addRule( AbstractTrackEvent trackEvent, String frequency ) {
        eventFilter.add( trackEvent, frequency );
    }

    /**
     * A CallHomeTask unifies the {@link CallHomeConnection} and {@link CallHomeTrackEvents}
     * implementations for this application.
     *
     * @param configuration The configuration for this application.
     * @param callHomeConnection A connection to the Call Home backend. If null, then a default
     *                           connection will be created using the configuration parameter.
     * @param callHomeTrackEvents An interface to the mechanism for receiving Call Home events.
     *                            If null, then a default receiver will be created using the
     *                            callHomeConnection.
     */
    public CallHomeTask( RTIJavaAppConfiguration configuration,
                         CallHomeConnection callHomeConnection,
                         CallHomeTrackEvents callHomeTrackEvents,
                         CallHomeLicenseEvents callHomeLicenseEvents,
                         CallHomeExceptionEvents callHomeExceptionEvents,
                         EventFilter eventFilter ) {
        super();
        this.inboundMessageManager = InboundMessageManager.getInstance();
        this.configuration = configuration;
        this.callHomeConnection = callHomeConnection == null
            ? new CallHomeConnection(configuration)
            : callHomeConnection;
        this.callHomeTrackEvents = callHomeTrackEvents == null
            ? new CallHomeTrackEvents(this.callHomeConnection)
            : callHomeTrackEvents;
        this.callHomeLicenseEvents = callHomeLicenseEvents == null
                ? new CallHomeLicenseEvents(this.callHomeConnection)
                : callHomeLicenseEvents;
        this.callHomeExceptionEvents = callHomeExceptionEvents == null
                ? new CallHomeExceptionEvents(this.callHomeConnection)
                : callHomeExceptionEvents;
        this.eventFilter = eventFilter == null
                ? new EventFilter()
                : eventFilter;
    }

    public CallHomeTask( RTIJavaAppConfiguration configuration ) { this( configuration, null, null, null, null, null ); }

    /**
     * Use the given CallHomeConnection, create new event handlers for it, start this task
     * again and report on the resulting connection status.
     *
     * @param callHomeConnection A newly constructed connection.
     * @return The connection status.
     */
    public RemoteStatus reconnect( CallHomeConnection callHomeConnection ) {
        logger.info( "*** Restarting CallHome connection" );
        this.callHomeConnection = callHomeConnection;
        callHomeTrackEvents = new CallHomeTrackEvents(this.callHomeConnection);
        callHomeLicenseEvents = new CallHomeLicenseEvents(this.callHomeConnection);
        callHomeExceptionEvents = new CallHomeExceptionEvents(this.callHomeConnection);
        this.start();
        return this.callHomeConnection.connectionStatus();
    }

    /**
     * Do the reconnect() with a new CallHomeConnection built from the configuration.
     *
     * @return The connection status.
     */
    public RemoteStatus reconnect() {
        return reconnect( new CallHomeConnection(configuration) );
    }

    /**
     * Verify it's okay to send track events (non-opt out, etc.) then dispatch the TrackEvent
     * messages to the backend service via CallHomeConnection.
     *
     * Called by the message loop created in {@link #start()} and available for use by other classes in the application.
     *
     * @param message A TrackEvent for transmission to Call Home.
     * @return The result of the attempt to transmit the TrackEvent.
     */
    public RemoteStatus transmit( AbstractTrackEvent message ) {
        RemoteStatus status = checkConnect();
        if ( status != RemoteStatus.ONLINE ) return status;
        if ( eventFilter.isDenied( message ) || ! eventFilter.isAllowed( message ) ) {
            logger.error( "Message {} is blacklisted.", message.toString() );
            return RemoteStatus.BLOCKED;
        }
        RUIResult ruiResult;
        switch ( message.messageName() ) {
            case "TrackEventTextExpanded":
                ruiResult = callHomeTrackEvents.trackEventTextExpanded((TrackEventTextExpanded) message);
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                break;
            case "TrackEventListExpanded":
                ruiResult = callHomeTrackEvents.trackEventListExpanded((TrackEventListExpanded) message);
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                break;
            case "TrackEventNumeric":
                ruiResult = callHomeTrackEvents.trackEventNumeric((TrackEventNumeric) message);
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                break;
            case "TrackEventText":
                ruiResult = callHomeTrackEvents.trackEventText((TrackEventText) message);
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                break;
            case "TrackEventList":
                ruiResult = callHomeTrackEvents.trackEventList((TrackEventList) message);
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                break;
            case "TrackEvent":
                ruiResult = callHomeTrackEvents.trackEvent((TrackEvent) message);
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                break;
            default:
                logger.error("Unhandled message type");
                ruiResult = RUIResult.INVALID_MESSAGE_TYPE;
                logger.info("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult));
                return RemoteStatus.BLOCKED;
        }
        return RemoteStatus.ONLINE;
    }

    /**
     * Sets the Opt-Out flag in the configuration and reconnects, disconnecting first
     * when currently online. Nothing is done when already opted out.
     *
     * @return The SDK status related to the opt out request.
     */
    public RemoteStatus optout() {
        RemoteStatus status = callHomeConnection.connectionStatus();
        logger.info("Call Home connection status is: {}", status.name() );
        switch ( status ) {
            case OPTOUT:
                logger.info("Already opted out, no need for further action.");
                return status;
            case ONLINE:
                logger.info("Will disconnect, opt out, then reconnect");
                status = disconnect();
                configuration.setOptout("true");
                logger.info("Attempt to disconnect produced: {}", status.name() );
                status = reconnect();
                logger.info("Attempt to reconnect produced: {}", status.name() );
                return callHomeConnection.connectionStatus();
            default:
                configuration.setOptout("true");
                status = reconnect();
                logger.info("Attempt to reconnect produced: {}", status.name() );
                return callHomeConnection.connectionStatus();
        }
    }

    // Reconnects unless the connection is online or opted out.
    private RemoteStatus checkConnect() {
        switch ( callHomeConnection.connectionStatus() ) {
            case OPTOUT: return RemoteStatus.OPTOUT;
            case ONLINE: return RemoteStatus.ONLINE;
            default: return reconnect();
        }
    }

    /**
    *  Stops the SDK when the connection is online or opted out and reports OFFLINE.
    *  Call this only when all outgoing transmission is complete.
    */
    public RemoteStatus disconnect() {
        logger.info("\n    Disconnect");
        switch ( callHomeConnection.connectionStatus() ) {
            case OPTOUT:
            case ONLINE:
                RUIResult result = callHomeConnection.stopSDK();
                logger.info("stopSDK returned {}", CallHomeStatus.RuiResult(result));
                break;
            default:
                break;
        }
        return RemoteStatus.OFFLINE;
    }

    /**
     * Return the present status of the Call Home connection.
     * @return the connection status
     */
    public RemoteStatus connectionStatus() { return callHomeConnection.connectionStatus(); }

    /**
     * CallHomeTask is meant to be started. When started, a loop is created. Messages are placed into
     * the CallHomeMessages queue by other components of the application. This loop retrieves
     * the messages from the queue and submits them to Call Home via the CallHomeConnection
     */
    @Override
    public void start() {
        logger.info("*** Starting CallHomeTask ***");
        callHomeConnection.startSDK();
        new Thread("CallHomeMessages") {
            @Override
            public void run() {
                logger.info("Starting CallHomeMessages loop; waiting for messages to transmit.");
                continueLooping = true;
                while ( continueLooping ) {
                    synchronized (outboundMessageManager.getWaitObject()) {
                        AbstractTrackEvent message = (AbstractTrackEvent) outboundMessageManager.consume();
                        if ( message != null ) {
                            logger.info( "{} message received.", message );
                            RemoteStatus result = transmit( message );
                            if ( result != RemoteStatus.ONLINE ) {
                                logger.error("Message was not successfully transmitted; status = {}", result.name() );
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        logger.error("sleepus interruptus");
                    }
                }
            }
        }.start();
    }

    /**
     * CallHomeTask will be stopped automatically by the dropwizard mechanism at an
     * appropriate time in its own lifecycle. For now, this method only stops the SDK
     * when transmission is enabled.
     */
    @Override
    public void stop() {
        logger.info("CallHome Stop");
        logger.info("Stopping CallHome service");
        if ( callHomeConnection.isTransmitEnable() ) {
            try {
                callHomeConnection.stopSDK();
            } catch (Exception e) {
                logger.error("Failed to stop CallHome service.");
            }
        }
    }

    public void loadEventFilter( String eventfilterFilename ) {
        eventFilter.read( eventfilterFilename );
    }

    /**
     * Provides a CallHomeTask configured to work properly with the test doubles.
     * @return a CallHomeTask with all test components in place for driving a test.
     */
    public static CallHomeTask getTestInstance() {
        RUIResult ruiResult = RUIResult.OK;
        ArrayList<RUIKeyData> list = new ArrayList<>();
        RTIJavaAppConfiguration configuration = RTIJavaAppConfiguration.getTestInstance(false);
        RUISDK ruisdk = CallHomeConnection.getTestSDK( list );
        CallHomeConnection callHomeConnection = CallHomeConnection.getTestInstance( configuration, ruisdk );
        CallHomeTrackEvents callHomeTrackEvents = CallHomeTrackEvents.getTestInstance( callHomeConnection );
        CallHomeLicenseEvents callHomeLicenseEvents = CallHomeLicenseEvents.getTestInstance( callHomeConnection, ruiResult, list );
        CallHomeExceptionEvents callHomeExceptionEvents = new CallHomeExceptionEvents( callHomeConnection );
        EventFilter eventFilter = new EventFilter();
        return new CallHomeTask( configuration, callHomeConnection, callHomeTrackEvents, callHomeLicenseEvents, callHomeExceptionEvents, eventFilter ) {
            private CallHomeConnection connection = callHomeConnection;
            @Override
            public RemoteStatus reconnect(CallHomeConnection callHomeConnection) {
                setCallHomeConnection( CallHomeConnection.getTestInstance( configuration, ruisdk ) );
                getCallHomeConnection().testInit();
                setCallHomeTrackEvents( new CallHomeTrackEvents( getCallHomeConnection() ) );
                setCallHomeLicenseEvents( new CallHomeLicenseEvents( getCallHomeConnection() ) );
                setCallHomeExceptionEvents( new CallHomeExceptionEvents( getCallHomeConnection() ) );
                return getCallHomeConnection().connectionStatus();
            }

            @Override
            public RemoteStatus reconnect() { return reconnect( getCallHomeConnection() ); }
        };
    }
}
