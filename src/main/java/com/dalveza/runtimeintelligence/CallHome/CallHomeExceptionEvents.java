package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.api.TrackException;
import com.mitera.rui.sdk.RUIExceptionEvent;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds RUIExceptionEvent objects and sends them only while the connection reports transmission
 * enabled.
 */
public class CallHomeExceptionEvents {
	private static final Logger logger = LoggerFactory.getLogger( CallHomeExceptionEvents.class );
	private final CallHomeConnection callHomeConnection;
	private final RUISDK ruisdk;

	public CallHomeExceptionEvents(final CallHomeConnection callHomeConnection) {
		this.callHomeConnection = callHomeConnection;
		// The SDK is captured once. CallHomeTask builds a new instance on every reconnect, so each
		// instance stays tied to a single connection.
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
		// A null or empty stack trace leaves the event's stackTrace as the constructor set it.
		if ( event.getStackTrace() != null && !event.getStackTrace().isEmpty() ) {
			ruiExceptionEvent.stackTrace = event.getStackTrace();
		}

		// The event is built and logged even when transmission is disabled.
		if ( callHomeConnection.isTransmitEnable() ) {
			return ruisdk.trackException(ruiExceptionEvent);
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
	}

	/**
	 * Log an exception to the portal.
	 *
	 * @param className          -- name of the class from which the exception originated
	 * @param methodName         -- name of the method from which the exception originated
	 * @param exception          -- the exception to report
	 * @return result -- SDK REST API result code
	 */
	RUIResult exception(String className, String methodName, Exception exception) {
		// The full stack trace from ExceptionUtils is both logged and sent. exception must not be
		// null.
		RUIExceptionEvent event = new RUIExceptionEvent(className, methodName, exception.getMessage());
		event.stackTrace = ExceptionUtils.getStackTrace(exception);
		StringBuilder sb = new StringBuilder()
				.append(String.format("\n    trackException(%s)\n", event.exceptionMessage))
				.append(String.format("\n        exception includes %s, %s, %s\n", className, methodName, exception.getMessage()))
				.append(String.format("\n        stack trace:\n%s\n", event.stackTrace));
		logger.info(sb.toString());

		if (callHomeConnection.isTransmitEnable()) {
			return ruisdk.trackException(event);
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
	}

	// Methods for use by junit test environment:

	public static CallHomeExceptionEvents getTestInstance( final CallHomeConnection callHomeConnection ) {
		// Skips the SDK but keeps the transmit gate, so with a test connection this always returns
		// OK.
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
