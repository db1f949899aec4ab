/*
 * Carries a client key's type and four status flags as strings, exposes them under fixed JSON
 * property names, and checks them with bean-validation annotations plus Dropwizard validation
 * methods. Unlike the server license messages, these checks return the ValidationUtilities result
 * directly, so a failed check is reported through the annotation message instead of an exception.
 * toString gives a quoted key-value listing rather than JSON.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class ClientBasedLicense implements RTIMessageIF {
    /**
     * All five fields must be non-null and non-empty. keytype is checked against a type list and
     * the other four against a shared status list.
     */
    @NotNull
    @Size(min = 1)
    private String keytype;
    @NotNull
    @Size(min = 1)
    private String keyExpired;
    @NotNull
    @Size(min = 1)
    private String keyActivated;
    @NotNull
    @Size(min = 1)
    private String keyBlacklisted;
    @NotNull
    @Size(min = 1)
    private String keyWhitelisted;

    public ClientBasedLicense() {

    }

    public ClientBasedLicense(String keytype, String keyExpired, String keyActivated, String keyBlacklisted, String keyWhitelisted) {
        this.keytype = keytype;
        this.keyExpired = keyExpired;
        this.keyActivated = keyActivated;
        this.keyBlacklisted = keyBlacklisted;
        this.keyWhitelisted = keyWhitelisted;
    }

    @JsonProperty("keytype")
    public String getKeytype() {
        return keytype;
    }

    @JsonProperty("keyExpired")
    public String getKeyExpired() {
        return keyExpired;
    }

    @JsonProperty("keyActivated")
    public String getKeyActivated() {
        return keyActivated;
    }

    @JsonProperty("keyBlacklisted")
    public String getKeyBlacklisted() {
        return keyBlacklisted;
    }

    @JsonProperty("keyWhitelisted")
    public String getKeyWhitelisted() {
        return keyWhitelisted;
    }

    /**
     * Dropwizard treats a false return as a violation and reports this message.
     */
    @ValidationMethod(message = "license key type must be: UNCHANGED, EVALUATION, PURCHASED, NFR, CUSTOM1, CUSTOM2, CUSTOM3")
    @JsonIgnore
    public boolean isValidKeytype() {
        return ValidationUtilities.validateKeytype(keytype);
    }

    /**
     * The four status flags share one check through validateKeyStatus, and only the field being
     * read differs.
     */
    @ValidationMethod(message = "license status must be UNCHANGED, YES, or NO")
    @JsonIgnore
    public boolean isValidLicenseExpired() {
        return ValidationUtilities.validateKeyStatus(keyExpired);
    }

    @ValidationMethod(message = "license status must be UNCHANGED, YES, or NO")
    @JsonIgnore
    public boolean isValidLicenseActivated() {
        return ValidationUtilities.validateKeyStatus(keyActivated);
    }

    @ValidationMethod(message = "license status must be UNCHANGED, YES, or NO")
    @JsonIgnore
    public boolean isValidLicenseBlacklisted() {
        return ValidationUtilities.validateKeyStatus(keyBlacklisted);
    }

    @ValidationMethod(message = "license status must be UNCHANGED, YES, or NO")
    @JsonIgnore
    public boolean isValidLicenseWhitelisted() {
        return ValidationUtilities.validateKeyStatus(keyWhitelisted);
    }

    @Override
    public String messageName() {
        return "ClientBasedLicense";
    }

    @Override
    public String toString() {
        // Produces e.g. ClientBasedLicense { 'keytype'='EVALUATION', 'keyExpired'='NO', ... } with
        // each value in single quotes; a null field prints as null.
        return "ClientBasedLicense { " +
                "'keytype'='" + keytype + '\'' +
                ", 'keyExpired'='" + keyExpired + '\'' +
                ", 'keyActivated'='" + keyActivated + '\'' +
                ", 'keyBlacklisted'='" + keyBlacklisted + '\'' +
                ", 'keyWhitelisted'='" + keyWhitelisted + '\'' +
                " }";
    }
}
