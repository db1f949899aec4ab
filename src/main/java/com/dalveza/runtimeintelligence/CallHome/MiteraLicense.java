/*
 * Holds a license key's type and its expired, activated, blacklisted and whitelisted statuses as
 * five strings, and turns them into JSON with Gson. The fields come from explicit values, from a
 * ClientBasedLicense, or from a five-entry RUIKeyData list. Overloaded static ruikeytype and
 * ruikeystatus helpers convert between integer codes, case-insensitive strings and the SDK enums.
 * The list constructor uses the enum-to-string forms to fill the fields.
 */
package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.api.ClientBasedLicense;
import com.google.gson.Gson;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;

import java.util.List;

public class MiteraLicense {
    private String keyType;
    private String keyExpired;
    private String keyActivated;
    private String keyBlacklisted;
    private String keyWhitelisted;
    /**
     * Declared transient so Gson leaves both constants out of the JSON; only the five key fields
     * are written.
     */
    private final transient String UNKNOWN = "UNKNOWN";
    private final transient String UNCHANGED = "UNCHANGED";

    public MiteraLicense(String keyType, String keyExpired, String keyActivated, String keyBlacklisted, String keyWhitelisted)
    {
        this.keyType = keyType;
        this.keyExpired = keyExpired;
        this.keyActivated = keyActivated;
        this.keyBlacklisted = keyBlacklisted;
        this.keyWhitelisted = keyWhitelisted;
    }

    /**
     * Copies the five values straight from the getters, so a null there stays null here and Gson
     * then omits that field from the JSON.
     */
    public MiteraLicense(ClientBasedLicense retval)
    {
        keyType = retval.getKeytype();
        keyExpired = retval.getKeyExpired();
        keyActivated = retval.getKeyActivated();
        keyBlacklisted = retval.getKeyBlacklisted();
        keyWhitelisted = retval.getKeyWhitelisted();
    }

    public MiteraLicense(List<RUIKeyData> licenseArray) {
        // A null list or one with fewer than five entries gets the same values as unknown();
        // entries past index 4 are ignored.
        if (licenseArray == null || licenseArray.size() < 5) {
            keyType = UNKNOWN;
            keyExpired = UNCHANGED;
            keyActivated = UNCHANGED;
            keyBlacklisted = UNCHANGED;
            keyWhitelisted = UNCHANGED;
        } else {
            // Index 0 must hold a RUIKeyType, and indexes 1 to 4 must hold RUIKeyStatus values in
            // the order expired, activated, blacklisted, whitelisted; any other type there throws
            // ClassCastException.
            keyType = ruikeytype((RUIKeyType) licenseArray.get(0));
            keyExpired = ruikeystatus((RUIKeyStatus) licenseArray.get(1));
            keyActivated = ruikeystatus((RUIKeyStatus) licenseArray.get(2));
            keyBlacklisted = ruikeystatus((RUIKeyStatus) licenseArray.get(3));
            keyWhitelisted = ruikeystatus((RUIKeyStatus) licenseArray.get(4));
        }
    }

    public static MiteraLicense unknown() {
        return new MiteraLicense("UNKNOWN", "UNCHANGED", "UNCHANGED", "UNCHANGED", "UNCHANGED");
    }

    /**
     * Builds a new Gson on each call; unknown() serializes to
     * {"keyType":"UNKNOWN","keyExpired":"UNCHANGED",...}.
     */
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Only two codes are recognized: 0 gives NO and 1 gives YES, while any other code, such as -1
     * or 2, gives UNCHANGED.
     */
    public static RUIKeyStatus ruikeystatus(int keyStatus) {
        switch (keyStatus)
        {
            case 0:
                return RUIKeyStatus.NO;
            case 1:
                return RUIKeyStatus.YES;
            default:
                return RUIKeyStatus.UNCHANGED;
        }
    }

    /**
     * Matching ignores case, so "yes" gives YES; unrecognized text gives UNCHANGED, and a null
     * argument throws NullPointerException at toUpperCase.
     */
    public static RUIKeyStatus ruikeystatus(String keyStatus) {
        switch (keyStatus.toUpperCase())
        {
            case "NO":
                return RUIKeyStatus.NO;
            case "YES":
                return RUIKeyStatus.YES;
            case "UNCHANGED":
            default:
                return RUIKeyStatus.UNCHANGED;
        }
    }

    /**
     * Any constant other than NO or YES becomes "UNCHANGED"; a null argument throws
     * NullPointerException in the switch.
     */
    public static String ruikeystatus(RUIKeyStatus keyStatus) {
        switch (keyStatus) {
            case NO:
                return "NO";
            case YES:
                return "YES";
            default:
                return "UNCHANGED";
        }
    }

    /**
     * Code 3 has no case, so it and anything outside -1 to 7 give UNKNOWN; for example, 4 gives
     * NFR.
     */
    public static RUIKeyType ruikeytype(int keyType) {
        switch (keyType) {
            case -1:
                return RUIKeyType.UNCHANGED;
            case 0:
                return RUIKeyType.EVALUATION;
            case 1:
                return RUIKeyType.PURCHASED;
            case 2:
                return RUIKeyType.FREEWARE;
            case 4:
                return RUIKeyType.NFR;
            case 5:
                return RUIKeyType.CUSTOM1;
            case 6:
                return RUIKeyType.CUSTOM2;
            case 7:
                return RUIKeyType.CUSTOM3;
            default:
                return RUIKeyType.UNKNOWN;
        }
    }

    /**
     * Returns each constant's own name, so this method and the String overload below round-trip:
     * ruikeytype(ruikeytype(NFR)) is NFR.
     */
    public static String ruikeytype(RUIKeyType keyType) {
        switch (keyType) {
            case UNCHANGED:
                return "UNCHANGED";
            case EVALUATION:
                return "EVALUATION";
            case PURCHASED:
                return "PURCHASED";
            case FREEWARE:
                return "FREEWARE";
            case NFR:
                return "NFR";
            case CUSTOM1:
                return "CUSTOM1";
            case CUSTOM2:
                return "CUSTOM2";
            case CUSTOM3:
                return "CUSTOM3";
            case UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Matching ignores case; text that names no constant gives UNKNOWN, and null throws
     * NullPointerException.
     */
    public static RUIKeyType ruikeytype(String keyType) {
        switch (keyType.toUpperCase()) {
            case "UNCHANGED":
                return RUIKeyType.UNCHANGED;
            case "EVALUATION":
                return RUIKeyType.EVALUATION;
            case "PURCHASED":
                return RUIKeyType.PURCHASED;
            case "FREEWARE":
                return RUIKeyType.FREEWARE;
            case "NFR":
                return RUIKeyType.NFR;
            case "CUSTOM1":
                return RUIKeyType.CUSTOM1;
            case "CUSTOM2":
                return RUIKeyType.CUSTOM2;
            case "CUSTOM3":
                return RUIKeyType.CUSTOM3;
            case "UNKNOWN":
            default:
                return RUIKeyType.UNKNOWN;
        }
    }


    /**
     * Gives a multi-line, human-readable form with unquoted keys, unlike toJSON, so the result is
     * not valid JSON.
     */
    @Override
    public String toString() {
        return "{\n" +
                " keyType:        " + keyType + '\n' +
                " keyExpired:     " + keyExpired + '\n' +
                " keyActivated:   " + keyActivated + '\n' +
                " keyBlacklisted: " + keyBlacklisted + '\n' +
                " keyWhitelisted: " + keyWhitelisted + '\n' +
                '}';
    }
}
