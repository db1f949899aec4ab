package com.dalveza.runtimeintelligence.Utilities;

import com.dalveza.runtimeintelligence.api.ProductInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static checks for configuration and API values. Each method returns false on a bad value,
 * usually logging why, instead of throwing.
 */
public class ValidationUtilities {

    private static final Logger logger = LoggerFactory.getLogger(ValidationUtilities.class);

    /**
     * Null, empty and whitespace-only values fail. Any length and any characters pass.
     */
    public static boolean validateLongString(String stringName, String s) {
        // Validation function for a long string without a length limit.

        if (isNullOrEmpty(stringName, s)) return false;

        if (stringName == null) {
            logger.error("Attempted validation with unknown variable name");
            return false;
        }

        if (isNullOrEmpty(stringName, s)) {
            return false;
        }

        // Check if the string consists only of whitespace characters.
        if (containsOnlyWhiteSpace(stringName, s)) {
            return false;
        }

        // Won't check if string is too long.
        //
        // Won't check for characters because many kinds are legal.
        return true;
    }

    public static boolean validateString(String stringName, String s) {
        // Validation function for a string with a maximum length of 128.

        if (stringName == null) {
            logger.error("Attempted validation with unknown variable name");
            return false;
        }

        if (isNullOrEmpty(stringName, s)) {
            return false;
        }

        // Check if the string consists only of whitespace characters.
        if (containsOnlyWhiteSpace(stringName, s)) {
            return false;
        }

        // Check if the string is too long.
        if (isTooLong(stringName, s)) {
            return false;
        }

        // This helper takes the value first and the name second, unlike the other helpers.
        if (containsIllegalCharacters(s, stringName)) {
            return false;
        }

        // ALL SUCCESSFUL?
        return true;
    }

    /**
     * Spaces and tabs inside the value pass because containsIllegalCharacters treats them as
     * legal.
     */
    public static boolean validateStringWithBlanks(String stringName, String s) {
        // Validation function for a string with a maximum length of 128.
        // Performs the same checks as validateString.

        if (stringName == null) {
            logger.error("Attempted validation with unknown variable name");
            return false;
        }

        if (isNullOrEmpty(stringName, s)) {
            return false;
        }

        // Check if the string consists only of whitespace characters.
        if (containsOnlyWhiteSpace(stringName, s)) {
            return false;
        }

        // Check if the string is too long.
        if (isTooLong(stringName, s)) {
            return false;
        }

        if (containsIllegalCharacters(s, stringName)) {
            return false;
        }

        // ALL SUCCESSFUL?
        return true;
    }

    public static boolean validateBasicString(String s) {
        return validateBasicString("unnamed string", s);
    }

    public static boolean validateBasicString(String description, String s) {
        // This method checks for a null or empty string, blank-only strings and too-long strings only.

        if (isNullOrEmpty(description, s)) return false;

        if (isTooLong(description, s)) return false;

        // trim() also strips newlines and other control characters, so a value made only of those
        // is rejected as blank.
        if (s.trim().equals("")) {
            logger.error("String cannot consist only of blanks");
            return false;
        }

        // no check for legal characters
        return true;
    }

    /**
     * Always true: the content is not inspected, and null passes.
     */
    public static boolean validateStackTrace(String stackTrace) {
        // Stack traces can be any length.
        // Don't need to check for illegal characters.
        // May be null: it is optional.
        return true;
    }

    /**
     * Only null fails; NaN and infinities pass.
     */
    public static boolean validateDouble(String description, Double customvalue) {
        if (customvalue == null) {
            logger.error("Value cannot be null");
            return false;
        }
        return true;
    }

    /**
     * Every key and value must pass validateString: at most 128 letters, digits, '_', '-' or
     * blanks. An empty list passes.
     */
    public static boolean validateList(String listName, List<Map.Entry<String, String>> customvalues) {
        // Validation function for a list of key value pairs.

        if (customvalues == null) {
            logger.error("List cannot be null.");
            return false;
        }

        for (Map.Entry<String, String> customvalue : customvalues) {
            // An empty key fails here without a log line.
            if (customvalue.getKey() == null || "".equals(customvalue.getKey())) {
                return false;
            }
            if (!validateString(listName + " key in key-value list", customvalue.getKey())) {
                return false;
            }

            if (customvalue.getValue() == null || "".equals(customvalue.getValue())) {
                return false;
            }
            if (!validateString(listName + " value in key-value list", customvalue.getValue())) {
                return false;
            }
        }

        // ALL SUCCESSFUL?
        return true;
    }

    public static boolean validateListExpanded(String listName, List<Map.Entry<String, String>> customvalues) {
        // Validation function for a list of key value pairs.
        // The difference between this an validateList is that while the key in a key-value pair
        // will be less than 128 characters, the value can be much longer.

        if (customvalues == null) {
            logger.error("List cannot be null.");
            return false;
        }

        for (Map.Entry<String, String> customvalue : customvalues) {
            if (customvalue.getKey() == null || "".equals(customvalue.getKey())) {
                return false;
            }
            if (!validateString(listName + " key in key-value list", customvalue.getKey())) {
                return false;
            }

            // A null value fails here; an empty one then fails in validateLongString.
            if (customvalue.getValue() == null) {
                return false;
            }
            if (!validateLongString(listName + " value in key-value list", customvalue.getValue())) {
                return false;
            }
        }

        // ALL SUCCESSFUL?
        return true;
    }

    public static boolean validateTime(String timeOfDay) {
        // Checks on the string value for time of day.
        // Must be in the form HH:MM where HH = 0 to 24 and
        // MM = 0 to 59.
        // Cannot use 12-hour time with am or pm designated --- must be
        // 24-hour in this application.
        int hour, minute;

        if (timeOfDay == null || "".equals(timeOfDay)) {
            logger.error("Value for time cannot be null or empty string");
            return false;
        }

        // "7:05" and "23:59" pass; "7:5", "07:005" and "7.05" fail.
        if (!timeOfDay.matches("[\\d]{1,2}:[\\d]{2}")) {
            // 1 or 2 digits followed by : followed by 2 digits
            logger.error("String value for time is not a valid time representation (e.g., 23:59)");
            logger.error("Value is {}", timeOfDay);
            return false;
        }

        // Split the string on : to get hour and minute as int
        String[] numbers = timeOfDay.split(":");
        try {
            hour = Integer.parseInt(numbers[0]);
            minute = Integer.parseInt(numbers[1]);
        } catch (NumberFormatException e) {
            logger.error("String value for time is not a valid time representation (e.g., 1:00)");
            logger.error("Value for time is {}", timeOfDay);
            return false;
        }

        // Hour 24 is accepted with any minute, so "24:59" passes.
        if (hour < 0 || hour > 24) return false;
        if (minute < 0 || minute > 59) return false;

        return true;
    }

    public static boolean validateDate(String date) {
        // Format for date is like 12/31/2017 or 31/12/2017.

        if (date == null || "".equals(date)) {
            logger.error("Value for date cannot be null or empty string");
            return false;
        }

        // Day and month order is not fixed, so either may come first.
        if (!date.matches("[\\d]{1,2}/[\\d]{1,2}/[\\d]{4}")) {
            // 1 or 2 digits followed by / followed by 1 or 2 digits followed by / followed by 4 digits
            return false;
        }

        // Split the string on / and ensure that values are in correct ranges
        int dayOrMonth, monthOrDay, year;
        String[] numbers = date.split("/");
        try {
            dayOrMonth = Integer.parseInt(numbers[0]);
            monthOrDay = Integer.parseInt(numbers[1]);
            year = Integer.parseInt(numbers[2]);
        } catch (NumberFormatException e) {
            logger.error("Format for date is invalid; must be like 12/31/2017 or 31/12/2017, or 00/00/0000");
            logger.error("Value for date is {}", date);
            return false;
        }
        // Years 1990 to 2100 inclusive pass.
        if (year < 1990 || year > 2100) {
            logger.error("Invalid year (should be between 1990 and 2100, or 0000). Value: {}", year);
            return false;
        }
        // Zero passes as a day or month value.
        if (dayOrMonth < 0 || monthOrDay < 0 || dayOrMonth > 31 || monthOrDay > 31) {
            logger.error("Invalid month or day; must be between 1 and 31, or 0. Values: {} and {}", dayOrMonth, monthOrDay);
            return false;
        }
        // At least one of the two must be 12 or less to serve as the month: 13/12/2020 and
        // 12/13/2020 pass, 13/13/2020 fails. Days per month are not checked, so 31/02/2020 passes.
        if (dayOrMonth > 12 && monthOrDay > 12) {
            logger.error("Invalid combination of day and month. Values: {} and {}", dayOrMonth, monthOrDay);
            return false;
        }
        return true;
    }

    public static boolean validateInterval(String timeInterval) {
        // Check on time interval (how often call-in occurs). Must be
        // an integer representing number of minutes between 0 and
        // 1440 (number of minutes in a day)
        int minutes;

        if (timeInterval == null || "".equals(timeInterval)) {
            logger.error("Interval value cannot be null or empty string");
            return false;
        }

        // Digits only, so signs, spaces and decimals fail.
        if (!timeInterval.matches("[0-9]+")) return false; // may start with 0 but that's okay

        try {
            // A digit string too large for an int throws and fails here.
            minutes = Integer.parseInt(timeInterval);
        } catch (NumberFormatException e) {
            return false;
        }
        final int MINUTES_PER_DAY = 1440;
        // "0" and "1440" both pass.
        if (minutes < 0 || minutes > MINUTES_PER_DAY) return false;

        return true;
    }

    public static boolean validateTimeOrInterval(String interval, String time) {
        // Only one can be zero at any time. The validation function
        // for each one checks for legal values. Here we check to see
        // if both are 0 or neither is zero. If these two conditions are true,
        // the interval that was set is invalid.
        if ("0".equals(interval) ^ "00:00".equals(time)) return true;
        logger.error("Either the time interval must be 0 or the time must be 00:00, but not both.");
        logger.error("Values: interval = \"{}\" and time = \"{}\"", interval, time);
        return false;
    }

    public static boolean validateTrueFalse(String trueOrFalse) {
        // JSON data uses lowercase but some tools use capitalized format for
        // true and false and this just validates whether we have a value that
        // equals true or false when you ignore case.

        if (Strings.isEmpty(trueOrFalse)) {
            return false;
        }

        if ("true".equalsIgnoreCase(trueOrFalse)) return true;
        if ("false".equalsIgnoreCase(trueOrFalse)) return true;
        return false;
    }

    public static boolean validatePath(String path) {
        // Checks whether a path is null/empty or contains the root of a file system.
        // Doesn't check path for legal file system characters.

        if (path == null || "".equals(path)) {
            logger.error("Value for path cannot be null or empty string");
            return false;
        }

        // Can have / for separator in paths on Windows
        // so can't just check for / to see if contains Unix filesystem root.
        if (path.matches("^\\p{Alpha}:.*")) {
            logger.error("Value for path contains root of a Windows file system: {}", path);
            return false;
        }

        if (path.matches("^/.*")) {
            logger.error("Value for path contains root of a Unix file system: {}", path);
            return false;
        }

        // ALL SUCCESSFUL?
        return true;
    }

    /**
     * A relative name passes only if it exists, resolved against the working directory.
     */
    public static boolean validateFilename(String filename) {
        // Checks for null or empty filename, path in filename, and
        // also that the file actually exists.

        if (filename == null || "".equals(filename)) {
            logger.error("Value for filename cannot be null or empty string");
            return false;
        }

        if (filename.matches("^\\p{Alpha}:.*")) {
            logger.error("Value for filename contains root of a Windows file system: {}", filename);
            return false;
        }

        if (filename.matches("^/.*")) {
            logger.error("Value for path contains root of a Unix file system: {}", filename);
            return false;
        }

        // ALL SUCCESSFUL?
        return new File(filename).exists();
    }

    public static boolean validateVersion(String version) {
        // Check for the form X.X.X.X where at least two components
        // are required but up to 4 are allowed, and the components must be
        // integers.

        if (version == null || "".equals(version)) {
            logger.error("Value for version cannot be null or empty string");
            return false;
        }

        String[] components = version.split("\\.");
        if (components.length < 2) {
            logger.error("Version string contains too few components");
            return false;
        }
        if (components.length > 4) {
            logger.error("Version string contains too many components");
            return false;
        }
        for (String component : components) {
            try {
                Integer.parseInt(component);
            } catch (NumberFormatException e) {
                logger.error("Version string must contain 2-4 numbers separated by '.'");
                return false;
            }
        }

        // ALL SUCCESSFUL?
        return true;
    }

    /**
     * Exact, case-sensitive match; null fails.
     */
    public static boolean validateLicenseType(String licenseType) {
        if ("evaluation".equals(licenseType)) return true;
        if ("permanent".equals(licenseType)) return true;
        if ("expired".equals(licenseType)) return true;

        logger.error("License type must be either permanent, evaluation, or expired");
        return false;
    }

    /**
     * "forever" or an integer from 0 to 60 inclusive. Null and non-numeric text fail without a log
     * line.
     */
    public static boolean validateLicenseDuration(String licenseDuration) {
        if ("forever".equals(licenseDuration)) return true;

        try {
            int duration = Integer.parseInt(licenseDuration);
            if (duration >= 0 && duration <= 60) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        logger.error("License duration must be an integer between 0 and 60, or forever");
        return false;
    }

    public static boolean validateProductName(String productName) {
        // Product name must be one of the ones that ProductInfo knows about.
        if (!ProductInfo.validProductName(productName)) {
            logger.error("Invalid product name: {}", productName);
            return false;
        }

        // ALL SUCCESSFUL?
        return true;
    }

    public static boolean validateProductKey(String productKey) {
        // The special string "UNLICENSED" must be allowed.
        // Otherwise, we expect a 6-component string. It has a very specific
        // format (letters and digits in certain places only) and
        // that does need to pass the regex match.

        if (productKey == null || "".equals(productKey)) {
            logger.error("Product key value cannot be null or empty string");
            return false;
        }

        if (productKey.equals("UNLICENSED")) return true;

        // Must be a 6-component string with exactly 4 characters in each of the 6 components.
        String[] parts = productKey.split("-");
        // Component lengths are checked before the count, so "ABCD-EF" fails on length. A passing
        // key looks like "UABC-123E-ABCD-EFGH-IJKL-MNOP".
        for (String part : parts) {
            if (part.length() != 4) {
                logger.error("Key component has too few or too many chars ({})", part);
                return false;
            }
        }
        if (parts.length != 6) {
            logger.error("Too few or too many key components (should be 6, there are {}", parts.length);
            return false;
        }
        if (!parts[0].matches("U\\p{Alpha}{3}")) {
            logger.error("First component of key is invalid ({})", parts[0]);
            return false;
        }
        if (!parts[1].matches("\\p{Digit}{3}E")) {
            logger.error("Second component of key is invalid ({})", parts[1]);
            return false;
        }

        // For components 3 to 6, just check for alphabetic characters.
        String[] names = {"", "", "Third", "Fourth", "Fifth", "Sixth"};
        for (int i = 2; i < parts.length; i++) {
            if (!parts[i].matches("\\p{Alpha}{4}")) {
                logger.error("{} component of key is invalid ({})", names[i], parts[i]);
                return false;
            }
        }

        // ALL SUCCESSFUL?
        return true;
    }

    public static boolean validateKeytype(String keytype) {
        // Checks against hard-coded values.
        // If a new key type is ever added, we have to add it to this function.
        if (keytype == null || "".equals(keytype)) {
            logger.error("License key type value cannot be null or empty string");
            return false;
        }

        // Case-insensitive, so "nfr" and "Evaluation" pass.
        switch (keytype.toUpperCase()) {
            case "UNCHANGED":
            case "EVALUATION":
            case "PURCHASED":
            case "FREEWARE":
            case "UNKNOWN":
            case "NFR":
            case "CUSTOM1":
            case "CUSTOM2":
            case "CUSTOM3":
                return true;
        }
        return false;
    }

    public static boolean validateKeyStatus(String licenseStatus) {
        // Checks against hard-coded values.
        // If UNKNOWN is ever added as a possible value, we have to
        // add it to this function.
        if (licenseStatus == null || "".equals(licenseStatus)) {
            logger.error("License status value cannot be null or empty string");
            return false;
        }

        // Case-insensitive, so "yes" and "No" pass.
        switch (licenseStatus.toUpperCase()) {
            case "YES":
            case "NO":
            case "UNCHANGED":
                return true;
        }

        return false;
    }

    // Static method for checking if a component of a class name is a valid Java identifier.
    // The error messages are worded for use in class name validation.
    public static boolean validateJavaIdentifier(String identifier) {
        if (identifier == null || identifier.equals("")) {
            logger.error("Java identifier was null or empty string");
            return false;
        }

        // A Java identifier in a classname may include a dollar sign and must not begin with any number or punctuation symbol.
        String first = identifier.substring(0, 1);
        if (!first.matches("[$\\p{Alpha}_]")) {
            logger.error("Java identifier begins with invalid character '" + first + "'");
            return false;
        }

        if (!identifier.matches("[$\\p{Alnum}_]+")) {
            // not checking for UTF-16 characters for now even though poss legal
            logger.error("Java identifier contains invalid character(s): '" + identifier + "'");
            return false;
        }

        return true;
    }

    // Check for a (possibly case-sensitive) valid Java classname.
    // Static method available for use by other classes whenever a full Java class name is needed.
    public static boolean validateClassName(String className) {
        // A leading or trailing dot fails here. An inner empty segment, as in "a..b", reaches
        // validateJavaIdentifier as "" and fails there.
        if (className.startsWith(".") || className.endsWith(".")) {
            logger.error("Malformed classname: '" + className + "'");
            return false;
        }

        String[] names = className.split("\\.");
        if (names.length == 0) {
            logger.error("Invalid class name: '" + className + "'");
            return false;
        }

        for (String name : names) {
            if (!validateJavaIdentifier(name)) { // already outputs error message on failure
                logger.error("Java class name contains invalid component '" + name  + "'");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when the value is bad, the opposite sense of the validate methods.
     */
    private static boolean isNullOrEmpty(String stringName, String s) {
        if (s == null || "".equals(s)) {
            logger.error("Value for string {} cannot be null or empty string: '{}'", stringName, s);
            return true;
        }
        return false;
    }

    private static boolean containsIllegalCharacters(String s, String nameOfString) {
        // Only letters, digits, '_', '-', spaces and tabs are legal;
        // anything else (including \r and \n) is reported as illegal.
        String sWithoutLegalCharacters = s.replaceAll("[\\p{Blank}A-Za-z0-9_-]+", "");
        if (sWithoutLegalCharacters.length() != 0) {
            logger.error("String value {} contains illegal characters", nameOfString);
            logger.error("Illegal character(s): '{}'", sWithoutLegalCharacters);
            return true;
        }
        return false;
    }

    /**
     * For example " \t\n" fails because trim removes the newline, and " a " passes.
     */
    private static boolean containsOnlyWhiteSpace(String stringName, String s) {
        // First, remove spaces and tabs, then trim any remaining whitespace at the ends.
        String noWhiteSpace = s.replaceAll("[ \t]+", "").trim();
        // If all characters were whitespace, the string will be empty at this point.
        if (noWhiteSpace.length() == 0) {
            logger.error("String value for {} contains no characters or only white space characters.", stringName);
            logger.error("Value provided: '{}'", s);
            return true;
        }
        return false;
    }

    private static boolean isTooLong(String stringName, String s) {
        // Check if the string has more than 128 characters
        if (s.length() > 128) {
            logger.error("String value for {} has too many (>128) characters.", stringName);
            logger.error("Value provided: '{}'", s);
            return true;
        }
        return false;
    }
}
