/*
 * Carries the details of a caught exception: its message, the class and method where it arose, and
 * the exception itself. Jackson serialises it through the annotated getters, and bean validation
 * checks that each field is non-null and non-empty.
 */
package com.dalveza.runtimeintelligence.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class RTIException
{
    @NotNull
    @Size(min = 1)
    private String exceptionMessage;

    @NotNull
    @Size(min = 1)
    private String className;

    @NotNull
    @Size(min = 1)
    private String methodName;

    @NotNull
    @Size(min = 1)
    private Exception exception;

    @JsonProperty
    public String getExceptionMessage()
    {
        return exceptionMessage;
    }

    @JsonProperty
    public String getClassName()
    {
        return className;
    }

    @JsonProperty
    public String getMethodName()
    {
        return methodName;
    }

    @JsonProperty
    public Exception getException()
    {
        return exception;
    }

    public RTIException(String exceptionMessage, String className, String methodName, Exception exception)
    {
        this.exceptionMessage = exceptionMessage;
        this.className = className;
        this.methodName = methodName;
        this.exception = exception;
    }

    @Override
    public String toString()
    {
        // Formats all four values on one line between newlines; the exception must be non-null
        // here because its toString is called directly.
        return new StringBuilder()
                .append(String.format(
                        "\n    RTIException(%s, %s, %s, %s)\n",
                        this.exceptionMessage, this.className, this.methodName, this.exception.toString()))
                .toString();
    }

}
