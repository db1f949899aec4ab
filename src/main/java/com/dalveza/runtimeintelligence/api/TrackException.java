package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import io.dropwizard.validation.ValidationMethod;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * TrackException
 *
 * Purpose:
 *      Represents the data sent to the server for
 *      TrackException messages, to describe unhandled exceptions.
 *
 *  Constructors:
 *      TrackException(  String className,
 *                       String methodName,
 *                       String exceptionMessage,
 *                       String stackTrace)
 *
 *  Member functions of long, String, double, etc. type
 *      getClassName
 *      getMethodName
 *      getStackTrace
 *      getExceptionMessage
 *
 *  Notes:
 *      The object stores the information about
 *      unhandled exceptions in the calling process.
 *
 */


public class TrackException implements RTIMessageIF
{
    /**
     * Describes one unhandled exception. Only stackTrace is optional.
     */
    @JsonProperty
    public String getClassName() {
        return className;
    }
    /**
     * className, methodName and exceptionMessage must be non-null and non-empty.
     */
    @NotNull
    @Size(min = 1)
    private String className;

    @JsonProperty
    public String getMethodName() {
        return methodName;
    }
    @NotNull
    @Size(min = 1)
    private String methodName;

    // Optional: may be null or empty
    @JsonProperty
    public String getStackTrace() {
        return stackTrace;
    }
    private String stackTrace;

    @JsonProperty
    public String getExceptionMessage() { return exceptionMessage; }
    @NotNull
    @Size(min = 1)
    private String exceptionMessage;

    public TrackException()
    {
        // Necessary for JSON
    }

    /**
     * TrackException constructor that allows all values but stackTrace to be initialized
     * @param className
     * @param methodName
     * @param exceptionMessage
     */
    public TrackException( String className,
                           String methodName,
                           String exceptionMessage ) {
        // Uses an empty string rather than null. Gson omits null fields, so "" keeps the
        // stackTrace key in the JSON output.
        this(className, methodName, exceptionMessage, "");
    }

    /**
     * TrackException constructor that allows all values to be initialized
     * @param className
     * @param methodName
     * @param exceptionMessage
     * @param stackTrace
     */
    public TrackException( String className,
                           String methodName,
                           String exceptionMessage,
                           String stackTrace )
    {
        this.className = className;
        this.methodName = methodName;
        this.exceptionMessage = exceptionMessage;
        this.stackTrace = stackTrace;
    }

    /**
     * Unlike ServerLicense, these checks return false on failure instead of throwing.
     */
    @ValidationMethod(message="class name must begin with alpha/underscore/$ and contain only alpha/number/underscore/$, separated by '.'")
    @JsonIgnore
    public boolean isValidClassName()
    {
        // Checks a dotted name, for example "com.example.Foo", where each segment must be a Java
        // identifier.
        return ValidationUtilities.validateClassName(className);
    }

    @ValidationMethod(message="method name must begin with alpha/underscore/$ and contain only alpha/number/underscore/$")
    @JsonIgnore
    public boolean isValidMethodName()
    {
        // A single identifier only. A dotted name fails here.
        return ValidationUtilities.validateJavaIdentifier(methodName);
    }

    @ValidationMethod(message="Exception message cannot be null or empty string")
    @JsonIgnore
    public boolean isValidExceptionMessage()
    {
        return ValidationUtilities.validateBasicString(exceptionMessage);
    }

    @ValidationMethod(message="Stack trace must be null or series of stack trace elements separated by newlines")
    @JsonIgnore
    public boolean isValidStackTrace()
    {
        return ValidationUtilities.validateStackTrace(stackTrace);
    }

    /**
     * Converts to string representation: message name followed by JSON
     * @return string representation
     */
    @Override
    public String toString()
    {
        // Prefixes the JSON with the message name, for example "TrackException {...}".
        return messageName() + " " + toJSON();
    }

    /**
     * Converts to JSON representation
     *
     * @return  JSON representation
     */
    public String toJSON()
    {
        // Serializes the fields directly by name. A null stackTrace is left out of the output.
        Gson gson = new Gson();
        return gson.toJson( this );
    }

    /**
     * @return message name of this class
     */
    @Override
    public String messageName() {
        return RTIMessageIF.TRACKEXCEPTION;
    }
}
