/*
 * A license message named CheckLicense that carries the five server license fields and inherits
 * all serialization and validation from AbstractServerLicense, adding no state of its own.
 */
package com.dalveza.runtimeintelligence.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.dropwizard.validation.ValidationMethod;

public class CheckLicense extends AbstractServerLicense implements RTIMessageIF {

    public CheckLicense() {
    }

    /**
     * Passes all five values to the parent constructor in the same order.
     */
    public CheckLicense(String productname, String licensekey, String licensetype, String licenseduration, String licensedateassigned) {
        super(productname, licensekey, licensetype, licenseduration, licensedateassigned);
    }

    /**
     * Each isValid override repeats the parent's annotations and delegates unchanged, so a failing
     * check still throws IllegalArgumentException from the parent.
     */
    @Override
    @ValidationMethod(message = "product name must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidProductname() {
        return super.isValidProductname();
    }

    @Override
    @ValidationMethod(message = "license key must be six alphanumeric groups of four separated by '-'")
    @JsonIgnore
    public boolean isValidLicenseKey() {
        return super.isValidLicenseKey();
    }

    @Override
    @ValidationMethod(message = "license type must be permanent, evaluation, or expired")
    @JsonIgnore
    public boolean isValidLicensetype() {
        return super.isValidLicensetype();
    }

    @Override
    @ValidationMethod(message = "license duration must be 30, 60, or forever")
    @JsonIgnore
    public boolean isValidLicenseduration() {
        return super.isValidLicenseduration();
    }

    @Override
    @ValidationMethod(message = "license date assigned must be >1990, <2100, have month<12, and day<31.")
    @JsonIgnore
    public boolean isValidLicensedateassigned() {
        return super.isValidLicensedateassigned();
    }

    /**
     * This name becomes the prefix of toString output, e.g. CheckLicense {...}.
     */
    @Override
    public String messageName() {
        return "CheckLicense";
    }
}
