package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.api.EventFilter;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;
import com.mitera.rui.sdk.core.SDKImpl;

/**
 * Responsible for the {@link CallHomeTask}, the rule on construction is that no piece is null.
 * If a piece is not provided by this builder then sensible defaults will be provided.
 *
 *  Default construction of the {@link EventFilter} should remain in this builder
 */
public class CallHomeTaskBuilder {
    /**
     * Set by the constructor to a test instance, so it is only null at build time if
     * configuration(null) was passed.
     */
    private RTIJavaAppConfiguration configuration;
    private CallHomeConnection callHomeConnection;
    private RUISDK ruisdk;
    private RUIResult defaultRuiResult = RUIResult.OK;
    private CallHomeTask callHomeTask;
    private CallHomeTrackEvents callHomeTrackEvents;
    private CallHomeLicenseEvents callHomeLicenseEvents;
    private CallHomeExceptionEvents callHomeExceptionEvents;
    private EventFilter eventFilter;

    /**
     * Creates a new CallHomeTaskBuilder responsible for the {@link CallHomeTask},
     * the rule on construction is that no piece is null.
     */
    public CallHomeTaskBuilder() { this.configuration = RTIJavaAppConfiguration.getTestInstance(true); }

    /**
     *  Takes configuration for this builder
     */
    public CallHomeTaskBuilder configuration( RTIJavaAppConfiguration configuration ) {
        this.configuration = configuration;
        return this;
    }

    /**
     * Takes in a Faux RUISDK and a default RUIResult. Typically used for testing
     */
    public CallHomeTaskBuilder ruisdk( RUISDK fauxRUISDK, RUIResult defaultRuiResult ) {
        ruisdk = fauxRUISDK;
        this.defaultRuiResult = defaultRuiResult;
        return this;
    }

    /**
     * Takes a {@link CallHomeTask}
     */
    public CallHomeTaskBuilder callHomeTask( CallHomeTask callHomeTask ) {
        this.callHomeTask = callHomeTask;
        return this;
    }

    /**
     * Takes {@link CallHomeConnection}
     */
    public CallHomeTaskBuilder connection( CallHomeConnection callHomeConnection ) {
        this.callHomeConnection = callHomeConnection;
        return this;
    }

    /**
     * Takes {@link CallHomeTrackEvents}
     */
    public CallHomeTaskBuilder trackEvents( CallHomeTrackEvents callHomeTrackEvents ) {
        this.callHomeTrackEvents = callHomeTrackEvents;
        return this;
    }

    /**
     * Takes {@link CallHomeLicenseEvents}
     */
    public CallHomeTaskBuilder licenceEvents( CallHomeLicenseEvents callHomeLicenseEvents ) {
        this.callHomeLicenseEvents = callHomeLicenseEvents;
        return this;
    }

    /**
     * Takes {@link CallHomeExceptionEvents}
     */
    public CallHomeTaskBuilder exceptionEvents( CallHomeExceptionEvents callHomeExceptionEvents ) {
        this.callHomeExceptionEvents = callHomeExceptionEvents;
        return this;
    }

    /**
     * Takes {@link EventFilter}
     */
    public CallHomeTaskBuilder eventFilter( EventFilter eventFilter ) {
        this.eventFilter = eventFilter;
        return this;
    }

    /**
     * Creates a {@link CallHomeTask}, by first checking if any of the other components were not provided and defaulting
     * them accordingly.
     * @return a {@link CallHomeTask}
     */
    public CallHomeTask build() {
        // Defaults are filled in dependency order: SDK and configuration first, then the
        // connection that needs both, then the three event senders that need the connection, and
        // the task last.
        if( ruisdk == null ) {
            ruisdk = new SDKImpl(false);
        }
        if( configuration == null ) {
            configuration = new RTIJavaAppConfiguration();
        }
        if( callHomeConnection == null ) {
            // An SDK passed to ruisdk() reaches the task only through this defaulted connection; a
            // supplied connection keeps whatever SDK it was built with.
            callHomeConnection = new CallHomeConnection( configuration, ruisdk );
        }
        if( callHomeTrackEvents == null ) {
            callHomeTrackEvents = new CallHomeTrackEvents( callHomeConnection );
        }
        if( callHomeLicenseEvents == null ) {
            callHomeLicenseEvents = new CallHomeLicenseEvents( callHomeConnection );
        }
        if( callHomeExceptionEvents == null ) {
            callHomeExceptionEvents = new CallHomeExceptionEvents( callHomeConnection );
        }
        if( eventFilter == null ) {
            eventFilter = new EventFilter();
        }
        // A supplied task is returned as is, and the pieces defaulted above are not wired into it.
        // Defaults are stored back into the fields, so a second build() returns the same task
        // instance.
        if( callHomeTask == null ) {
            callHomeTask = new CallHomeTask( configuration, callHomeConnection, callHomeTrackEvents, callHomeLicenseEvents, callHomeExceptionEvents, eventFilter );
        }
        return callHomeTask;
    }
}
