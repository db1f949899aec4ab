package com.mitera.rui.sdk.tracking.event;

import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.tracking.TrackingUtil;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * An event that tracks exception that occurred when running client program.
 * These are usually grouped as validation exceptions, custom programmer
 * exceptions that stop a process or system errors (exceptions that are
 * unanticipated)
 */
public class EventException extends EventInfo {

    /**
     * Name of the Java class where this exception occurred
     */
    public final String className;

    /**
     * Name of the Java method where this exception occurred
     *
     */
    public final String methodName;

    /**
     * Message of the exception if any
     */
    public final String exceptionMessage;

    /**
     * The stack trace for this exception if any
     */
    public final String stackTrace;

    /**
     * Class and method names are written as given. Only the message and stack trace go through
     * validateAndTrim.
     */
    public EventException(final String className, final String methodName, final String exceptionMessage, final String stackTrace, final String containingSessionID) {
        super(containingSessionID, LINE_TYPE_CODE_EVENT_EXCEPTION);
        this.className = className;
        this.methodName = methodName;
        this.exceptionMessage = exceptionMessage;
        this.stackTrace = stackTrace;
    }

    /**
     * @see EventInfo#formatLogEntry(ConfigFile)
     */
    @Override
    public String formatLogEntry(final ConfigFile configFile) {
        // These are wrapped in MutableObject so validateAndTrim can hand back trimmed values
        // through the same holders.
        final MutableObject<String> exceptionMessageMutable  = new MutableObject<String>(exceptionMessage);
        final MutableObject<String> stackTraceMutable = new MutableObject<String>(stackTrace);

        // An entry that fails validation returns empty, the same as EventBasic.
        if (!TrackingUtil.validateAndTrim(configFile, exceptionMessageMutable, stackTraceMutable)) {
            return "";
        }

        final StringBuilder rc = new StringBuilder(1024);

        // The message and stack trace use quoteNewlineAnd, because a stack trace spans several
        // lines. MutableObject.toString gives the text "null" when it holds null.
        rc.append(super.formatLogEntry(configFile))
                .append(TOKEN_SEP).append(StringUtil.quote(className, EventInfo.TOKEN_SEP))
                .append(TOKEN_SEP).append(StringUtil.quote(methodName, EventInfo.TOKEN_SEP))
                .append(TOKEN_SEP).append(StringUtil.quoteNewlineAnd(exceptionMessageMutable.toString(), EventInfo.TOKEN_SEP))
                .append(TOKEN_SEP).append(StringUtil.quoteNewlineAnd(stackTraceMutable.toString(), EventInfo.TOKEN_SEP));

        return rc.toString();
    }
}
