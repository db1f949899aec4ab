/*
 * Holds the five string fields of a server license message, checks them with bean-validation
 * annotations plus Dropwizard validation methods that delegate to ValidationUtilities, and renders
 * them as a flat JSON object. Subclasses supply only the message name. The constructor fills the
 * fields and the isValid methods check them. toJSON walks classMembers to emit each field as a
 * quoted string, and toString puts the subclass's message name in front of that JSON.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public abstract class AbstractServerLicense implements RTIMessageIF {
    /**
     * Each of the five fields must be non-null and at least one character long, and the isValid
     * methods below add format rules on top of these annotation checks.
     */
    @NotNull
    @Size(min = 1)
    private String productname;
    @NotNull
    @Size(min = 1)
    private String licensekey;
    @NotNull
    @Size(min = 1)
    private String licensetype;
    @NotNull
    @Size(min = 1)
    private String licenseduration;
    @NotNull
    @Size(min = 1)
    private String licensedateassigned;

    /**
     * The name returned here becomes the prefix of toString output.
     */
    @Override
    abstract public String messageName();

    @JsonProperty("productname")
    public String getProductname() {
        return productname;
    }

    @JsonProperty("licensekey")
    public String getLicensekey() {
        return licensekey;
    }

    @JsonProperty("licensetype")
    public String getLicensetype() {
        return licensetype;
    }

    @JsonProperty("licenseduration")
    public String getLicenseduration() {
        return licenseduration;
    }

    @JsonProperty("licensedateassigned")
    public String getLicensedateassigned() {
        return licensedateassigned;
    }

    public AbstractServerLicense() {
    }

    public AbstractServerLicense(String productname, String licensekey, String licensetype, String licenseduration, String licensedateassigned) {
        this.productname = productname;
        this.licensekey = licensekey;
        this.licensetype = licensetype;
        this.licenseduration = licenseduration;
        this.licensedateassigned = licensedateassigned;
    }

    /**
     * Dropwizard runs this during validation. It returns true when the check passes and otherwise
     * throws IllegalArgumentException with the same text as the annotation message, so it returns
     * true or throws. The four checks below follow the same pattern.
     */
    @ValidationMethod(message = "product name must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidProductname() {
        if (!ValidationUtilities.validateString("product name", productname))
            throw new IllegalArgumentException("product name must be <= 128 alphanumeric, hyphen, or underscore characters");
        return true;
    }

    @ValidationMethod(message = "license key must be six alphanumeric groups of four separated by '-'")
    @JsonIgnore
    public boolean isValidLicenseKey() {
        if (!ValidationUtilities.validateProductKey(licensekey))
            throw new IllegalArgumentException("license key must be six alphanumeric groups of four separated by '-'");
        return true;
    }

    @ValidationMethod(message = "license type must be permanent, evaluation, or expired")
    @JsonIgnore
    public boolean isValidLicensetype() {
        if (!ValidationUtilities.validateLicenseType(licensetype))
            throw new IllegalArgumentException("license type must be permanent, evaluation, or expired");
        return true;
    }

    @ValidationMethod(message = "license duration must be 30, 60, or forever")
    @JsonIgnore
    public boolean isValidLicenseduration() {
        if (!ValidationUtilities.validateLicenseDuration(licenseduration))
            throw new IllegalArgumentException("license duration must be 30, 60, or forever");
        return true;
    }

    @ValidationMethod(message = "license date assigned must be >1990, <2100, have month<12, and day<31.")
    @JsonIgnore
    public boolean isValidLicensedateassigned() {
        if (!ValidationUtilities.validateDate(licensedateassigned))
            throw new IllegalArgumentException("license date assigned must be >1990, <2100, have month<12, and day<31.");
        return true;
    }

    /**
     * Maps a day count to a duration string. Values from 1 to 60 give the number itself (45 gives
     * "45"), values above 60 give "forever", and 0 or any negative value gives "0".
     */
    private String calculateLicenseDuration(int days) {
        if (days > 0 && days <= 60)
            return Integer.toString(days);
        if (days > 60)
            return "forever";
        return "0";
    }

    /**
     * Uses the same thresholds as calculateLicenseDuration: 45 gives evaluation, 90 gives
     * permanent, and 0 or below gives expired.
     */
    private String deduceLicenseType(int daysRemaining) {
        if (daysRemaining > 0 && daysRemaining <= 60)
            return "evaluation";
        if (daysRemaining > 60)
            return "permanent";
        return "expired";
    }

    /**
     * Return a Json string representing this message
     */
    public String toJSON() {
        // Wraps the comma-joined members in braces, giving e.g.
        // {"productname":"X","licensekey":"..."} with keys in classMembers order.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(listToJSON(classMembers()));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Return a descriptive string for this message
     */
    @Override
    public String toString() {
        return messageName() + " " + toJSON();
    }

    /**
     * Emits each entry as "key":"value" and puts a comma before every entry after the first.
     * Values are appended as they are, so a null field appears as "null" in quotes, and an empty
     * list gives an empty string.
     */
    private String listToJSON(List<Map.Entry<String, String>> members) {
        boolean firstMember = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> member : members) {
            sb.append(firstMember ? "" : ",")
                    .append("\"")
                    .append(member.getKey())
                    .append("\"")
                    .append(":")
                    .append("\"")
                    .append(member.getValue())
                    .append("\"");
            firstMember = false;
        }
        return sb.toString();
    }

    /**
     * Builds a new list on each call by reading through the getters, and its entry order sets the
     * key order of toJSON output.
     */
    List<Map.Entry<String, String>> classMembers() {
        List<Map.Entry<String, String>> members = new ArrayList<>();

        members.add(new AbstractMap.SimpleEntry<>("productname", getProductname()));
        members.add(new AbstractMap.SimpleEntry<>("licensekey", getLicensekey()));
        members.add(new AbstractMap.SimpleEntry<>("licensetype", getLicensetype()));
        members.add(new AbstractMap.SimpleEntry<>("licenseduration", getLicenseduration()));
        members.add(new AbstractMap.SimpleEntry<>("licensedateassigned", getLicensedateassigned()));

        return members;
    }
}
