package com.mitera.rui.sdk.tracking;

import com.mitera.rui.sdk.RUINameValuePair;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.FeatureTO;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.StringUtil;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

// This class provides several implementation-independent helper methods.  It is not intended to be instantiated,
// as all of the methods are static.  Each is documented in their definitions.
public final class TrackingUtil 
{
	private static final int EXCEPTION_CHAR_RESERVE_VALUE_THRESHOLD = 10;
	private static final Logger logger = DebugLog.getLogger(TrackingUtil.class, Level.INFO);
	
	
	// Prevents instantiation of this class.
	private TrackingUtil() {
	}
	
	// This operation will validate the supplied feature data:
	//   - feature tracking is enabled
	//   - a match in the local whitelist is always valid
	//   - a match in the local seenlist is not valid
	//   - the sum of the seenlist and transient seenlist sizes is less than the feature list limit
	//
	// The method returns true if the tracking is valid, and false if not.
	public static boolean validate(ConfigFile configFile, String category, String feature) {
		
		logger.info("Tracking validating event category = '{}', name = '{}'.", category, feature);
		
		// Bail now if tracking is off
		if (configFile.getTrackFeaturesFlag() == false) {
			logger.info("Tracking not valid - features flag is false.");
			return false;
		}
		
		FeatureTO f = new FeatureTO(category, feature);
		
		// If we find the match in the local whitelist, then bail now and indicate
		// success without checking the seenlist.
		if (configFile.isOnFeatureWhitelist(f)) {
			logger.info("Tracking valid - on whitelist.");
			return true;
		}
		
		// Check the local seenlist, and indicate failure if we find it.
		if (configFile.isOnFeatureSeenlist(f)) {
			logger.info("Tracking not valid - on server seen list.");
			return false;
		}
		
		// Check to make sure that we don't exceed the feature list limit.
		int totalFeatures = configFile.getFeatureSeenlistSize() + configFile.getTransientFeatureSeenlistSize();
		// The test is ">=", so a limit of 100 accepts when 60 + 39 = 99 and rejects at 100.
		if (totalFeatures >=  configFile.getFeatureListLimit()) {
			logger.info("Tracking not valid - features limit reached.");
			return false;
		}
		
		// If not seen and within the limits, allow it and add it to the local transient seen list.  Success!
		configFile.addToTransientFeatureSeenlist(f);
		logger.info("Tracking valid - added to transient seen list.");
		return true;	
	}
	
	// This operation returns false if exception tracking is disabled (zero exception chars).
	//
	// Otherwise the message is trimmed to the exception text threshold, and the stacktrace is trimmed to
	// the exception chars value, or cleared if that value is below the reserve threshold.  The argument
	// strings are updated accordingly and true is returned.
	public static boolean validateAndTrim(ConfigFile configFile, MutableObject<String> msg, MutableObject<String> stack) {
		logger.info("Tracking validating exception.");
		
		int exceptionChars = configFile.getTrackExceptionsC();
		
		// Only zero disables tracking here. Negative values fall through, and the stack is cleared
		// below.
		if (exceptionChars == 0) {
			logger.info("Tracking not valid - exceptions flag is false.");
			return false;
		}
		
		// MutableObject.toString() returns the held text, and a null value becomes the string
		// "null". The message is trimmed whenever tracking is on.
		msg.setValue(StringUtil.utf8Substring(msg.toString(), configFile.getExceptionTextThresholdC()));
		// At 10 or more the stack keeps up to exceptionChars. For example, 9 clears it and 10
		// keeps at most 10.
		if (exceptionChars >= EXCEPTION_CHAR_RESERVE_VALUE_THRESHOLD) {
			stack.setValue(StringUtil.utf8Substring(stack.toString(), exceptionChars));
		} else {
			logger.info("Tracking valid - clearing stacktrace.");
			stack.setValue("");
		}
		logger.info("Tracking valid.");
		return true;
	}
	
	// This operation will truncate the supplied custom text to fit into the maximum length.
	public static String trimCustomText(ConfigFile configFile, String data) {
		return StringUtil.utf8Substring(data, configFile.getCustomTextThresholdC());
	}
	
	// This operation will truncate the name + value pairs to fit into the maximum length, for various
	// custom logging operations.
	public static RUINameValuePair trimNameValuePair(ConfigFile configFile, RUINameValuePair data) {
		// Name and value are trimmed independently to their own limits, and a new pair is built
		// from the results.
		String name = StringUtil.utf8Substring(data.name, configFile.getNameThresholdC());
		String value = StringUtil.utf8Substring(data.value, configFile.getValueThresholdC());
		return new RUINameValuePair(name, value);
	}
}
