package com.dalveza.runtimeintelligence.CallHome;

import com.mitera.rui.sdk.RUIExceptionEvent;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles exceptions sent to Mitera Correlate and Control portal
 */
public class CallHomeExceptionEvents {
    private static final Logger logger = LoggerFactory.getLogger(CallHomeExceptionEvents.class);

    private final CallHomeConnection callHomeConnection;
    private final RUISDK ruisdk;

    public CallHomeExceptionEvents(CallHomeConnection callHomeConnection) {
        this.callHomeConnection = callHomeConnection;
        this.ruisdk = callHomeConnection.getRuiSDK();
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
        RUIExceptionEvent event = new RUIExceptionEvent(className, methodName, exception.getMessage());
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

}
