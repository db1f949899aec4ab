/*
 * Holds the application's runtime-intelligence settings as plain strings and exposes them for JSON
 * output through Jackson-annotated getters. The copying constructor takes each value from an
 * RTIJavaAppConfiguration, and the getters hand those values back unchanged. The one exception is
 * the product key getter, which returns a fixed literal. Equality and hashing are both built on
 * the getters, so they follow what is exposed rather than the raw fields.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class RTIConfiguration {

    private String optout;
    private String reachout;
    private String reachoutPath;
    private String dataPath;
    private String eventFilterFilename;
    private String productName;
    private String productVersion;
    private String productBuild;
    private String productEdition;
    private String productLanguage;
    private String restEnable;
    private String callHomeTime;
    private String callHomeInterval;
    private String callHomeTransmitEnable;
    private String productId;
    private String productURL;
    /**
     * Set by the copying constructor but never returned. getProductKey yields a constant instead,
     * so this value is not visible to callers, to equals or to hashCode.
     */
    private String productKey;
    private String serviceName;
    private String displayName;

    /**
     * Leaves every field null, so every getter except getProductKey returns null on an instance
     * built this way.
     */
    public RTIConfiguration() {}

    /**
     * Takes each of the 19 values from the config's getters and keeps the returned strings as they
     * are. A null config throws NullPointerException on the first call.
     */
    public RTIConfiguration(RTIJavaAppConfiguration config) {
        optout = config.getOptout();
        reachout = config.getReachout();
        reachoutPath = config.getReachoutPath();
        dataPath = config.getDataPath();
        eventFilterFilename = config.getEventFilterFilename();
        productName = config.getProductName();
        productVersion = config.getProductVersion();
        productBuild = config.getProductBuild();
        productEdition = config.getProductEdition();
        productLanguage = config.getProductLanguage();
        productId = config.getProductId();
        productURL = config.getProductURL();
        productKey = config.getProductKey();
        serviceName = config.getServiceName();
        displayName = config.getDisplayName();
        restEnable = config.getRestEnable();
        callHomeTime = config.getCallHomeTime();
        callHomeInterval = config.getCallHomeInterval();
        callHomeTransmitEnable = config.getCallHomeTransmitEnable();
    }


    @JsonProperty
    public String getOptout() {
        return optout;
    }

    @JsonProperty
    public String getReachout() {
        return reachout;
    }

    @JsonProperty
    public String getReachoutPath() { return reachoutPath; }

    @JsonProperty
    public String getDataPath() { return dataPath; }

    @JsonProperty
    public String getEventFilterFilename() {
        return eventFilterFilename;
    }

    @JsonProperty
    public String getProductName() {
        return productName;
    }

    @JsonProperty
    public String getProductVersion() {
        return productVersion;
    }

    @JsonProperty
    public String getProductBuild() {
        return productBuild;
    }

    @JsonProperty
    public String getProductEdition() {
        return productEdition;
    }

    @JsonProperty
    public String getProductLanguage() {
        return productLanguage;
    }

    @JsonProperty
    public String getRestEnable() { return restEnable; }

    @JsonProperty
    public String getCallHomeTime() { return callHomeTime; }

    @JsonProperty
    public String getCallHomeInterval() { return callHomeInterval; }

    @JsonProperty
    public String getCallHomeTransmitEnable() { return callHomeTransmitEnable; }

    @JsonProperty
    public String getProductId() {
        return productId;
    }

    @JsonProperty
    public String getProductURL() {
        return productURL;
    }

    /**
     * Always returns the same literal whatever productKey holds, null included, so JSON built from
     * this getter never carries the stored key.
     */
    @JsonProperty
    public String getProductKey() {
        return "<obfuscated>";
    }

    @JsonProperty
    public String getServiceName() { return serviceName; }

    @JsonProperty
    public String getDisplayName() { return displayName; }

    @Override
    public boolean equals(Object o) {
        // The instanceof check accepts subclasses, and Objects.equals counts two nulls as equal.
        // Because fields are read through getters, the product key term always matches. For
        // example, two instances that differ only in productKey are equal.
        if (this == o) return true;
        if (!(o instanceof RTIConfiguration)) return false;
        RTIConfiguration that = (RTIConfiguration) o;
        return Objects.equals(getOptout(), that.getOptout()) &&
                Objects.equals(getReachout(), that.getReachout()) &&
                Objects.equals(getReachoutPath(), that.getReachoutPath()) &&
                Objects.equals(getDataPath(), that.getDataPath()) &&
                Objects.equals(getEventFilterFilename(), that.getEventFilterFilename()) &&
                Objects.equals(getProductName(), that.getProductName()) &&
                Objects.equals(getProductVersion(), that.getProductVersion()) &&
                Objects.equals(getProductBuild(), that.getProductBuild()) &&
                Objects.equals(getProductEdition(), that.getProductEdition()) &&
                Objects.equals(getProductLanguage(), that.getProductLanguage()) &&
                Objects.equals(getRestEnable(), that.getRestEnable()) &&
                Objects.equals(getCallHomeTime(), that.getCallHomeTime()) &&
                Objects.equals(getCallHomeInterval(), that.getCallHomeInterval()) &&
                Objects.equals(getCallHomeTransmitEnable(), that.getCallHomeTransmitEnable()) &&
                Objects.equals(getProductId(), that.getProductId()) &&
                Objects.equals(getProductURL(), that.getProductURL()) &&
                Objects.equals(getProductKey(), that.getProductKey()) &&
                Objects.equals(getServiceName(), that.getServiceName()) &&
                Objects.equals(getDisplayName(), that.getDisplayName());
    }

    @Override
    public int hashCode() {
        // Hashes the same 19 getter values that equals compares, so equal instances get equal
        // hashes. The product key adds the same constant to every instance.
        return Objects.hash(getOptout(), getReachout(), getReachoutPath(), getDataPath(), getEventFilterFilename(), getProductName(), getProductVersion(), getProductBuild(), getProductEdition(), getProductLanguage(), getRestEnable(), getCallHomeTime(), getCallHomeInterval(), getCallHomeTransmitEnable(), getProductId(), getProductURL(), getProductKey(), getServiceName(), getDisplayName());
    }
}
