package com.mitera.rui.sdk.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * <p>A class that hands out loggers for the SDK. Currently every request
 * returns a no-op logger.</p>
 * 
 */
public class DebugLog {
   /**
    * Returns a logger for the given class (see {@link #getLogger(String, Level)}).
    */
   public static Logger getLogger(Class<?> clazz) {
      return getLogger(clazz, null);
   }

   /**
    * Returns a logger for the given class (see {@link #getLogger(String, Level)}).
    */
   public static Logger getLogger(Class<?> clazz, Level level) {
      // clazz must be non-null, and its fully qualified name becomes the logger name.
      return getLogger(clazz.getName(), level);
   }

   /**
    * Returns a logger for the given name (see {@link #getLogger(String, Level)}).
    */
   public static Logger getLogger(String name) {
      return getLogger(name, null);
   }

   /**
    * Returns a logger for the given name. The level is ignored; a no-op logger is returned.
    */
   public static Logger getLogger(String name, Level level) {
      // Every overload ends here, so the level argument never takes effect.
      return getNoopLogger(name);
   }

   /**
    * Builds a noop logger which will not generate support logging (meaning there's no
    * point in specifying an explicit log level for this Logger variant).
    */
   private static Logger getNoopLogger(String name) {
      // A new instance is built on every call, and name is not used.
      return new NoopLogger();
   }

   /**
    * Builds a log4j logger with the given name. If a log level is specified, it is
    * applied to the logger.
    */
   private static Logger getLog4JLogger(String name, Level level) {
      Logger rc = LogManager.getLogger(name);

      if (level != null) {
         Configurator.setLevel(name, level);
      }

      return rc;
   }
}
