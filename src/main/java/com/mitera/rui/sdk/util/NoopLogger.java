package com.mitera.rui.sdk.util;

import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;

/**
 * A logger that logs nothing: a log4j simple logger whose level is OFF.
 */
public class NoopLogger extends SimpleLogger {
   /* FILE LEVEL ATTRIBUTES */
   private static final long serialVersionUID = 1L;

   /* CONSTRUCTORS */
   public NoopLogger() {
      // Level.OFF disables every level, so nothing is ever written to System.err even though it is
      // passed as the output stream.
      super("NoopLogger", Level.OFF, false, false, false, false, null, null,
            new PropertiesUtil(new Properties()), System.err);
   }
}
