package com.mitera.rui.sdk;

/**
 * The data of an exception to track; the stack trace is that of the creating thread.
 */
public class RUIExceptionEvent {
    public String className;
    public String methodName;
    public String exceptionMessage;
    public String stackTrace;

    public RUIExceptionEvent(String className, String methodName, String exceptionMessage) {
        this.className = className;
        this.methodName = methodName;
        this.exceptionMessage = exceptionMessage;
        StringBuilder sb = new StringBuilder();
        // Captures the stack of the thread running this constructor, not that of any thrown
        // exception; each frame ends with a newline.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            sb.append(frame).append('\n');
        }
        this.stackTrace = sb.toString();
    }
}
