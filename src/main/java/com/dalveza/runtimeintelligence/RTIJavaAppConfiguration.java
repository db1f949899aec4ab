/*
 * Holds the service's settings, bound by Jackson from Dropwizard's config file through the
 * annotated setters. Each value is kept as a raw string, and all but reachoutPath start as the
 * placeholder "default". The @NotNull and @Size constraints reject missing or empty values at load
 * time. isValid then checks formats through ValidationUtilities, and isInitialized reports whether
 * any setting still holds the placeholder. The is* methods parse the flag-like strings on demand.
 * Setting the product name also rebuilds a ProductInfo that supplies the derived id, URL, key,
 * service name and display name.
 */
package com.dalveza.runtimeintelligence;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.dalveza.runtimeintelligence.api.ProductInfo;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTIJavaAppConfiguration extends Configuration
{
	private static final Logger logger = LoggerFactory.getLogger(RTIJavaAppConfiguration.class);
    /**
     * Starts as a no-argument ProductInfo and is replaced on every setProductName call, so the
     * derived getters always follow the latest name.
     */
    private ProductInfo productInfo = new ProductInfo();

    @NotNull
    @Size(min = 1)
    private String optout = "default";

    @JsonProperty
    public String getOptout()
    {
        return optout;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "default", "yes" or
     * "1" all read as false.
     */
    public boolean isOptout()
    {
        return Boolean.parseBoolean(optout);
    }

    @JsonProperty
    public void setOptout(@NotNull @Size(min = 1) String optout)
    {
        this.optout = optout;
    }

    @NotNull
    @Size(min = 1)
    private String reachout = "default";

    @JsonProperty
    public String getReachout()
    {
        return reachout;
    }

    @JsonProperty
    public void setReachout(String reachout)
    {
        this.reachout = reachout;
    }

    public boolean isReachout()
    {
        // Parsed the same way as optout: only "true", ignoring case, turns reach-out on.
        return Boolean.parseBoolean(reachout);
    }

    @NotNull
    @Size(min = 1)
    private String reachoutPath;

    @JsonProperty
    public String getReachoutPath()
    {
        return reachoutPath;
    }

    @JsonProperty
    public void setReachoutPath(String reachoutPath)
    {
        this.reachoutPath = reachoutPath;
    }

    @NotNull
    @Size(min = 1)
    private String dataPath = "default";

    @NotNull
    @Size(min = 1)
    private String eventFilterFilename = "default";

    @JsonProperty
    public String getEventFilterFilename()
    {
        return eventFilterFilename;
    }

    @JsonProperty
    public void setEventFilterFilename(String eventfilterFilename) { this.eventFilterFilename = eventfilterFilename; }

    @JsonProperty
    public String getDataPath()
    {
        return dataPath;
    }

    @JsonProperty
    public void setDataPath(String dataPath)
    {
        this.dataPath = dataPath;
    }

    @NotNull
    @Size(min = 1)
    private String productName = "default";

    @JsonProperty
    public String getProductName()
    {
        return productName;
    }

    @JsonProperty
    public void setProductName(String productName)
    {
        this.productName = productName;
        // Rebuilding here keeps productId, productURL, productKey, serviceName and displayName
        // consistent with productName; the test instance gets them from its product name this way.
        this.productInfo = new ProductInfo(productName);
    }

    @NotNull
    @Size(min = 1)
    private String productVersion = "default";

    @JsonProperty
    public String getProductVersion()
    {
        return productVersion;
    }

    @NotNull
    @Size(min = 1)
    private String productBuild = "default";

    @JsonProperty
    public String getProductBuild()
    {
        return productBuild;
    }

    @NotNull
    @Size(min = 1)
    private String productEdition = "default";
    @NotNull
    @Size(min = 1)
    private String productLanguage = "default";

    @JsonProperty
    public String getProductEdition()
    {
        return productEdition;
    }

    @JsonProperty
    public String getProductLanguage()
    {
        return productLanguage;
    }

    @JsonProperty
    public String getProductId()
    {
        // Derived from productInfo rather than stored, so it has a getter but no setter and cannot
        // be set directly from the config file.
        return productInfo.getProductId();
    }

    @JsonProperty
    public String getProductURL() { return productInfo.getProductURL(); }

    @JsonProperty
    public String getProductKey()
    {
        return productInfo.getProductKey();
    }

    @JsonProperty
    public void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    @JsonProperty
    public void setProductBuild(String productBuild)
    {
        this.productBuild = productBuild;
    }

    @JsonProperty
    public void setProductEdition(String productEdition)
    {
        this.productEdition = productEdition;
    }

    @JsonProperty
    public void setProductLanguage(String productLanguage)
    {
        this.productLanguage = productLanguage;
    }


    @NotNull
    @Size(min = 1)
    private String restEnable = "default";

    @JsonProperty
    public String getRestEnable()
    {
        return restEnable;
    }

    public boolean isRestEnabled()
    {
        // The value is lower-cased before comparing, so "TRUE" or "True" enables REST, while
        // "default" and every other text read as disabled.
        return "true".equals(getRestEnable().toLowerCase());
    }

    @JsonProperty
    public void setRestEnable(String restEnable){this.restEnable = restEnable;}

    /*
    * CallHomeTransmitEnable
    * is used to enable or disable network transmission.
    *
    * This is different from optout.
    * */

    @NotNull
    @Size(min = 1)
    private String callHomeTransmitEnable = "default";

    @JsonProperty
    public String getCallHomeTransmitEnable(){return callHomeTransmitEnable;}

    public boolean isCallHomeEnabled()
    {
        // Only "true", ignoring case, enables transmission; this flag is separate from optout,
        // which has its own parser above.
        return Boolean.parseBoolean(getCallHomeTransmitEnable());
    }

    @JsonProperty
    public void setCallHomeTransmitEnable(String callHomeTransmitEnable)
    {
        this.callHomeTransmitEnable = callHomeTransmitEnable;
    }

    public RTIJavaAppConfiguration transmitDisable()
    {
        // Changes this shared instance in place, so every task and resource that holds it sees
        // transmission as disabled from then on. It returns this, so it can be chained, as in
        // getTestInstance(true).transmitDisable().
        callHomeTransmitEnable = "false";
        return this;
    }

    @NotNull
    @Size(min=1)
    private String callHomeTime = "default";

    @JsonProperty
    public String getCallHomeTime() { return callHomeTime; }

    @JsonProperty
    public void setCallHomeTime(String callHomeTime) { this.callHomeTime = callHomeTime; }

    @NotNull
    @Size(min=1)
    private String callHomeInterval = "default";

    @JsonProperty
    public String getCallHomeInterval()    { return callHomeInterval; }

    @JsonProperty
    public void setCallHomeInterval( String callHomeInterval )    { this.callHomeInterval = callHomeInterval; }

    @JsonProperty
    public String getServiceName()
    {
        return productInfo.getServiceName();
    }

    @JsonProperty
    public String getDisplayName()
    {
        return productInfo.getDisplayName();
    }

    @Override
    public String toString()
    {
        // Setting values come from their getters, and the last five lines come from productInfo.
        // The key line always shows a fixed placeholder, so the startup log that prints this
        // string never contains the key.
        StringBuilder sb = new StringBuilder()
            .append("\n    Configuration values in RTIConfiguration:\n")
            .append(String.format("      optout = '%s'\n", getOptout()))
            .append(String.format("      reachout = '%s'\n", getReachout()))
            .append(String.format("      reachoutPath = '%s'\n", getReachoutPath()))
            .append(String.format("      dataPath = '%s'\n", getDataPath()))
            .append(String.format("      eventfilterFilename = '%s'\n", getEventFilterFilename()))
            .append(String.format("      productName = '%s'\n", getProductName()))
            .append(String.format("      productVersion = '%s'\n", getProductVersion()))
            .append(String.format("      productBuild = '%s'\n", getProductBuild()))
            .append(String.format("      productEdition = '%s'\n", getProductEdition()))
            .append(String.format("      productLanguage = '%s'\n", getProductLanguage()))
            .append(String.format("      restEnable = '%s'\n", getRestEnable()))
            .append(String.format("      callHomeTransmitEnable = '%s'\n", getCallHomeTransmitEnable()))
            .append(String.format("      callHomeTime = '%s'\n", getCallHomeTime()))
            .append(String.format("      callHomeInterval = '%s'\n", getCallHomeInterval()))
            .append(String.format("      productId   = '%s'\n", getProductId()))
            .append(String.format("      productURL  = '%s'\n", getProductURL()))
            .append(String.format("      productKey  = '%s'\n", "(obfuscated)"))
            .append(String.format("      serviceName = '%s'\n", getServiceName()))
            .append(String.format("      displayName = '%s'\n", getDisplayName()))
            ;
        return sb.toString();
    }


    public boolean isValid()
    {
        // The && chain stops at the first failing check, so only that setting's error is logged.
        // For example, a bad optout hides a bad productVersion until optout is corrected and the
        // service is started again.
        boolean result =
            validateOptout() &&
            validateReachout() &&
            validateReachoutPath() &&
            validateDataPath() &&
            validateEventFilterFilename() &&
            validateProductName() &&
            validateProductVersion() &&
            validateProductBuild() &&
            validateProductEdition() &&
            validateProductLanguage() &&
            validateCallHomeTime() &&
            validateCallHomeInterval() &&
            validateIntervalAndTime();

        if (result)
        {
            logger.info("Configuration is valid.");
        }
        else
        {
            logger.error("Invalid configuration setting(s).");
        }
        return result;
    }

    public boolean isInitialized()
    {
        // Compares every setting against the literal placeholder "default" and checks no formats;
        // a value that isValid would reject still counts as set here.
        return  !"default".equals(optout) &&
                !"default".equals(reachout) &&
                !"default".equals(reachoutPath) &&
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
                !"default".equals(callHomeInterval);
    }

    public static RTIJavaAppConfiguration getTestInstance(boolean connected)
    {
        // Builds a complete configuration without a config file. setProductName also builds
        // productInfo. Passing connected=true stores "true", so isCallHomeEnabled returns true,
        // and false stores "false".
        RTIJavaAppConfiguration rtijac = new RTIJavaAppConfiguration();
        rtijac.setOptout("false");
        rtijac.setReachout("true");
        rtijac.setReachoutPath("./reachout");
        rtijac.setDataPath("./foo");
        rtijac.setEventFilterFilename("./eventfilter.json");
        rtijac.setProductName("DalvezaUTSTest");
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

    private boolean validateOptout()
    {
        // Each validator below follows this pattern: it logs the setting's name with the rejected
        // value quoted and returns false, so isValid stops and logs its general error.
        if (!ValidationUtilities.validateTrueFalse(optout))
        {
            logger.error("Configuration value for optout is invalid ('{}')", optout);
            return false;
        }
        return true;
    }

    private boolean validateReachout()
    {
        if (!ValidationUtilities.validateTrueFalse(reachout))
        {
            logger.error("Configuration value for reachout is invalid ('{}')", reachout);
            return false;
        }
        return true;
    }

    private boolean validateDataPath()
    {
        if (!ValidationUtilities.validatePath(dataPath))
        {
            logger.error("Configuration value for dataPath is invalid ('{}')", dataPath);
            return false;
        }
        return true;
    }

    private boolean validateReachoutPath()
    {
        if (!ValidationUtilities.validatePath(reachoutPath))
        {
            logger.error("Configuration value for reachoutPath is invalid ('{}')", reachoutPath);
            return false;
        }
        return true;
    }

    private boolean validateEventFilterFilename()
    {
        // Checked with validateFilename, not validatePath as used for dataPath and reachoutPath.
        if (!ValidationUtilities.validateFilename(eventFilterFilename))
        {
            logger.error("Configuration value for eventFilterFilename is invalid ('{}')", eventFilterFilename);
            return false;
        }
        return true;
    }

    private boolean validateProductName()
    {
        if (!ValidationUtilities.validateProductName(productName))
        {
            logger.error("Configuration value for productName is invalid ('{}')", productName);
            return false;
        }
        return true;
    }

    private boolean validateProductVersion()
    {
        // For example, the test instance's "1.0.0" is what this check receives.
        if (!ValidationUtilities.validateVersion(productVersion))
        {
            logger.error("Configuration value for productVersion is invalid ('{}')", productVersion);
            return false;
        }
        return true;
    }

    private boolean validateProductBuild()
    {
        // TBD - determine if build values have constraints.
        return true;
    }

    private boolean validateProductEdition()
    {
        // TBD - determine if edition values have constraints.
        return true;
    }

    private boolean validateProductLanguage()
    {
        // TBD - determine if language values have constraints.
        return true;
    }

    private boolean validateCallHomeTime()
    {
        if (!ValidationUtilities.validateTime(callHomeTime))
        {
            logger.error("Configuration value for callHomeTime is invalid ('{}')", callHomeTime);
            return false;
        }
        return true;
    }

    private boolean validateCallHomeInterval()
    {
        if (!ValidationUtilities.validateInterval(callHomeInterval))
        {
            logger.error("Configuration value for callHomeInterval is invalid ('{}')", callHomeInterval);
            return false;
        }
        return true;
    }

    private boolean validateIntervalAndTime()
    {
        // A cross-field check that depends on both values; unlike the validators above, this
        // method logs nothing itself before returning its result.
        return ValidationUtilities.validateTimeOrInterval(callHomeInterval, callHomeTime);
    }
}
