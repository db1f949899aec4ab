package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.api.TrackException;
import com.mitera.rui.sdk.RUIExceptionEvent;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHomeExceptionEvents {
	private static final Logger logger = LoggerFactory.getLogger( CallHomeExceptionEvents.class );
	private final CallHomeConnection callHomeConnection;
	private final RUISDK ruisdk;

	public CallHomeExceptionEvents(final CallHomeConnection callHomeConnection) {
		this.callHomeConnection = callHomeConnection;
		this.ruisdk = callHomeConnection.getRuiSDK();
	}

		/*
			Sends the exception's class name, method name and message to the back-end server
			as an RUIExceptionEvent. Returns RUIResult.SDK_NOT_STARTED if transmission is not enabled.
		*/
	public RUIResult trackException(final TrackException event) {
		logger.info("    {}",event.toString() );
		final RUIExceptionEvent ruiExceptionEvent = new RUIExceptionEvent(
				event.getClassName(),
				event.getMethodName(),
				event.getExceptionMessage() );

		if ( callHomeConnection.isTransmitEnable() ) {
			return ruisdk.trackException(ruiExceptionEvent);
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
	}

	// Methods for use by junit test environment:

	public static CallHomeExceptionEvents getTestInstance( final CallHomeConnection callHomeConnection ) {
		return new CallHomeExceptionEvents( callHomeConnection )
		{
		@Override
		public RUIResult trackException( final TrackException event ) {
			if ( callHomeConnection.isTransmitEnable() ) {
				return RUIResult.OK;		//stub
			} else {
				return RUIResult.SDK_NOT_STARTED;
			}
		}
		};
	}
}
