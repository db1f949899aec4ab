package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.Utilities.FileUtilities;
import com.mitera.rui.sdk.RUIExceptionEvent;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.RUIMessageType;
import com.mitera.rui.sdk.RUINameValuePair;
import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.RUIReachOutHandler;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;
import com.mitera.rui.sdk.RUIState;
import com.mitera.rui.sdk.core.SDKImpl;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Facade that simplifies the interface to the Mitera Runtime Intelligence SDK.
 * It also buffers the SDK from methods that can throw exceptions.
 *
 * In the Mitera implementation, CallHome API calls are associated with specific states:
 *
 UNINITIALIZED,               // Object is uninitialized
 CONFIG_LOADING,              // Object is loading config file.
 CONFIG_INITIALIZED_NOT_STARTED, // Config is ok, SDK not started
 SHUTTING_DOWN,               // Object is shutting down SDK
 RUNNING,        // SDK is running
 STOPPED,        // SDK has been stopped during runtime
 OPTED_OUT       // SDK is opted-out
 *
 * The API methods are called in the following order:
 1. createConfig - must be called first
 2. setProductData - optional
 3. setInstallationData - optional
 4. setLicenseData - optional
 5. setProxy - optional
 6. startSDK - must start SDK before tracking usage
 7. changeSessionID - optional
 8. trackException, trackEvent, trackEventNumeric, trackEventText (multiple calls)
 9. stopSDK or optOut - must call to avoid data loss
 10. ~SDKImpl destructor - must call to release resources

 Any REST API method called out of sequence for the current state will be ignored
 (i.e., calling trackEventText in the UNINITIALIZED state)
 */

public class CallHomeConnection {
    private final Logger logger = LoggerFactory.getLogger(CallHomeConnection.class);

    private final RTIJavaAppConfiguration configuration;
    public RTIJavaAppConfiguration getConfiguration() {
        return configuration;
    }

    /** Result of the last call to the faux SDK; used in unit testing */
    private static RUIResult ruiResult = RUIResult.OK;

    /** State of the faux SDK; used in unit testing */
    private static RUIState ruiState = RUIState.UNINITIALIZED;

    /** Used in unit testing with the faux SDK implementation */
    private static List<RUIKeyData> licenseList;

    /**
     * Used only for unit testing.
     * Resets the faux SDK to the uninitialized state; the result is SDK_OPTED_OUT
     * if the configuration is opted out, OK otherwise.
     *
     * @return this connection
     */
    public CallHomeConnection testInit() {
        if (configuration.isOptout()) {
            ruiResult = RUIResult.SDK_OPTED_OUT;
        } else {
            ruiResult = RUIResult.OK;
        }
        ruiState = RUIState.UNINITIALIZED;
        return this;
    }

    /** Auto reach-out registration flag passed to createConfig. */
    private boolean registerAutoReachOut = false;

    /** Multi-session setting passed to createConfig. */
    private boolean multiSessionSetting = false;

    /**
     * Protocol used to communicate with the Mitera server.
     */
    private RUIProtocol callHomeProtocol = RUIProtocol.HTTP_PLUS_ENCRYPTION;

    /** If true, send data to the Mitera server. */
    private boolean transmitEnable;
    public boolean isTransmitEnable() {
        return transmitEnable;
    }

    /** SDK abstracts the Mitera servers. */
    private RUISDK ruiSDK;
    public RUISDK getRuiSDK() {
        return ruiSDK;
    }

    /**
     * Production constructor.
     * Using this ctor will send data to the Mitera server.
     * The communications mode created by this default ctor is disabled
     * unless the Java config file has callHomeEnabled set to true.
     *
     * @param configuration      -- Java config file
     */
    public CallHomeConnection(RTIJavaAppConfiguration configuration) {
        this(configuration, null);
    }

    /**
     * Test constructor. Used with the faux SDK from getTestSDK to stub Mitera SDK functionality.
     *
     * @param configuration     -- Java config file
     * @param ruiSDK             -- SDK object, or null to create an SDKImpl
     */
    public CallHomeConnection(RTIJavaAppConfiguration configuration, RUISDK ruiSDK) {
        logger.info("*** Initializing CallHome connection ***");
        this.configuration = configuration;
        logger.info("\n    SDKImpl({})", registerAutoReachOut);
        this.ruiSDK = (ruiSDK == null) ? new SDKImpl(false) : ruiSDK;
        transmitEnable = configuration.isCallHomeEnabled();
        if (isTransmitEnable()) {
            logger.info("Mitera SDK version is {}", this.ruiSDK.getSDKVersion());
        } else {
            logger.info("*** Transmission of CallHome data to Mitera is not enabled. ***");
            logger.info("API calling sequence and parameters will be displayed.");
        }

        try {
            throwError(createConfig(this.configuration));
            throwError(setProductData(this.configuration));
            throwError(setProductEdition(this.configuration));
            throwError(setProductLanguage(this.configuration));
            throwError(setProductVersion(this.configuration));
            throwError(setProductBuildNumber(this.configuration));
        } catch (Exception e)  {
            logger.error("CallHome service has not been initialized.");
            logger.error("Error code: " + e.toString());
        }
    }

    /**
     * Throw an exception with a detailed error message for the habitual error return.
     * Note: RUIResult.SDK_NOT_STARTED is returned if not in "transmit data" mode.
     * @param result -- SDK REST API result code
     * @throws Exception -- with a detailed error message
     */
    private void throwError(RUIResult result) throws Exception {
        if (result == RUIResult.SDK_NOT_STARTED) {
            return;
        }
        if (result == RUIResult.SDK_OPTED_OUT) {
            return;
        }

        if (result != RUIResult.OK) {
            CallHomeStatus.checkRUIResult(result);
            throw new Exception("Error in Mitera API: " + CallHomeStatus.RuiResult(result));
        }
    }

    /**
     * This is the first API method that should be called. State must be UNINITIALIZED.
     *
     * @param configuration     -- Java config file
     * @return  result -- SDK REST API result code
     */
    public RUIResult createConfig(RTIJavaAppConfiguration configuration) {
        logger.info("\n    createConfig(\n"
                +   String.format("        configFilePath='%s',\n",     configuration.getDataPath())
                +   String.format("        productId='%s',\n",          configuration.getProductId())
                +   String.format("        productName='%s',\n",        configuration.getProductName())
                +   String.format("        productURL='%s',\n",         configuration.getProductURL())
                +   String.format("        callHomeProtocol='%s',\n",   callHomeProtocol)
                +   String.format("        productKey='%s',\n",         "(obfuscated)")
                +   String.format("        multiSessionSetting='%b',\n", multiSessionSetting)
                +   String.format("        registerAutoReachOut='%b')", registerAutoReachOut));


        try {
            FileUtilities.createDataDirectory(configuration.getDataPath());
        } catch (Exception e) {
            logger.error("Can't create data directory; cannot connect to back-end server.");
            return RUIResult.SDK_NOT_STARTED;
        }

        if (isTransmitEnable()) {
            try {
                RUIResult result = ruiSDK.createConfig(
                                                        configuration.getDataPath(),
                                                        configuration.getProductId(),
                                                        configuration.getProductName(),
                                                        configuration.getProductURL(),
                                                        callHomeProtocol,
                                                        configuration.getProductKey(),
                                                        multiSessionSetting,
                                                        registerAutoReachOut);

                logger.info("    Status: {} State: {}", result, ruiSDK.getState());
                return result;
            } catch (Exception e) {
                logger.error("Can't create SDK configuration; cannot connect to back-end server.");
                logger.info("Status: {} State: {}", "(status uncertain)", ruiSDK.getState());
                return RUIResult.SDK_NOT_STARTED;
            }
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Set all product data. State must be CONFIG_INITIALIZED_NOT_STARTED.
     * Must be called before startSDK.
     *
     * @param configuration     -- Java config file
     * @return result -- SDK REST API result code
     */
    public RUIResult setProductData(RTIJavaAppConfiguration configuration) {
        logger.info("\n    setProductData( \n"
                +   String.format("        productEdition='%s'\n",      configuration.getProductEdition())
                +   String.format("        productLanguage='%s'\n",     configuration.getProductLanguage())
                +   String.format("        productVersion='%s'\n",      configuration.getProductVersion())
                +   String.format("        productBuildNum='%s')\n",    configuration.getProductBuild()));

        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.setProductData(
                                                configuration.getProductEdition(),
                                                configuration.getProductLanguage(),
                                                configuration.getProductVersion(),
                                                configuration.getProductBuild());
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Set the edition of this product. Optional.
     * As an alternative, use setProductData.
     *
     * @param configuration     -- Java config file
     * @return result -- SDK REST API result code
     */
    public RUIResult setProductEdition(RTIJavaAppConfiguration configuration) {
        logger.info("\n    setProductEdition('{}')", configuration.getProductEdition());
        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.setProductEdition(configuration.getProductEdition());
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Set the language of this product. Optional.
     * As an alternative, use setProductData.
     *
     * @param configuration     -- Java config file
     * @return result -- SDK REST API result code
     */
    public RUIResult setProductLanguage(RTIJavaAppConfiguration configuration) {
        logger.info("\n    setProductLanguage('{}')", configuration.getProductLanguage());
        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.setProductLanguage(configuration.getProductLanguage());
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Set the version of this product. Optional.
     * As an alternative, use setProductData.
     *
     * @param configuration     -- Java config file
     * @return result -- SDK REST API result code
     */
    public RUIResult setProductVersion(RTIJavaAppConfiguration configuration) {
        logger.info("\n    setProductVersion('{}')", configuration.getProductVersion());
        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.setProductVersion(configuration.getProductVersion());
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Set the build number of this product. Optional.
     * As an alternative, use setProductData.
     *
     * @param configuration     -- Java config file
     * @return result -- SDK REST API result code
     */
    public RUIResult setProductBuildNumber(RTIJavaAppConfiguration configuration) {
        logger.info("\n    setProductBuildNumber('{}')", configuration.getProductBuild());
        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.setProductBuildNumber(configuration.getProductBuild());
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }


    /**
     * Starting the SDK.
     *
     * @return result -- SDK REST API result code
     */
    public RUIResult startSDK() {
        logger.info("\n    startSDK");

        if (configuration.isOptout()) {
            System.err.println("*** Optout called in startSDK(1) ***");
            optOut();
        }

        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.startSDK();
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Opt-out by this user
     * @return result -- SDK REST API result code
     */
    public RUIResult optOut() {
        RUIState ruiState = ruiSDK.getState();
        logger.info("*** opting out ***");
        logger.info("UsageInfo connection state: {}", CallHomeStatus.RuiState(ruiState));
        if (isOptedOut()) {
            logger.info("UsageInfo is already opted out.");
            return RUIResult.SDK_OPTED_OUT;
        }

        if (isTransmitEnable()) {
            configuration.setOptout("true");
            RUIResult result = ruiSDK.optOut();

            logger.info("\n    optout");
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            switch (result) {
                case OK:
                    logger.info("UsageInfo is opted out.");
                    break;
                case SDK_ALREADY_STARTED:
                    logger.info("UsageInfo will remain opted out until the server is restarted.");
                    break;
                case SDK_ALREADY_STOPPED:
                    logger.info("UsageInfo optout request ignored; server is disconnected.");
                    break;
                default:
                    logger.info("UsageInfo remote server is in an unknown error condition.");
            }

            return result;
        } else {
            logger.info("optout call ignored; server is offline.");
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * Returns true if the user has opted out of this application's usage of UsageInfo.
     *
     * @return true if opted out
     */
    public boolean isOptedOut() {
        return ruiSDK.getState() == RUIState.OPTED_OUT;
    }

    /**
     * Stop the SDK.
     *
     * @return result -- SDK REST API result code
     */
    public RUIResult stopSDK() {
        logger.info("\n    stopSDK");
        if (isTransmitEnable()) {
            RUIResult result = ruiSDK.stopSDK(0);
            logger.info("    Status: {} State: {}", result, ruiSDK.getState());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    public RemoteStatus connectionStatus() {
        RUIState ruiState = ruiSDK.getState();
        if (ruiState == RUIState.OPTED_OUT) {
            return RemoteStatus.OPTOUT;
        }
        if (ruiState == RUIState.CONFIG_INITIALIZED_NOT_STARTED) {
            return RemoteStatus.OFFLINE;
        }
        switch (ruiSDK.testConnection()) {
            case OK:
                return RemoteStatus.ONLINE;
            case SDK_OPTED_OUT:
                return RemoteStatus.OPTOUT;
            default:
                return RemoteStatus.OFFLINE;
        }
    }

    /**
     * Factory method that provides a Dummy Facade for unit testing.
     *
     * @param configuration  -- Java config file
     * @param ruiSDK         -- SDK object, or null to create an SDKImpl
     * @return a new Facade
     */
    public static CallHomeConnection getTestInstance(RTIJavaAppConfiguration configuration, RUISDK ruiSDK) {
        return new CallHomeConnection(configuration, ruiSDK){
            @Override
            public String toString() {
                return "$classname{"
                        + "transmitEnable=" + isTransmitEnable()
                        + ", ruiState=" + CallHomeStatus.RuiState(ruiState)
                        + ", ruiResult=" + CallHomeStatus.RuiResult(ruiResult)
                        + ", ruiSDK=" + ruiSDK
                        + '}';
            }

            @Override
            public RUIResult createConfig(RTIJavaAppConfiguration configuration) {
                return RUIResult.OK;
            }

            @Override
            public RUIResult setProductData(RTIJavaAppConfiguration configuration) {
                return RUIResult.OK;
            }

            @Override
            public RUIResult setProductEdition(RTIJavaAppConfiguration configuration) {
                return RUIResult.OK;
            }

            @Override
            public RUIResult setProductLanguage(RTIJavaAppConfiguration configuration) {
                return RUIResult.OK;
            }

            @Override
            public RUIResult setProductVersion(RTIJavaAppConfiguration configuration) {
                return RUIResult.OK;
            }

            @Override
            public RUIResult setProductBuildNumber(RTIJavaAppConfiguration configuration) {
                return RUIResult.OK;
            }

            @Override
            public RUIResult startSDK() {
                if (configuration.isOptout()) {
                    optOut();
                }

                if (isTransmitEnable()) {
                    return ruiSDK.startSDK();
                } else {
                    return RUIResult.SDK_NOT_STARTED;
                }
            }

            @Override
            public RUIResult stopSDK() {
                return ruiSDK.stopSDK(0);
            }

            @Override
            public boolean isTransmitEnable() {
                return true;
            }
        }.testInit();
    }

    /**
     * Returns a faux Mitera SDK object for unit testing.
     *
     * @param licenseList    -- license data returned by the license key calls
     * @return a new faux RUISDK object
     */
    public static RUISDK getTestSDK(List<RUIKeyData> licenseList) {
        CallHomeConnection.licenseList = licenseList;

        return new RUISDK() {
            @Override
            public String toString() {
                return "fauxRUISDK: ruiState = " + ruiState + " ruiResult = " + ruiResult;
            }

            @Override
            public String getSDKVersion() {
                return "Faux Mitera SDK";
            }

            @Override
            public RUIState getState() {
                return ruiState;
            }

            @Override
            public String getClientID() {
                return "client ID";
            }

            @Override
            public RUIResult setReachOutHandler(RUIReachOutHandler callback) {
                return ruiResult;
            }

            @Override
            public RUIResult createConfig(String configFilePath, String productId, String productName, String productURL, RUIProtocol callHomeProtocol, String productKey, boolean multiSessionSetting, boolean registerAutoReachOut) {
                ruiState = RUIState.CONFIG_INITIALIZED_NOT_STARTED;
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult setProxy(String proxyServer, short proxyPort, String proxyUsername, String proxyPassword) {
                return ruiResult;
            }
            @Override
            public RUIResult setProductData(String pEdition, String pLang, String pVersion, String pBuild) {
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult setProductEdition(String pEdition) {
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult setProductLanguage(String pLang) {
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult setProductVersion(String pVersion) {
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult setProductBuildNumber(String pBuild) {
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult setLicenseData(RUIKeyType keyType, RUIKeyStatus keyStatus, RUIKeyStatus keyStatus2, RUIKeyStatus keyStatus3, RUIKeyStatus keyStatus4) {
                return ruiResult;
            }
            @Override
            public RUIResult setLicenseData(RUIKeyType keyType, RUIKeyStatus keyStatus, RUIKeyStatus keyStatus2, RUIKeyStatus keyStatus3, RUIKeyStatus keyStatus4, String keyId) {
                return ruiResult;
            }
            @Override
            public RUIResult setCustomProperty(int index, String value) {
                return ruiResult;
            }
            @Override
            public RUIResult startSDK() {
                if (ruiState != RUIState.OPTED_OUT) {
                    ruiState = RUIState.RUNNING;
                }
                return ruiResult;
            }
            @Override
            public RUIResult stopSDK(int timeout) {
                ruiState = RUIState.STOPPED;
                ruiResult = RUIResult.SDK_NOT_STARTED;
                return ruiResult;
            }
            @Override
            public RUIResult sync(boolean async) {
                return ruiResult;
            }
            @Override
            public RUIResult startSession(String sessionId) {
                return ruiResult;
            }
            @Override
            public RUIResult stopSession(String sessionId) {
                return ruiResult;
            }
            @Override
            public RUIResult trackException(RUIExceptionEvent exc) {
                return ruiResult;
            }
            @Override
            public RUIResult trackException(RUIExceptionEvent exc, String sessionId) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEvent(String category, String action) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEvent(String category, String action, String label) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEventNumeric(String category, String action, double value) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEventNumeric(String category, String action, double value, String label) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEventText(String category, String action, String value) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEventText(String category, String action, String value, String label) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEventCustom(String category, String action, List<RUINameValuePair> keyValuePairs) {
                return ruiResult;
            }
            @Override
            public RUIResult trackEventCustom(String category, String action, List<RUINameValuePair> keyValuePairs, String label) {
                return ruiResult;
            }
            @Override
            public RUIResult testConnection() {
                return ruiResult;
            }
            @Override
            public RUIResult optOut() {
                ruiState = RUIState.OPTED_OUT;
                ruiResult = RUIResult.OK;
                return ruiResult;
            }
            @Override
            public RUIResult checkForReachOut(MutableObject<String> responseId, MutableInt reachOutId, MutableObject<RUIMessageType> type) {
                return ruiResult;
            }
            @Override
            public RUIResult checkForReachOutOfType(MutableObject<String> responseId, MutableInt reachOutId, MutableObject<RUIMessageType> type) {
                return ruiResult;
            }
            @Override
            public RUIResult checkLicenseKey(String licenseKey, List<RUIKeyData> results) {
                results.addAll(CallHomeConnection.licenseList);
                return ruiResult;
            }
            @Override
            public RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> results) {
                results.addAll(CallHomeConnection.licenseList);
                return ruiResult;
            }
            @Override
            public RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> results, String rootKey) {
                results.addAll(CallHomeConnection.licenseList);
                return ruiResult;
            }
        };
    }

}
