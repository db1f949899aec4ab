package com.mitera.rui.sdk.util;

/**
 * Base class of the SDK's checked exceptions; each subclass names its category.
 */
public class RUIException extends Exception {
   /* FILE LEVEL ATTRIBUTES */
   private static final long serialVersionUID = 1L;

   /* INSTANCE ATTRIBUTES */
   private final String category;

   /* CONSTRUCTORS */
   /**
    * Constructs an exception of the given category with the specified detail message.
    */
   protected RUIException(String category, String message) {
      // Protected so only subclasses construct it, each passing its own category; the category is
      // kept apart from the message text.
      super(message);
      this.category = category;
   }

   /**
    * Constructs an exception of the given category with the specified detail message and cause.
    */
   protected RUIException(String category, String message, Throwable cause) {
      super(message, cause);
      this.category = category;
   }
}
