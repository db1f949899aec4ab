/*
 * Sends queued outbound messages to a remote tracking SDK and is run as a Dropwizard Managed
 * object. start() starts the SDK and, only once, a polling thread that takes one message per pass
 * from the OutboundMessageManager and hands it to transmit(). transmit() checks the connection,
 * reconnecting when it is neither online nor opted out, applies the event filter to track events
 * and exceptions, and then dispatches by message name to the track or exception helper. All
 * helpers share one CallHomeConnection, so reconnect rebuilds them together around the new one,
 * and optout sets the configuration flag before reconnecting. getTestInstance returns a variant
 * whose reconnects use a test SDK and never restart anything.
 */
package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.api.AbstractTrackEvent;
import com.dalveza.runtimeintelligence.api.EventFilter;
import com.dalveza.runtimeintelligence.api.EventRule;
import com.dalveza.runtimeintelligence.api.RTIMessageIF;
import com.dalveza.runtimeintelligence.api.TrackEvent;
import com.dalveza.runtimeintelligence.api.TrackEventList;
import com.dalveza.runtimeintelligence.api.TrackEventListExpanded;
import com.dalveza.runtimeintelligence.api.TrackEventNumeric;
import com.dalveza.runtimeintelligence.api.TrackEventText;
import com.dalveza.runtimeintelligence.api.TrackEventTextExpanded;
import com.dalveza.runtimeintelligence.api.TrackException;
import com.dalveza.runtimeintelligence.db.InboundMessageManager;
import com.dalveza.runtimeintelligence.db.OutboundMessageManager;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import io.dropwizard.lifecycle.Managed;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHomeTask implements Managed {
    private final Logger logger = LoggerFactory.getLogger(CallHomeTask.class);
    /**
     * Read by the polling thread and written by start() and stop(). While true, it also stops
     * start() from spawning a second thread during a reconnect.
     */
    private volatile boolean continueLooping = false;

    private final InboundMessageManager inboundMessageManager;
    // source of the outbound messages that are transmitted to the server
    private final OutboundMessageManager outboundMessageManager = OutboundMessageManager.getInstance();
    private final RTIJavaAppConfiguration configuration;

    private CallHomeConnection callHomeConnection;
    private CallHomeTrackEvents callHomeTrackEvents;
    private CallHomeLicenseEvents callHomeLicenseEvents;
    private CallHomeExceptionEvents callHomeExceptionEvents;
    private EventFilter eventFilter;

    /**
     * Remembers whether the last transmit failed, so the loop logs only the change between offline
     * and online, not every failed message. It is reset by reconnect() and stop().
     */
    private boolean rtiServerOffline;

    public CallHomeConnection getCallHomeConnection() {
        return callHomeConnection;
    }

    public OutboundMessageManager getOutboundMessageManager() {
        return outboundMessageManager;
    }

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
     * Delegates to the current filter, so a rule added here applies from the next transmit call
     * on.
     */
    public void addRule(EventRule eventRule) {
        eventFilter.add(eventRule);
    }

    public void addRule(AbstractTrackEvent trackEvent, String frequency) {
        eventFilter.add(trackEvent, frequency);
    }

    /**
     * Any null collaborator is replaced by a default. The default helpers are built on
     * this.callHomeConnection, which may itself be the default, so the connection must be assigned
     * before them.
     */
    public CallHomeTask(RTIJavaAppConfiguration configuration,
                        CallHomeConnection callHomeConnection,
                        CallHomeTrackEvents callHomeTrackEvents,
                        CallHomeLicenseEvents callHomeLicenseEvents,
                        CallHomeExceptionEvents callHomeExceptionEvents,
                        EventFilter eventFilter) {
        this.inboundMessageManager = InboundMessageManager.getInstance();
        this.configuration = configuration;

        this.rtiServerOffline = false;
        this.callHomeConnection = (callHomeConnection == null) ? new CallHomeConnection(configuration) : callHomeConnection;
        this.callHomeTrackEvents = (callHomeTrackEvents == null) ? new CallHomeTrackEvents(this.callHomeConnection) : callHomeTrackEvents;
        this.callHomeLicenseEvents = (callHomeLicenseEvents == null) ? new CallHomeLicenseEvents(this.callHomeConnection) : callHomeLicenseEvents;
        this.callHomeExceptionEvents = (callHomeExceptionEvents == null) ? new CallHomeExceptionEvents(this.callHomeConnection) : callHomeExceptionEvents;
        // An injected filter is kept as given; only null gets a new, empty EventFilter.
        this.eventFilter = (eventFilter == null) ? new EventFilter() : eventFilter;
    }

    public CallHomeTask(RTIJavaAppConfiguration configuration) {
        this(configuration, null, null, null, null, null);
    }

    /**
     * Swaps in the given connection and rebuilds all three helpers, so none keeps the old one. The
     * event filter is kept. start() then starts the SDK again, but the loop flag stops it from
     * creating a second thread. The returned status is read after that start.
     */
    public RemoteStatus reconnect(CallHomeConnection callHomeConnection) {
        logger.info("*** Restarting CallHome connection");
        //   Initialize the connections
        this.callHomeConnection = callHomeConnection;
        this.callHomeTrackEvents = new CallHomeTrackEvents(this.callHomeConnection);
        this.callHomeLicenseEvents = new CallHomeLicenseEvents(this.callHomeConnection);
        this.callHomeExceptionEvents = new CallHomeExceptionEvents(this.callHomeConnection);
        this.start();
        return this.callHomeConnection.connectionStatus();
    }

    public RemoteStatus reconnect() {
        // Clearing the flag means that if the server is still down, the next failed transmit is
        // logged again.
        this.rtiServerOffline = false;
        return reconnect(new CallHomeConnection(this.configuration));
    }

    /**
     * Returns without sending when the connection is not ONLINE (OPTOUT, or the result of the
     * reconnect), and returns BLOCKED when the filter rejects the message or its name is unknown.
     * Otherwise it returns ONLINE whatever RUIResult the helper gives, which is only logged. For
     * example, an allowed TrackEventNumeric on an ONLINE connection goes to trackEventNumeric and
     * yields ONLINE even if that call reports an error.
     */
    public RemoteStatus transmit(RTIMessageIF message) {
        RemoteStatus status = checkConnect();
        if (status != RemoteStatus.ONLINE) {
            return status;
        }

        if (message instanceof AbstractTrackEvent) {
            AbstractTrackEvent msg = (AbstractTrackEvent) message;
            // The message passes only when isDenied is false and isAllowed is true; failing either
            // test blocks it.
            if (eventFilter.isDenied(msg) || !eventFilter.isAllowed(msg)) {
                logger.error("Message {} is blocked by the event filter.", msg.toString());
                return RemoteStatus.BLOCKED;
            }
        }
        else if (message instanceof TrackException) {
            TrackException msg = (TrackException) message;
            if (eventFilter.isDenied(msg) || !eventFilter.isAllowed(msg)) {
                logger.error("Message {} is blocked by the event filter.", msg.toString());
                return RemoteStatus.BLOCKED;
            }
        }
        // Dispatch goes by messageName, not by class, so each cast depends on the name matching
        // the concrete type. A mismatch throws ClassCastException out of transmit.
        switch (message.messageName()) {
        case RTIMessageIF.TRACKEVENTTEXTEXPANDED:
            RUIResult ruiResult = this.callHomeTrackEvents.trackEventTextExpanded( (TrackEventTextExpanded) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        case RTIMessageIF.TRACKEVENTLISTEXPANDED:
            ruiResult = this.callHomeTrackEvents.trackEventListExpanded( (TrackEventListExpanded) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        case RTIMessageIF.TRACKEVENTNUMERIC:
            ruiResult = this.callHomeTrackEvents.trackEventNumeric( (TrackEventNumeric) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        case RTIMessageIF.TRACKEVENTTEXT:
            ruiResult = this.callHomeTrackEvents.trackEventText( (TrackEventText) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        case RTIMessageIF.TRACKEVENTLIST:
            ruiResult = this.callHomeTrackEvents.trackEventList( (TrackEventList) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        case RTIMessageIF.TRACKEVENT:
            ruiResult = this.callHomeTrackEvents.trackEvent( (TrackEvent) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        case RTIMessageIF.TRACKEXCEPTION:
            ruiResult = this.callHomeExceptionEvents.trackException( (TrackException) message );
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.ONLINE;
        // An unknown name is never sent. It counts as BLOCKED, so the polling loop treats it like
        // a server failure and may log the server as offline.
        default:
            logger.error("Unhandled message type");
            ruiResult = RUIResult.INVALID_MESSAGE_TYPE;
            logger.debug("Result of event {} is {}", message.messageName(), CallHomeStatus.RuiResult(ruiResult) );
            return RemoteStatus.BLOCKED;
        }
    }

    /**
     * When ONLINE, it stops the SDK before setting the flag and then builds a fresh connection
     * from the updated configuration. Any status other than OPTOUT or ONLINE skips the stop. The
     * returned value is the connection's status read again after the reconnect, not what reconnect
     * returned.
     */
    public RemoteStatus optout() {
        // return the resulting connection status
        RemoteStatus status = this.callHomeConnection.connectionStatus();
        logger.debug("Call Home connection status is: {}", status.name());
        switch (status) {
            case OPTOUT:
                logger.info("Already opted out, no need for further action.");
                return status;
            case ONLINE:
                logger.debug("Will disconnect, opt out, then reconnect");
                status = this.disconnect();
                this.configuration.setOptout("true");
                logger.debug("Attempt to disconnect produced: {}", status.name());
                status = this.reconnect();
                logger.debug("Attempt to reconnect produced: {}", status.name());
                return this.callHomeConnection.connectionStatus();
            default:
                this.configuration.setOptout("true");
                status = this.reconnect();
                logger.debug("Attempt to reconnect produced: {}", status.name());
                return this.callHomeConnection.connectionStatus();
        }
    }

    /**
     * ONLINE and OPTOUT map straight through. Any other status triggers a full reconnect, which
     * also restarts the SDK, so each message processed while disconnected makes one reconnect
     * attempt.
     */
    private RemoteStatus checkConnect() {
        switch (this.callHomeConnection.connectionStatus()) {
            case OPTOUT:
                return RemoteStatus.OPTOUT;
            case ONLINE:
                return RemoteStatus.ONLINE;
            default:
                return this.reconnect();
        }
    }

    /**
     * Calls stopSDK only for ONLINE or OPTOUT and always returns OFFLINE, whatever stopSDK
     * reports. It does not stop the polling thread.
     */
    public RemoteStatus disconnect() {
        logger.info("\n    Disconnect");
        RemoteStatus status = this.callHomeConnection.connectionStatus();
        RUIResult result;

        switch (status) {
            case OPTOUT:
            case ONLINE:
                result = this.callHomeConnection.stopSDK();  //  Disconnects from RUI cloud
                logger.info("stopSDK returned {}", CallHomeStatus.RuiResult(result));
                break;
            default:
                break;
        }
        return RemoteStatus.OFFLINE;
    }

    public RemoteStatus connectionStatus() {
        return this.callHomeConnection.connectionStatus();
    }

    @Override
    public void start() {
        logger.info("*** Starting CallHomeTask ***");
        // The SDK is started on every call, including each one made by reconnect, even when the
        // loop thread already runs.
        this.callHomeConnection.startSDK();
        // start a thread to poll the messages list and write them to the server, unless one runs (a reconnect)
        if (continueLooping) {
            return;
        }
        continueLooping = true;
        // Each pass holds the manager's wait object while it consumes and transmits one message,
        // so a reconnect inside transmit also runs under that lock. With one message per pass and
        // a one-second sleep, five queued messages take about five seconds to send.
        new Thread("CallHomeMessages") {
            @Override
            public void run() {
                logger.debug("Starting CallHomeMessages loop; waiting for messages to transmit.");
                while (continueLooping) {
                    synchronized (outboundMessageManager.getWaitObject()) {
                        RTIMessageIF message = outboundMessageManager.consume();
                        if (message != null) {
                            logger.debug("{} message received.", message);
                            // write the message to the messageSender
                            RemoteStatus result = transmit(message);
                            // log only when the server goes offline or comes back online
                            if (result != RemoteStatus.ONLINE) {
                                // Logged only on the change from online to offline; later failures
                                // stay silent until a success clears the flag.
                                if (!rtiServerOffline) {
                                    rtiServerOffline = true;
                                    logger.error("UsageInfo server did not transmit; status = {}",
                                        result.name());
                                }
                            }
                            else {
                                if (rtiServerOffline) {
                                    rtiServerOffline= false;
                                    logger.error("UsageInfo server is back online.");
                                }
                            }
                        }
                    }

                    try {
                        // The sleep is outside the synchronized block, so the lock is free between
                        // passes. An interrupt is only logged, and the loop ends only when
                        // continueLooping turns false.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        logger.error("sleepus interruptus");
                    }
                }
            }
        }.start();
    }

    @Override
    public void stop() {
        logger.debug("CallHome Stop");
        logger.info("Stopping CallHome service");
        continueLooping = false;
        if (this.callHomeConnection.isTransmitEnable()) {
            try {
                this.callHomeConnection.stopSDK();
                this.rtiServerOffline = false;
            } catch (Exception e) {
                logger.error("Failed to stop CallHome service.");
            }
        }
    }

    /**
     * Reads rules into the existing filter object, so the task keeps using that same instance
     * afterwards.
     */
    public void loadEventFilter(String eventfilterFilename) {
        this.eventFilter.read(eventfilterFilename);
    }

    /**
     * Builds the task on a test-mode SDK and an initialised license list. The subclass overrides
     * both reconnect methods: they rebuild a test connection, call testInit and recreate the
     * helpers, but never call start(), so no SDK start or polling thread comes from a reconnect.
     */
    public static CallHomeTask getTestInstance() {
        //
        //   Set up a test environment for CallHomeTask
        //
        RUIResult ruiResult = RUIResult.OK;

        ArrayList<RUIKeyData> list = new ArrayList<>();     //  For license info

        RTIJavaAppConfiguration configuration = RTIJavaAppConfiguration.getTestInstance(false);
        RUISDK ruisdk = CallHomeConnection.getTestSDK();  //  Test Mode SDK
        CallHomeConnection.licenseList(list);           //  Initialize list
        CallHomeConnection callHomeConnection = CallHomeConnection.getTestInstance(configuration, ruisdk);
        CallHomeTrackEvents callHomeTrackEvents = CallHomeTrackEvents.getTestInstance(callHomeConnection);
        CallHomeLicenseEvents callHomeLicenseEvents = CallHomeLicenseEvents.getTestInstance(callHomeConnection, ruiResult, list);
        CallHomeExceptionEvents callHomeExceptionEvents = new CallHomeExceptionEvents(callHomeConnection);
        EventFilter eventFilter = new EventFilter();
        return new CallHomeTask(configuration, callHomeConnection, callHomeTrackEvents, callHomeLicenseEvents, callHomeExceptionEvents, eventFilter) {
            private CallHomeConnection connection = callHomeConnection;

            @Override
            public RemoteStatus reconnect(CallHomeConnection callHomeConnection) {
                this.setCallHomeConnection(CallHomeConnection.getTestInstance(configuration, ruisdk));
                this.getCallHomeConnection().testInit();
                this.setCallHomeTrackEvents(new CallHomeTrackEvents(this.getCallHomeConnection()));
                this.setCallHomeLicenseEvents(new CallHomeLicenseEvents(this.getCallHomeConnection()));
                this.setCallHomeExceptionEvents(new CallHomeExceptionEvents(this.getCallHomeConnection()));
                return this.getCallHomeConnection().connectionStatus();
            }

            @Override
            public RemoteStatus reconnect() {
                // Unlike the base no-arg version, this does not clear the offline flag.
                return this.reconnect(this.getCallHomeConnection());
            }
        };
    }
}
