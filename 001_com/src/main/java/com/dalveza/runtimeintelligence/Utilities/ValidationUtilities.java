package com.dalveza.runtimeintelligence.Utilities;

import com.dalveza.runtimeintelligence.api.ProductInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtilities {

    private final static Logger logger = LoggerFactory.getLogger(ValidationUtilities.class);

    public static boolean validateLongString(String stringName, String s) {
        if (stringName == null) {
            logger.error("Attempted validation with unknown variable name");
            return false;
        }
        if (s == null) {
            logger.error("Attemped validation of null string for value {}", stringName);
            return false;
        }
        if ("null".equals(s)) {
            logger.error("Value for {} was null", stringName);
            return false;
        }
        return true;
    }

    public static boolean validateString(String stringName, String s) {
        if (stringName == null) {
            logger.error("Attempted validation with unknown variable name");
            return false;
        }
        if (s == null) {
            logger.error("Attemped validation of null string for value {}", stringName);
            return false;
        }
        if ("null".equals(s)) {
            logger.error("Value for {} was null", stringName);
            return false;
        }
        String compressedString = s.replaceAll("[ \t]+", "").trim();
        if (compressedString.length() > 128 || compressedString.length() < 1) {
            logger.error("String value for {} has too many (>128) or too few (<1) characters.", stringName);
            logger.error("Value provided: '{}'", s);
            return false;
        }
        String noLegalCharacters = compressedString.replaceAll("[A-Za-z0-9_-]+", "");
        if (noLegalCharacters.length() != 0) {
            logger.error("String value {} contains illegal characters", stringName);
            logger.error("Full string: '{}'", s);
            logger.error("Illegal character(s): '{}'", noLegalCharacters);
            return false;
        }
        return true;
    }

    public static boolean validateDouble(String description, Double customvalue) {
        if (customvalue == null) {
            logger.error("Value cannot be null");
            return false;
        }
        return true;
    }

    public static boolean validateList(String event_list_of_custom_values, List<Map.Entry<String, String>> customvalues) {
        if (customvalues == null) {
            logger.error("List cannot be null.");
            return false;
        }
        for (Map.Entry<String, String> customvalue: customvalues) {
            if (customvalue.getKey() == null || "".equals(customvalue.getKey())) {
                return false;
            }
            if (!validateString(event_list_of_custom_values + " key in key-value list", customvalue.getKey())) {
                return false;
            }
            if (customvalue.getValue() == null || "".equals(customvalue.getValue())) {
                return false;
            }
            if (!validateString(event_list_of_custom_values + " value in key-value list", customvalue.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static boolean validateListExpanded(String event_list_of_custom_values, List<Map.Entry<String, String>> customvalues) {
        if (customvalues == null) {
            logger.error("List cannot be null.");
            return false;
        }
        for (Map.Entry<String, String> customvalue: customvalues) {
            if (customvalue.getKey() == null || "".equals(customvalue.getKey())) {
                return false;
            }
            if (!validateString(event_list_of_custom_values + " key in key-value list", customvalue.getKey())) {
                return false;
            }
            if (customvalue.getValue() == null) {
                return false;
            }
            if (!validateLongString(event_list_of_custom_values + " value in key-value list", customvalue.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static boolean validateTime(String timeOfDay) {
        if (timeOfDay == null || "".equals(timeOfDay)) {
            logger.error("Value for time cannot be null or empty string");
            return false;
        }
        if (!timeOfDay.matches("[\\d]{1,2}:[\\d]{2}")) {
            logger.error("String value for time is not a valid time representation (e.g., 23:59)");
            logger.error("Value is {}", timeOfDay);
            return false;
        }
        String numbers[] = timeOfDay.split(":");
        int hour;
        int minute;
        try {
            hour = Integer.parseInt(numbers[0]);
            minute = Integer.parseInt(numbers[1]);
        } catch (NumberFormatException e) {
            logger.error("String value for time is not a valid time representation (e.g., 1:00)");
            logger.error("Value for time is {}", timeOfDay);
            return false;
        }
        if (hour < 0 || hour > 24) {
            return false;
        }
        if (minute < 0 || minute > 59) {
            return false;
        }
        return true;
    }

    public static boolean validateDate(String date) {
        if (date == null || "".equals(date)) {
            logger.error("Value for date cannot be null or empty string");
            return false;
        }
        if (!date.matches("[\\d]{1,2}/[\\d]{1,2}/[\\d]{4}")) { 
            return false;
        }
        String numbers[] = date.split("/");
        int month;
        int day;
        int year;
        try {
            month = Integer.parseInt(numbers[0]);
            day = Integer.parseInt(numbers[1]);
            year = Integer.parseInt(numbers[2]);
        } catch (NumberFormatException e) {
            logger.error ("Format for date is invalid; must be like 12/31/2017 or 31/12/2017, or 00/00/0000");
            logger.error("Value for date is {}", date);
            return false;
        }
        if (year < 1990 || year > 2100) {
            logger.error ("Invalid year (should be between 1990 and 2100, or 0000). Value: {}", year);
            return false;
        }
        if (month < 0 || day < 0 || month > 31 || day > 31) {
            logger.error("Invalid month or day; must be between 1 and 31, or 0. Values: {} and {}", month, day);
            return false;
        }
        if (month > 12 && day > 12) {
            logger.error("Invalid combination of day and month. Values: {} and {}", month, day);
            return false;
        }
        return true;
    }

    public static boolean validateInterval(String timeInterval) {
        if (timeInterval == null || "".equals(timeInterval)) {
            logger.error("Interval value cannot be null or empty string");
            return false;
        }
        if (!timeInterval.matches("[0-9]+")) {
            return false;
        }
        int minutes;
        try {
            minutes = Integer.parseInt(timeInterval);
        } catch (NumberFormatException e) {
            return false;
        }
        int minutesPerDay = 60 * 24; // Number of minutes in a day
        if (minutes < 0 || minutes > minutesPerDay) {
            return false;
        }
        return true;
    }

    public static boolean validateTimeOrInterval(String interval, String time) {
        if ("0".equals(interval) ^ "00:00".equals(time)) {
            logger.error("Either the time interval must be 0 or the time must be 00:00, but not both.");
            logger.error("Values: interval = \"{}\" and time = \"{}\"", interval, time);
            return false;
        }
        return true;
    }

    public static boolean validateTrueFalse(String trueOrFalse) {
        if (Strings.isEmpty(trueOrFalse)) {
            return false;
        }
        if ("true".equals(trueOrFalse.toLowerCase())) {
            return true;
        }
        if ("false".equals(trueOrFalse.toLowerCase())) {
            return true;
        }
        return false;
    }

    public static boolean validatePath(String path) {
        if (path == null || "".equals(path)) {
            logger.error("Value for path cannot be null or empty string");
            return false;
        }
        if (path.matches("^\\p{Alpha}:.*")) {
            logger.error("Value for path contains root of a Windows file system: {}", path);
            return false;
        }
        if (path.matches("^/.*")) {
            logger.error("Value for path contains root of a Unix file system: {}", path);
            return false;
        }
        return true;
    }

    public static boolean validateFilename(String filename) {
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
        File f = new File(filename);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    public static boolean validateVersion(String version) {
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
        for (String component: components) {
            try {
                Integer.parseInt(component);
            } catch (NumberFormatException e) {
                logger.error("Version string must contain 2-4 numbers separated by '.'");
                return false;
            }
        }
        return true;
    }

    public static boolean validateLicenseType(String licenseType) {
        if ("evaluation".equals(licenseType)) {
            return true;
        }
        if ("permanent".equals(licenseType)) {
            return true;
        }
        if ("expired".equals(licenseType)) {
            return true;
        }
        logger.error("License type must be either permanent, evaluation, or expired");
        return false;
    }

    public static boolean validateLicenseDuration(String licenseDuration) {
        if ("forever".equals(licenseDuration)) {
            return true;
        }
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
        if(!ProductInfo.validProductName(productName)) {
            logger.error("Invalid product name: {}", productName);
            return false;
        }
        return true;
    }

    public static boolean validateProductKey(String productKey) {
        if (productKey == null || "".equals(productKey)) {
            logger.error("Product key value cannot be null or empty string");
            return false;
        }
        if (productKey.equals("UNLICENSED")) {
            return true;
        }
        String[] parts = productKey.split("-");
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
            logger.error("First component of key is invalid ({})",parts[0]);
            return false;
        }
        if (!parts[1].matches("\\p{Digit}{3}E")) {
            logger.error("Second component of key is invalid ({})",parts[1]);
            return false;
        }
        String[] names = {"","", "Third","Fourth","Fifth", "Sixth"};
        for (int i=2; i<parts.length; i++) {
            if (!parts[i].matches("\\p{Alpha}{4}")) {
                logger.error("{} component of key is invalid ({})", names[i], parts[i]);
                return false;
            }
        }
        return true;
    }

    public static boolean validateKeytype(String keytype) {
        if (keytype == null || "".equals(keytype)) {
            logger.error("License key type value cannot be null or empty string");
            return false;
        }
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
            default:
                return false;
        }
    }

    public static boolean validateKeyStatus(String licenseStatus) {
        if (licenseStatus == null || "".equals(licenseStatus)) {
            logger.error("License status value cannot be null or empty string");
            return false;
        }
        switch (licenseStatus.toUpperCase()) {
            case "UNCHANGED":
            case "YES":
            case "NO":
                return true;
            default:
                return false;
        }
    }
}
