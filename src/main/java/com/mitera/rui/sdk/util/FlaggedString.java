package com.mitera.rui.sdk.util;

/**
 * A string that remembers whether it has been set. Projects where the difference between
 * "not set" and "set to empty" matters might want the full confidence this class offers.
 * 
 * This class will not hold a null reference. The instance will use empty string by default.
 * 
 */
public class FlaggedString {
   /* INSTANCE ATTRIBUTES */
   private boolean isSet;
   private String value;

   /* CONSTRUCTORS */
   /**
    * Standard constructor.
    */
   public FlaggedString() {
      // A default instance reports not set and holds an empty string.
      init();
   }

   /**
    * Constructs an instance that has been set to the given string.
    */
   public FlaggedString(String s) {
      set(StringUtil.safeString(s));
   }

   /**
    * Copy constructor.
    */
   public FlaggedString(FlaggedString s) {
      copy(s);
   }

   /* PUBLIC METHODS */
   /**
    * Copies the contents of another instance of this object. If the incoming reference handle is
    * <code>null</code> this instance will be reset, same as calling init().
    */
   public final void copy(FlaggedString s) {
      if (s == null) {
         init();
      }
      else {
         this.isSet = s.isSet;
         // Sharing the String reference is enough because strings are immutable.
         this.value = s.value;
      }
   }

   /**
    * Returns whether this instance of the string has been assigned a value. That value is not
    * withheld from getters; if you need to know if a hit occurred, check this variable explicitly
    * before using a getter.
    */
   public boolean hasBeenSet() {
      return isSet;
   }

   /**
    * Returns the string contained in this object.
    */
   public String get() {
      return value;
   }

   /**
    * Sets the value assigned to this object.
    */
   public final void set(String s) {
      // Passing null still marks the instance as set. It then holds "", which is how set-to-empty
      // differs from never-set.
      isSet = true;
      if (s == null) {
         value = "";
      }
      else {
         value = s;
      }
   }

   /* NON-PUBLIC METHODS */
   /**
    * Initializes this object (typically used when you need to reset the object).
    */
   private void init() {
      isSet = false;
      // value is never null, so callers of get() need no null check.
      value = "";
   }
}
