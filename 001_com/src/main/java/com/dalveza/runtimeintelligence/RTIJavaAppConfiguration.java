package com.dalveza.runtimeintelligence;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.dalveza.runtimeintelligence.api.ProductInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration class for the RTIJava package.
 */
public class RTIJavaAppConfiguration extends Configuration {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RTIJavaAppConfiguration.class);

    private ProductInfo productInfo;
    @NotNull
    @Size(min = 1)
    private String optout = "default";
    @NotNull
    @Size(min = 1)
    private String dataPath = "default";
    @NotNull
    @Size(min = 1)
    private String eventFilterFilename = "default";
    @NotNull
    @Size(min = 1)
    private String productName = "default";
    @NotNull
    @Size(min = 1)
    private String productVersion = "default";
    @NotNull
    @Size(min = 1)
    private String productBuild = "default";
    @NotNull
    @Size(min = 1)
    private String productEdition = "default";
    @NotNull
    @Size(min = 1)
    private String productLanguage = "default";
    private String productId = "default";
    private String productURL = "default";
    private String productKey = "default";
    private String serviceName = "default";
    private String displayName = "default";
    @NotNull
    @Size(min = 1)
    private String restEnable = "default";
    @NotNull
    @Size
    (min = 1)
    private String callHomeTransmitEnable = "default";
    @NotNull
    @Size(min = 1)
    private String callHomeTime = "default";
    @NotNull
    @Size(min = 1)
    private String callHomeInterval = "default";


    @JsonProperty
    public String getOptout() {
        return optout;
    }

    public boolean isOptout() {
        return Boolean.parseBoolean(optout);
    }

    @JsonProperty
    public void setOptout(@NotNull @Size(min = 1) String optout) {
        this.optout = optout;
    }

    @JsonProperty
    public String getEventFilterFilename() {
        return eventFilterFilename;
    }

    @JsonProperty
    public void setEventFilterFilename(String eventfilterFilename) {
        this.eventFilterFilename = eventfilterFilename;
    }

    @JsonProperty
    public String getDataPath() {
        return dataPath;
    }

    @JsonProperty
    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    @JsonProperty
    public String getProductName() {
        return productName;
    }

    @JsonProperty
    public void setProductName(String productName) {
        this.productName = productName;
        productInfo = new ProductInfo(productName);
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
    public String getProductId() {
        return this.productInfo.getProductId();
    }

    @JsonProperty
    public String getProductURL() {
        return this.productInfo.getProductURL();
    }

    @JsonProperty
    public String getProductKey() {
        return this.productInfo.getProductKey();
    }

    @JsonProperty
    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @JsonProperty
    public void setProductBuild(String productBuild) {
        this.productBuild = productBuild;
    }

    @JsonProperty
    public void setProductEdition(String productEdition) {
        this.productEdition = productEdition;
    }

    @JsonProperty
    public void setProductLanguage(String productLanguage) {
        this.productLanguage = productLanguage;
    }

    @JsonProperty
    public String getRestEnable() {
        return this.restEnable;
    }

    public boolean isRestEnabled() {
        return "true".equals(getRestEnable().toLowerCase());
    }

    @JsonProperty
    public void setRestEnable(String restEnable) {
        this.restEnable = restEnable;
    }

    @JsonProperty
    public String getCallHomeTransmitEnable() {
        return callHomeTransmitEnable;
    }

    public boolean isCallHomeEnabled() {
        return Boolean.parseBoolean(getCallHomeTransmitEnable());
    }

    @JsonProperty
    public void setCallHomeTransmitEnable(String callHomeTransmitEnable) {
        this.callHomeTransmitEnable = callHomeTransmitEnable;
    }

    public RTIJavaAppConfiguration transmitDisable() {
        this.callHomeTransmitEnable = "false";
        return this;
    }

    @JsonProperty
    public String getCallHomeTime() {
        return callHomeTime;
    }

    @JsonProperty
    public void setCallHomeTime(String callHomeTime) {
        this.callHomeTime = callHomeTime;
    }

    @JsonProperty
    public String getCallHomeInterval() {
        return callHomeInterval;
    }

    @JsonProperty
    public void setCallHomeInterval(String callHomeInterval) {
        this.callHomeInterval = callHomeInterval;
    }

    @JsonProperty
    public String getServiceName() {
        return this.productInfo.getServiceName();
    }

    @JsonProperty
    public String getDisplayName() {
        return this.productInfo.getDisplayName();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n")
                .append("    Configuration values in RTIConfiguration:\n")
                .append(String.format("      optout = '%s'\n", this.getOptout()))
                .append(String.format("      dataPath = '%s'\n", this.getDataPath()))
                .append(String.format("      eventfilterFilename = '%s'\n", this.getEventFilterFilename()))
                .append(String.format("      productName = '%s'\n", this.getProductName()))
                .append(String.format("      productVersion = '%s'\n", this.getProductVersion()))
                .append(String.format("      productBuild = '%s'\n", this.getProductBuild()))
                .append(String.format("      productEdition = '%s'\n", this.getProductEdition()))
                .append(String.format("      productLanguage = '%s'\n", this.getProductLanguage()))
                .append(String.format("      restEnable = '%s'\n", this.getRestEnable()))
                .append(String.format("      callHomeTransmitEnable = '%s'\n", this.getCallHomeTransmitEnable()))
                .append(String.format("      callHomeTime = '%s'\n", this.getCallHomeTime()))
                .append(String.format("      callHomeInterval = '%s'\n", this.getCallHomeInterval()))
                .append(String.format("      productId   = '%s'\n", getProductId()))
                .append(String.format("      productURL  = '%s'\n", this.getProductURL()))
                .append(String.format("      productKey  = '%s'\n", "(obfuscated)"))
                .append(String.format("      serviceName = '%s'\n", this.getServiceName()))
                .append(String.format("      displayName = '%s'\n", this.getDisplayName()));
        return sb.toString();
    }

    /**
     * Validate the values in this class.  Implied configuration is the the configuration contains plausible values
     * for all the parameters to RTI.  The values are not checked against the data being reported to RTI.
     */
    public boolean isValid() {
        boolean result = (validateOptout() && validateDataPath() && validateEventFilterFilename() &&
                validateProductName() && validateProductVersion() && validateProductBuild() &&
                validateProductEdition() && validateProductLanguage() && validateCallHomeTime() &&
                validateCallHomeInterval() && validateIntervalAndTime());
        if (result) {
            logger.info("Configuration is valid.");
        } else {
            logger.error("Invalid configuration setting(s).");
        }
        return result;
    }

    public boolean isInitialized() {
        return (!"default".equals(optout) &&
                !"default".equals(dataPath) &&
                !"default".equals(eventFilterFilename) &&
                !"default".equals(productName) &&
                !"default".equals(productVersion) &&
                !"default".equals(productBuild) &&
                !"default".equals(productEdition) &&
                !"default".equals(productLanguage) &&
                !"default".equals(restEnable) &&
                !"default".equals(callHomeTransmitEnable) &&
                !"default".equals(callHomeTime) &&
                !"default".equals(callHomeInterval)
        );
    }

    public static RTIJavaAppConfiguration getTestInstance(boolean connected) {
        RTIJavaAppConfiguration rtijac = new RTIJavaAppConfiguration();
        rtijac.setOptout("false");
        rtijac.setDataPath("./foo");
        rtijac.setEventFilterFilename("./eventfilter.json");
        rtijac.setProductName("CelartemSample");
        rtijac.setProductVersion("1.0.0");
        rtijac.setProductBuild("bigbuild");
        rtijac.setProductEdition("bigedition");
        rtijac.setProductLanguage("Americanese");
        rtijac.setRestEnable("true");
        rtijac.setCallHomeTransmitEnable(Boolean.toString(connected));
        rtijac.setCallHomeTime("12:00");
        rtijac.setCallHomeInterval("60");
        return rtijac;
    }

    private boolean validateOptout() {
        return ValidationUtilities.validateTrueFalse(this.optout);
    }

    private boolean validateDataPath() {
        return ValidationUtilities.validatePath(this.dataPath);
    }

    private boolean validateEventFilterFilename() {
        return ValidationUtilities.validateFilename(this.eventFilterFilename);
    }

    private boolean validateProductName() {
        return ValidationUtilities.validateProductName(this.productName);
    }

    private boolean validateProductVersion() {
        return ValidationUtilities.validateVersion(productVersion);
    }

    private boolean validateProductBuild() {
        return true;
    }

    private boolean validateProductEdition() {
        return true;
    }

    private boolean validateProductLanguage() {
        return true;
    }

    private boolean validateCallHomeTime() {
        return ValidationUtilities.validateTime(this.callHomeTime);
    }

    private boolean validateCallHomeInterval() {
        return ValidationUtilities.validateInterval(this.callHomeInterval);
    }

    private boolean validateIntervalAndTime() {
        return ValidationUtilities.validateTimeOrInterval(this.callHomeInterval, this.callHomeTime);
    }

}
