package com.mitera.rui.sdk.util;

/**
 * This exception can be thrown by the SDK or by users of the SDK to indicate multiple things:
 * 
 *   <li>A hard failure occurred that the SDK cannot recover from.</li>
 *   
 *   <li>A fatal error occurred in the host application that the SDK must discard all future
 *       processing for.</li>
 *   
 */
public class FatalException extends RUIException {
   /* FILE LEVEL ATTRIBUTES */
   private static final long serialVersionUID = 10L;
   /**
    * Every FatalException passes this same category to RUIException, so handlers can tell it apart
    * by category as well as by type.
    */
   public static final String CATEGORY = "FatalException";

   /* CONSTRUCTORS */
   /**
    * Constructs an exception with the specified detail message.
    */
   public FatalException(String message) {
      super(CATEGORY, message);
   }

   /**
    * Constructs an exception with the specified detail message and cause.
    */
   public FatalException(String message, Throwable cause) {
      super(CATEGORY, message, cause);
   }
}
