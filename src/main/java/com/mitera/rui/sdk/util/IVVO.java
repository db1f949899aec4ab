package com.mitera.rui.sdk.util;

/**
 * Defines the vital data structures needed for an IV for working with AES.
 * 
 */
public class IVVO {
   /* FILE LEVEL ATTRIBUTES */
   public static final int SIZE = 16;

   /* INSTANCE ATTRIBUTES */
   public byte[] data;

   /* CONSTRUCTORS */
   /**
    * Standard constructor.
    */
   public IVVO() {
      init();
   }

   /**
    * Copy constructor.
    */
   public IVVO(IVVO s) {
      copy(s);
   }

   /* PUBLIC METHODS */
   /**
    * Copies the contents of another instance of this object. If the incoming reference handle is
    * <code>null</code> this instance will be reset, same as calling init().
    */
   public final void copy(IVVO s) {
      if (s == null) {
         init();
      }
      else {
         // clone gives this instance its own array, so later writes to either copy do not affect
         // the other. A source whose data is null throws.
         this.data = s.data.clone();
      }
   }

   /* NON-PUBLIC METHODS */
   /**
    * Initializes this object (typically used when you need to reset the object).
    */
   private void init() {
      // SIZE is the AES block size, and initAES128 and computeFinalIV both use exactly 16 bytes.
      data = new byte[SIZE];
   }
}
