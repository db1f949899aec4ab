package com.mitera.rui.sdk.core;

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
import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.config.ConfigSettings;
import com.mitera.rui.sdk.config.ConfigVersionTO;
import com.mitera.rui.sdk.message.CheckMessage;
import com.mitera.rui.sdk.message.MessageStatus;
import com.mitera.rui.sdk.message.QueryLicense;
import com.mitera.rui.sdk.message.TestConnection;
import com.mitera.rui.sdk.networking.StopMonitor;
import com.mitera.rui.sdk.section.SectionManager;
import com.mitera.rui.sdk.tracking.EventManager;
import com.mitera.rui.sdk.tracking.LogFile;
import com.mitera.rui.sdk.tracking.SessionManager;
import com.mitera.rui.sdk.tracking.event.EventBasic;
import com.mitera.rui.sdk.tracking.event.EventException;
import com.mitera.rui.sdk.tracking.event.EventNameValuePairs;
import com.mitera.rui.sdk.tracking.event.EventNumeric;
import com.mitera.rui.sdk.tracking.event.EventSetLicenseData;
import com.mitera.rui.sdk.tracking.event.EventSetLicenseKey;
import com.mitera.rui.sdk.tracking.event.EventText;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.mutable.MutableShort;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class SDKImpl implements RUISDK, NewRegCompletionHandler, StopMonitor {
    private static final Logger logger = DebugLog.getLogger(SDKImpl.class, Level.ALL);

    /**
     * These are positions in the license list returned by checkLicenseKey and setLicenseKey. A
     * valid server response has exactly LICENSE_ARRAY_SIZE entries.
     */
    public static final int LICENSE_ARRAY_INDEX_KEY_TYPE = 0;
    public static final int LICENSE_ARRAY_INDEX_KEY_EXPIRED = 1;
    public static final int LICENSE_ARRAY_INDEX_KEY_ACTIVE = 2;
    public static final int LICENSE_ARRAY_INDEX_KEY_BLACKLISTED = 3;
    public static final int LICENSE_ARRAY_INDEX_KEY_WHITELISTED = 4;
    public static final int LICENSE_ARRAY_SIZE = 5;

    /**
     * These are doSync values for stopSDK. 0 syncs with no time limit, -1 skips the sync, and a
     * positive value gives the sync that many seconds.
     */
    public static final int STOP_SYNC_INDEFINITE_WAIT = 0;

    public static final int STOP_NO_SYNC = -1;

    /**
     * These are bounds on the trimmed session ID's UTF-8 length, enforced only when multi-session
     * is enabled.
     */
    private static final int SESSION_ID_MIN_LENGTH = 10;
    private static final int SESSION_ID_MAX_LENGTH = 64;


    /* Every API function is a synchronized SDKImpl member function.
     * Worker threads started by the SDK may call back into SDKImpl
     * (e.g. shouldStop, newRegCompleted); to handle this, SDKImpl.state is
     * manipulated with stateLock help. */
    private Lock stateLock;
    private RUIState state;

    /* The shouldStop interface provides a way for threads to check whether
     * shutdown has been requested, so they can stop work and exit. */
    private TimeSpecVO stopHorizon;

    /* This flag is true if and only if SDKImpl.optOut was called. */
    private boolean apiOptOut;


    /**
     * Controls how environment variables in the config path are expanded, both for createConfig
     * and for the fingerprint user data.
     */
    private boolean usePlatformSyntaxForEnvVars;


    private ConfigSettings configSettings;
    private ConfigVersionTO configVersion;


    /**
     * These stay null until startSDK builds them from the config and section managers made by
     * createConfig.
     */
    private SDKManagers managers;
    private ConfigManager configManager;
    private SectionManager sectionManager;
    private EventManager eventManager;
    private SessionManager sessionManager;
    private LogFile logFile;

    /**
     * syncManager and logWriter are created only once the SDK reaches RUNNING. newRegManager
     * exists only when startSDK found no config file.
     */
    private SyncManager syncManager;
    private ReachOutManager reachOutManager;
    private NewRegManager newRegManager;

    /* These fields are worker thread objects. */
    private LogWriter logWriter;
    /**
     * Left null on the opt-out start path, which creates no time warp detector.
     */
    private TimeWarpDetector timeWarpDetector;

    /* These fields support API rate limiting. */
    private TimeSpecVO lastCheckMessage;
    private TimeSpecVO lastQueryLicense;

    /**
     * Shared log format for events just before they are queued.
     */
    private static final String ENQUEUE_EVENT = "Enqueue event {}: currently processing (subject to change) '{}', '{}', '{}'.";


    /** Initializes SDK instance data members to ready the class for Create
     * calls.
     *
     * @param[in]  registerDefaultGraphicalReachOutHandler currently unused
     */
    public SDKImpl(boolean registerDefaultGraphicalReachOutHandler) {
        // The one-argument form always expects platform syntax for environment variables.
        this(registerDefaultGraphicalReachOutHandler, true);
    }

    /** Initializes SDK instance data members to ready the class for Create
     * calls.
     *
     * @param[in]  registerDefaultGraphicalReachOutHandler currently unused
     *
     * @param[in]  usePlatformSyntaxForEnvVars whether we should expect
     * environment variables (in paths) to use platform syntax
     */
    public SDKImpl(boolean registerDefaultGraphicalReachOutHandler, boolean usePlatformSyntaxForEnvVars) {
        this.stateLock = new ReentrantLock();
        this.state = RUIState.UNINITIALIZED;
        // A zero horizon means "no limit" to shouldStop. stopSDK sets the real value.
        this.stopHorizon = new TimeSpecVO(0, 0);
        this.apiOptOut = false;
        this.usePlatformSyntaxForEnvVars = usePlatformSyntaxForEnvVars;
        this.configSettings = new ConfigSettings();
        this.configVersion = new ConfigVersionTO();
        this.configManager = null;
        this.sectionManager = null;
        this.managers = null;
        this.eventManager = new EventManager();
        this.sessionManager = null;
        this.logFile = null;
        // The reach-out manager and event manager are created eagerly, so a handler can be set
        // before createConfig or startSDK.
        this.reachOutManager = new ReachOutManager(this);
        this.newRegManager = null;
        this.syncManager = null;
        this.logWriter = null;
        this.timeWarpDetector = null;
        // Zero timestamps make the first checkForReachOut and license query pass their rate
        // limits.
        this.lastCheckMessage = new TimeSpecVO(0, 0);
        this.lastQueryLicense = new TimeSpecVO(0, 0);

        // This sets a JVM-wide system property that selects the commons-logging NoOpLog, so it
        // silences commons-logging output for the whole process, not just this SDK.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
    }


    /** Stops the SDK without sync, if necessary, and joins the worker
     * threads during garbage collection.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        logger.info("SDK finalize.");
        try {
            logger.info("Stopping SDK, if necessary.");
            // Stopping first sets a past horizon, so threads see shouldStop return true before
            // they are joined. If the SDK never started, stopSDK returns early and only the joins
            // run.
            stopSDK(STOP_NO_SYNC);

            logger.info("Joining threads, if necessary.");
            if (syncManager != null) {
                logger.info("Joining SyncManager.");
                syncManager.join();
            }
            if (newRegManager != null) {
                logger.info("Joining NewRegManager.");
                newRegManager.join();
            }
            if (reachOutManager != null) {
                logger.info("Joining ReachOutManager.");
                reachOutManager.join();
            }
            if (timeWarpDetector != null) {
                logger.info("Joining TimeWarpDetector.");
                timeWarpDetector.join();
            }
            if (logWriter != null) {
                logger.info("Joining LogWriter.");
                logWriter.join();
            }

            logger.info("SDK finalize completed.");
        } catch (Exception ex) {
            logger.error("Exception swallowed in finalize: ", ex);
        } finally {
            // super.finalize runs even if stopping or joining throws.
            super.finalize();
        }
    }


    // ********************************* //
    // *** API Function Definitions. *** //
    // ********************************* //


    /** Gets the Client ID from the configuration file.
     *
     * @return the Client ID string, or "0" if none is available
     */
    @Override
    public synchronized String getClientID() {
        // A missing or empty client ID is reported as "0", including before createConfig.
        if (configManager == null || configManager.getFile().getClientID() == null || configManager.getFile().getClientID().isEmpty()) {
            return "0";
        }
        return configManager.getFile().getClientID();
    }


    /** Gets the current SDK state; backoff, permanent disable and opt-out
     * take precedence over the internal state.
     */
    @Override
    public RUIState getState() {
        // This method is not synchronized and takes only stateLock. That way it can answer while
        // another API call holds the object monitor, for example during the final sync in stopSDK.
        stateLocker();
        try {
            // Order sets precedence: backoff, then permanent disable, then opt-out, then the
            // stored state. A suspended SDK therefore reports SUSPENDED even when it has also
            // opted out.
            if (isDuringBackoff()) {
                return RUIState.SUSPENDED;
            }
            else if (isPermanentDisable()) {
                return RUIState.PERMANENTLY_DISABLED;
            }
            else if (apiOptOut) {
                return RUIState.OPTED_OUT;
            }
            else {
                return state;
            }
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in getState: ", ex);
            return RUIState.FATAL_ERROR;
        } finally {
            try {
                // A return inside finally replaces the value returned from the try block. That
                // happens only when unlock throws.
                stateLock.unlock();
            } catch (IllegalMonitorStateException ex) {
                state = RUIState.FATAL_ERROR;
                logger.error("IllegalMonitorState exception: ", ex);
                return RUIState.FATAL_ERROR;
            }
        }
    }


    /** Retrieves the RUI API's version number.
     *
     * @return the SDK version string
     */
    @Override
    public synchronized String getSDKVersion() {
        return configVersion.sdkVersionAPI;
    }


    /** Sets the data that constructs a config file for the SDK to run.
     * The config file matching this information (if any) is loaded.
     *
     * @param[in]  configFilePath directory in which the configuration file
     * should be created (required parameter)
     *
     * @param[in]  productID a 10-digit decimal string uniquely
     * identifying the product (required parameter)
     *
     * @param[in]  appName a short string without whitespace identifying the
     * application
     *
     * @param[in]  serverURL the server's URL (required parameter)
     *
     * @param[in]  protocol the selected protocol (required parameter)
     *
     * @param[in]  aesKeyHex the AES key; must be blank for HTTPS, otherwise
     * exactly 32 hexadecimal characters
     *
     * @param[in]  multiSessionEnabled whether or not we support multiple
     * sessions
     *
     * @param[in]  reachOutOnAutoSync whether or not we permit automatic sync to
     * generate reach out
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult createConfig(String configFilePath, String productID, String appName, String serverURL, RUIProtocol protocol, String aesKeyHex, boolean multiSessionEnabled, boolean reachOutOnAutoSync) {
        try {
            if (protocol == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            final String configFilePathSafe = StringUtil.safeString(configFilePath);
            final String productIDSafe = StringUtil.safeString(productID);
            final String appNameSafe = StringUtil.safeString(appName);
            final String serverURLSafe = StringUtil.safeString(serverURL);
            final String aesKeyHexSafe = StringUtil.safeString(aesKeyHex);

            logger.info("CreateConfig usePlatformSyntaxForEnvVars = {}.",
                        StringUtil.toString(usePlatformSyntaxForEnvVars));
            logger.info("CreateConfig called with '{}', '{}', '{}', '{}', {}, '{}', {}, {}.",
                        configFilePathSafe, productIDSafe, appNameSafe, serverURLSafe,
                        protocol.getId(), aesKeyHexSafe.isEmpty() ? "" : "********",
                        StringUtil.toString(multiSessionEnabled), StringUtil.toString(reachOutOnAutoSync));

            RUIResult rc;

            {
                // This state check is done under the lock but released before the rest of the
                // method. The object monitor still keeps other API calls out for the whole method.
                stateLocker();
                try {
                    if (state == RUIState.FATAL_ERROR) {
                        return RUIResult.SDK_INTERNAL_ERROR_FATAL;
                    }
                    if (state != RUIState.UNINITIALIZED) {
                        return RUIResult.CONFIG_ALREADY_CREATED;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // Validation order decides which error is returned when several arguments are bad:
            // product ID, app name, path, protocol and key, server URL, then directory checks.
            rc = productIDValidation(productIDSafe);
            if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                return rc;
            }

            rc = appNameValidation(appNameSafe);
            if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                return rc;
            }

            if (configFilePathSafe.isEmpty()) {
                return RUIResult.INVALID_CONFIG_PATH;
            }

            rc = aesKeyValidation(protocol, aesKeyHexSafe);
            if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                return rc;
            }

            final MutableObject<String> hostnameDummy = new MutableObject<>("");
            final MutableShort portDummy = new MutableShort(0);
            final MutableObject<String> urlpathDummy = new MutableObject<>("");
            // Only the syntax of the URL is checked. The parsed host, port and path are discarded.
            if (!StringUtil.parseRUIServerURL(serverURL, (short)999, hostnameDummy, portDummy, urlpathDummy)) {
                return RUIResult.INVALID_SERVER_URL;
            }

            // Expand environment variables and normalize the directory path.
            final String effectiveConfigFilePath = FileUtil.normalizeDirPath(FileUtil.expandEnvVars(configFilePathSafe, usePlatformSyntaxForEnvVars));
            if (effectiveConfigFilePath.isEmpty()) {
                return RUIResult.INVALID_CONFIG_PATH;
            }
            if (!FileUtil.dirExists(effectiveConfigFilePath)) {
                return RUIResult.INVALID_CONFIG_PATH_NONEXISTENT_DIR;
            }
            if (!FileUtil.dirHasWritePermission(effectiveConfigFilePath)) {
                return RUIResult.INVALID_CONFIG_PATH_NOT_WRITABLE;
            }

            configManager = new ConfigManager(this,
                                              configSettings,
                                              configFilePathSafe,
                                              effectiveConfigFilePath,
                                              serverURLSafe,
                                              protocol,
                                              aesKeyHexSafe,
                                              productIDSafe,
                                              appNameSafe,
                                              multiSessionEnabled,
                                              reachOutOnAutoSync,
                                              StringUtil.generateUUID());
            sectionManager = new SectionManager(configSettings);
            sectionManager.getFingerprint().setUserData(configFilePathSafe,
                                                        usePlatformSyntaxForEnvVars);

            // The state is moved to CONFIG_INITIALIZED_NOT_STARTED before the permanent-disable
            // check. Even when SDK_PERMANENTLY_DISABLED is returned, the config counts as created
            // and a second createConfig gets CONFIG_ALREADY_CREATED.
            if (configManager.getFile().processFileLoad()) {
                stateLocker();
                try {
                    state = RUIState.CONFIG_INITIALIZED_NOT_STARTED;
                    if (isPermanentDisable()) {
                        return RUIResult.SDK_PERMANENTLY_DISABLED;
                    }
                    return RUIResult.OK;
                } finally {
                    stateUnlocker();
                }
            } else { /* !file.processFileLoad() */
                stateLocker();
                try {
                    // A missing or unreadable config file is not an error. startSDK will run new
                    // registration from this state.
                    state = RUIState.CONFIG_MISSING_OR_CORRUPT_NOT_STARTED;
                    return RUIResult.OK;
                } finally {
                    stateUnlocker();
                }
            }
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in createConfig: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Provides the SDK all the proxy-related 
     * information it needs to communicate through a proxy, if one exists.
     *
     * @param[in]  address a string containing the proxy server address, if
     * any
     *
     * @param[in]  port a short containing the port number; if non-zero, the address
     * must be non-blank
     *
     * @param[in]  username a string containing the proxy server user name,
     * if any.  Both username and password must be specified, or both must be
     * blank.
     *
     * @param[in]  password a string containing the proxy server user
     * password, if any.  Both username and password must be specified, or
     * both must be blank.
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setProxy(String address, short port, String username, String password) {
        try {
            final String addressSafe = StringUtil.safeString(address);
            final String usernameSafe = StringUtil.safeString(username);
            final String passwordSafe = StringUtil.safeString(password);

            logger.info("SetProxy called with '{}', {}, '{}', '{}'.", addressSafe, port, usernameSafe, passwordSafe.isEmpty() ? "" : "********");

            RUIResult rc;
            {
                stateLocker();
                try {
                    // Proxy settings are accepted during backoff, but not after opt-out.
                    rc = postCreateConfigValidation(true, false);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // Username and password must both be given or both be blank.
            if ((usernameSafe.isEmpty() && !passwordSafe.isEmpty()) || (!usernameSafe.isEmpty() && passwordSafe.isEmpty())) {
                return RUIResult.INVALID_PROXY_CREDENTIALS;
            }
            // Address and port must also be set together. For example, ("", 0) clears the proxy,
            // while ("host", 0) or ("", 8080) is rejected.
            if ((addressSafe.isEmpty() && port != 0) || (!addressSafe.isEmpty() && port == 0)) {
                return RUIResult.INVALID_PROXY_PORT;
            } 

            configManager.getProxy().set(addressSafe, port, usernameSafe, passwordSafe);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setProxy: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Sets the product data for the application.
     *
     * @param[in]  productEdition a short string identifying the product
     * edition
     *
     * @param[in]  productLanguage language setting string
     *
     * @param[in]  productVersion a string identifying the product version
     *
     * @param[in]  productBuildNumber a string identifying the product build
     * number
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setProductData(String productEdition, String productLanguage, String productVersion, String productBuildNumber) {
        try {
            final String productEditionSafe = StringUtil.safeString(productEdition);
            final String productLanguageSafe = StringUtil.safeString(productLanguage);
            final String productVersionSafe = StringUtil.safeString(productVersion);
            final String productBuildNumberSafe = StringUtil.safeString(productBuildNumber);

            logger.info("SetProductData called with '{}', '{}', '{}', '{}'.", productEditionSafe, productLanguageSafe, productVersionSafe, productBuildNumberSafe);

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // Every product field is cut with utf8Substring to the same configured threshold
            // rather than rejected when too long.
            final int limit = configSettings.getProductPropertyThresholdC();
            final String productEditionTrimmed = StringUtil.utf8Substring(productEditionSafe, limit);
            final String productLanguageTrimmed = StringUtil.utf8Substring(productLanguageSafe, limit);
            final String productVersionTrimmed = StringUtil.utf8Substring(productVersionSafe, limit);
            final String productBuildNumberTrimmed = StringUtil.utf8Substring(productBuildNumberSafe, limit);

            sectionManager.getProduct().set(productEditionTrimmed, productLanguageTrimmed, productVersionTrimmed, productBuildNumberTrimmed);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setProductData: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Sets the product edition individually.
     *
     * @param[in]  productEdition a short string identifying the product
     * edition
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setProductEdition(String productEdition) {
        try {
            final String productEditionSafe = StringUtil.safeString(productEdition);

            logger.info("SetProductEdition called with '{}'.", productEditionSafe);

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            sectionManager.getProduct().setEdition(StringUtil.utf8Substring(productEditionSafe, configSettings.getProductPropertyThresholdC()));
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setProductEdition: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Sets the product language individually.
     *
     * @param[in]  productLanguage a short string identifying the language
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setProductLanguage(String productLanguage) {
        try {
            final String productLanguageSafe = StringUtil.safeString(productLanguage);

            logger.info("SetProductLanguage called with '{}'.", productLanguageSafe);

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            sectionManager.getProduct().setLanguage(StringUtil.utf8Substring(productLanguageSafe, configSettings.getProductPropertyThresholdC()));
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setProductLanguage: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Sets the product version individually.
     *
     * @param[in]  productVersion a string identifying the product version
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setProductVersion(String productVersion) {
        try {
            final String productVersionSafe = StringUtil.safeString(productVersion);

            logger.info("SetProductVersion called with '{}'.", productVersionSafe);

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            sectionManager.getProduct().setVersion(StringUtil.utf8Substring(productVersionSafe, configSettings.getProductPropertyThresholdC()));
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setProductVersion: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Sets the product build number individually.
     *
     * @param[in]  productBuildNumber a string identifying the product build
     * number
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setProductBuildNumber(String productBuildNumber) {
        try {
            final String productBuildNumberSafe = StringUtil.safeString(productBuildNumber);

            logger.info("SetProductBuildNumber called with '{}'.", productBuildNumberSafe);

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            sectionManager.getProduct().setBuildNum(StringUtil.utf8Substring(productBuildNumberSafe, configSettings.getProductPropertyThresholdC()));
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setProductBuildNumber: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Sets the license data of the product's key.
     *
     * @param[in]  keyType the key type
     *
     * @param[in]  keyExpired the key's expired status
     *
     * @param[in]  keyActivated the key's activated status
     *
     * @param[in]  keyBlacklisted the key's blacklisted status
     *
     * @param[in]  keyWhitelisted the key's whitelisted status
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setLicenseData(RUIKeyType keyType, RUIKeyStatus keyExpired, RUIKeyStatus keyActivated, RUIKeyStatus keyBlacklisted, RUIKeyStatus keyWhitelisted) {
        return setLicenseData(keyType, keyExpired, keyActivated, keyBlacklisted, keyWhitelisted, "");
    }


    /** Sets the license data of the product's key.
     *
     * @param[in]  keyType the key type
     *
     * @param[in]  keyExpired the key's expired status
     *
     * @param[in]  keyActivated the key's activated status
     *
     * @param[in]  keyBlacklisted the key's blacklisted status
     *
     * @param[in]  keyWhitelisted the key's whitelisted status
     *
     * @param[in]  sessionID the session ID string
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setLicenseData(RUIKeyType keyType, RUIKeyStatus keyExpired, RUIKeyStatus keyActivated, RUIKeyStatus keyBlacklisted, RUIKeyStatus keyWhitelisted, String sessionID) {
        try {
            if (keyType == null || keyExpired == null || keyActivated == null || keyBlacklisted == null || keyWhitelisted == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("SetLicenseData called with {}, {}, {}, {}, {}, '{}'.", keyType.getId(), keyExpired.getId(), keyActivated.getId(), keyBlacklisted.getId(), keyWhitelisted.getId(), sessionIDSafe);

            String effectiveSessionID = "";

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }

                    // Check if we're between SDK start and stop (note: NOT start and stop
                    // session!).  Before the SDK starts, no session ID exists yet.
                    boolean betweenSDKStartAndStop = state == RUIState.STARTED_NEW_REG_RUNNING || state == RUIState.RUNNING;
                    logger.info("setLicenseData called between start and stop = {}.", StringUtil.toString(betweenSDKStartAndStop));

                    // Session ID must be blank when the SDK isn't started; otherwise it is
                    // validated, and a blank one defaults to the app session ID.
                    if (!betweenSDKStartAndStop) {
                        if (!sessionIDSafe.isEmpty()) {
                            return RUIResult.INVALID_SESSION_ID_EXPECTED_EMPTY;
                        }
                        effectiveSessionID = "";
                    } else /* betweenSDKStartAndStop */ {
                        final MutableObject<String> sessionIDTrimmed = new MutableObject<>("");
                        rc = sessionIDValidation(sessionIDSafe, sessionIDTrimmed, true);
                        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                            return rc;
                        }
                        // A blank session ID resolves to the app session created by startSDK.
                        effectiveSessionID = sessionIDTrimmed.getValue().isEmpty() ? configManager.getApp().appSessionID : sessionIDTrimmed.getValue();
                    }
                    logger.info("setLicenseData effective session id = '{}'.", effectiveSessionID);

                    // The values are stored whenever they are accepted. The state test below only
                    // controls whether an event is also queued.
                    if (!sectionManager.getLicense().set(keyType, keyExpired, keyActivated, keyBlacklisted, keyWhitelisted)) {
                        return RUIResult.INVALID_LICENSE_DATA_VALUE;
                    }

                    // An event is only issued in these states.
                    if (state == RUIState.CONFIG_INITIALIZED_NOT_STARTED || state == RUIState.RUNNING) {
                        logger.info("setLicenseData logging event.");

                        EventSetLicenseData event = new EventSetLicenseData(keyType, keyExpired, keyActivated, keyBlacklisted, keyWhitelisted, effectiveSessionID);
                        eventManager.enqueue(event);
                    }
                } finally {
                    stateUnlocker();
                }
            }

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setLicenseData: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Allows the user to provide custom user-supplied values.
     *
     * @param[in]  customPropertyID the property ID (e.g. 1, 2, 5)
     *
     * @param[in]  customValue the user-supplied value
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setCustomProperty(int customPropertyID, String customValue) {
        try {
            final String customValueSafe = StringUtil.safeString(customValue);

            logger.info("SetCustomProperty called with {}, '{}'.", customPropertyID, customValueSafe);

            {
                stateLocker();
                try {
                    RUIResult rc = postCreateConfigValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // Property IDs are 1-based and stored 0-based. With a limit of 5, IDs 1 to 5 go to
            // slots 0 to 4, and 0 or 6 is rejected.
            if (customPropertyID < 1 || customPropertyID > configSettings.getCustomPropertyLimit()) {
                return RUIResult.INVALID_CUSTOM_PROPERTY_ID;
            }

            sectionManager.getCustom().set(customPropertyID - 1, StringUtil.utf8Substring(customValueSafe, configSettings.getCustomPropertyThresholdC()));
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setCustomProperty: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Assigns a Reach out handler
     *
     * @param[in]  handler a reference to a generic RUIReachOutHandler object
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure
     */
    @Override
    public synchronized RUIResult setReachOutHandler(RUIReachOutHandler handler) {
        try {
            logger.info("SetReachOutHandler called with {}.", handler.hashCode());

            {
                stateLocker();
                try {
                    // basicValidation is used instead of postCreateConfigValidation, so a handler
                    // may be set before createConfig. Once the SDK is started, the handler can no
                    // longer change.
                    RUIResult rc = basicValidation(true, false);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                    if (state == RUIState.STARTED_NEW_REG_RUNNING || state == RUIState.RUNNING) {
                        return RUIResult.SDK_ALREADY_STARTED;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            reachOutManager.setHandler(handler);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in setReachOutHandler: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** StartSDK checks for a previous config file.  If it exists, the
     * product proceeds with a normal startup; otherwise a new registration
     * is started.
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure
     */
    @Override
    public synchronized RUIResult startSDK() {
        try {
            logger.info("StartSDK called.");

            {
                stateLocker();
                try {
                    // Start is allowed during backoff and after optOut. Opt-out only changes which
                    // worker set is created below.
                    RUIResult rc = postCreateConfigValidation(true, true);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }

                    if (state != RUIState.CONFIG_INITIALIZED_NOT_STARTED && state != RUIState.CONFIG_MISSING_OR_CORRUPT_NOT_STARTED) {
                        return RUIResult.SDK_ALREADY_STARTED;
                    }

                    // The reach-out manager is started before SDKManagers is built, and it is the
                    // same instance created in the constructor, so a handler set earlier is kept.
                    reachOutManager.start();

                    // A fresh SessionManager is made on each start. Until this point
                    // sessionManager is null, and sessionIDValidation then skips its
                    // active-session check.
                    sessionManager = new SessionManager(eventManager, configManager.getApp().multiSessionEnabled);
                    managers = new SDKManagers(this,
                                               configManager,
                                               sectionManager,
                                               eventManager,
                                               sessionManager,
                                               reachOutManager);

                    // With a loaded config file, worker objects are created now and the state goes
                    // straight to RUNNING. Without one, NewRegManager runs first, and
                    // newRegCompleted later creates the workers and sets RUNNING.
                    if (state == RUIState.CONFIG_INITIALIZED_NOT_STARTED) {
                        logger.info("Have config file, not starting new reg manager.");
                        if (apiOptOut) {
                            startSDKDoOptOut();
                        } else {
                            startSDKDo();
                        }
                        state = RUIState.RUNNING;
                    } else {
                        logger.info("Don't have config file, starting new reg manager.");
                        newRegManager = new NewRegManager(managers, configSettings, apiOptOut);
                        state = RUIState.STARTED_NEW_REG_RUNNING;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // This runs outside stateLock. The app session is not started during backoff or after
            // opt-out.
            if (!isDuringBackoff() && !apiOptOut) {
                sessionManager.startAppSession(configManager.getApp().appSessionID);
            }

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in startSDK: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Ends all sessions and stops the worker threads.  If
     * doSync==STOP_NO_SYNC (-1), no sync is performed.  If
     * doSync==STOP_SYNC_INDEFINITE_WAIT (0), a final sync is performed with
     * no time limit.  If doSync>0, the sync is allowed doSync seconds.
     *
     * @param[in]  doSync whether or not the caller wants sync to run
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult stopSDK(int doSync) {
        try {
            logger.info("StopSDK called with {}.", StringUtil.toString(doSync));

            boolean performSync = false;

            {
                stateLocker();
                try {
                    if (state == RUIState.FATAL_ERROR) {
                        return RUIResult.SDK_INTERNAL_ERROR_FATAL;
                    }

                    if (state == RUIState.UNINITIALIZED || state == RUIState.CONFIG_INITIALIZED_NOT_STARTED || state == RUIState.CONFIG_MISSING_OR_CORRUPT_NOT_STARTED) {
                        return RUIResult.SDK_NOT_STARTED;
                    }

                    if (state == RUIState.STOPPING_NON_SYNC || state == RUIState.STOPPING_ALL || state == RUIState.STOPPED) {
                        return RUIResult.SDK_ALREADY_STOPPED;
                    }

                    // STARTED_NEW_REG_RUNNING and ABORTED* states are forced to stop
                    // with no sync.
                    if (state != RUIState.RUNNING) {
                        // Only RUNNING can sync. Any other started state is forced to STOP_NO_SYNC
                        // before the range check. As a result, a doSync below -1 is rejected only
                        // when the SDK is RUNNING.
                        doSync = STOP_NO_SYNC;
                    }

                    if (doSync < -1) {
                        return RUIResult.INVALID_DO_SYNC_VALUE;
                    }

                    performSync = doSync >= 0;

                    // Only sync when RUNNING.
                    if (state != RUIState.RUNNING) {
                        performSync = false;
                    }

                    // Don't sync if backed off or opted out.
                    if (isDuringBackoff() || apiOptOut) {
                        performSync = false;
                    }

                    // STOPPING_NON_SYNC is set while still under the lock and before sessions end
                    // or the final sync starts. From here on, basicValidation rejects API calls as
                    // already stopped, and shouldStop stops non-sync threads while letting a sync
                    // thread run to the horizon.
                    state = RUIState.STOPPING_NON_SYNC;

                    // Without sync, the horizon lies in the past so threads stop
                    // immediately; a zero horizon means waiting indefinitely.
                    if (!performSync) {
                        final TimeSpecVO now = TimeUtil.now();
                        // The horizon is put one second in the past so that shouldStop(true) fails
                        // its now < horizon test at once. For example, stopping at 1000 gives a
                        // horizon of 999, and a sync thread stops at its next check. A zero
                        // horizon cannot result here, because zero is reserved to mean "wait
                        // indefinitely".
                        stopHorizon = TimeUtil.sub(now, new TimeSpecVO(1, 0));
                    } else {
                        if (doSync == 0) {
                            stopHorizon = new TimeSpecVO(0, 0);
                        } else {
                            final TimeSpecVO now = TimeUtil.now();
                            // This is a bounded final sync. With doSync 30 and a stop at second
                            // 1000, the horizon is 1030, and shouldStop lets a sync run until
                            // second 1030.
                            stopHorizon = TimeUtil.add(now, new TimeSpecVO(doSync, 0));
                        }
                    }
                } finally {
                    stateUnlocker();
                }
            }

            logger.info("StopSDK - begin.");

            // This uses the same condition as the startAppSession call in startSDK, so sessions
            // are only stopped on a path where they could have been started.
            if (!isDuringBackoff() && !apiOptOut) {
                logger.info("StopSDK - stopping session manager.");
                sessionManager.stopAllSessions();
            }

            if (performSync) {
                logger.info("StopSDK - manual sync.");
                // Final sync before the threads are stopped.
                syncManager.manualSync(false, new TimeSpecVO(doSync, 0), true);
            }

            logger.info("StopSDK - stopping threads.");
            // Threads stop only after the final sync returns. Stopping them first would cut the
            // sync short.
            stopThreads();
            logger.info("StopSDK - done.");

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in stopSDK: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Performs a manual sync; when getReachOut is true, also asks for a
     * ReachOut message.
     *
     * @param[in]  getReachOut whether the caller wants to look for ReachOut messages
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult sync(boolean getReachOut) {
        try {
            logger.info("Sync called with {}.", StringUtil.toString(getReachOut));

            {
                stateLocker();
                try {
                    RUIResult rc = fullyStartedValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // syncManager is non-null here, because fullyStartedValidation passed, which requires
            // RUNNING.
            if (syncManager.isSyncRunning()) {
                return RUIResult.SYNC_ALREADY_RUNNING;
            }

            final TimeSpecVO now = TimeUtil.now();
            // The manual-sync threshold is in minutes. With a 5-minute threshold and a last sync
            // at second 1000, the earliest accepted call is at second 1300.
            if (TimeUtil.sub(now, syncManager.timeOfLastSync()).sec < configManager.getFile().getManualSyncTimeThresholdMin() * 60) {
                return RUIResult.TIME_THRESHOLD_NOT_REACHED;
            }

            boolean syncResult = syncManager.manualSync(getReachOut && reachOutManager.allowReachOut());
            // A false result from manualSync is reported to the caller as the SDK being stopped.
            if (!syncResult) {
                return RUIResult.SDK_ALREADY_STOPPED;
            }

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in sync: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Starts a user session when multiple sessions are enabled.
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8 characters
     *
     * @return a RUIResult status code indicating success/failure and if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult startSession(String sessionID) {
        try {
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("StartSession called with '{}'.", sessionIDSafe);

            MutableObject<String> sessionIDTrimmed = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = partiallyStartedValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }

                    if (!configManager.getApp().multiSessionEnabled) {
                        return RUIResult.FUNCTION_NOT_AVAIL;
                    }

                    rc = sessionIDValidation(sessionIDSafe, sessionIDTrimmed, false);
                    // The usual meaning of the validation result is inverted here. PROCEED means
                    // the ID is already an active session, which is an error for a start.
                    // INVALID_SESSION_ID_NOT_ACTIVE is the outcome that allows the session to
                    // start. Passing false rejects a blank ID with multi-session.
                    if (rc == RUIResult.SDK_INTERNAL_PROCEED) {
                        return RUIResult.INVALID_SESSION_ID_ALREADY_ACTIVE;
                    }
                    if (rc != RUIResult.INVALID_SESSION_ID_NOT_ACTIVE) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // startUserSession and stopUserSession run outside stateLock. The object monitor still
            // keeps other API calls out.
            sessionManager.startUserSession(sessionIDTrimmed.getValue());

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in startSession: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Ends an active user session when multiple sessions are enabled.
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8 characters
     *
     * @return a RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult stopSession(String sessionID) {
        try {
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("StopSession called with '{}'.", sessionIDSafe);

            MutableObject<String> sessionIDTrimmed = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = partiallyStartedValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }

                    if (!configManager.getApp().multiSessionEnabled) {
                        return RUIResult.FUNCTION_NOT_AVAIL;
                    }

                    rc = sessionIDValidation(sessionIDSafe, sessionIDTrimmed, false);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            sessionManager.stopUserSession(sessionIDTrimmed.getValue());

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in stopSession: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Records an exception event.
     *
     * @param[in]  exceptionData Includes ClassName, MethodName,
     * ExceptionMessage and StackTrace
     *
     * @return an RUIResult status code indicating success/failure and, if
     * the latter, the reason for failure
     */
    @Override
    public synchronized RUIResult trackException(RUIExceptionEvent exceptionData) {
        return trackException(exceptionData, "");
    }


    /** Records an exception event.
     *
     * @param[in]  exceptionData Includes ClassName, MethodName,
     * ExceptionMessage and StackTrace
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8
     * characters
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure
     */
    @Override
    public synchronized RUIResult trackException(RUIExceptionEvent exceptionData, String sessionID) {
        try {
            if (exceptionData == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("TrackException called with '{}', '{}', '{}', '{}', '{}'.", exceptionData.className, exceptionData.methodName, exceptionData.exceptionMessage, exceptionData.stackTrace, sessionIDSafe);

            RUIResult rc;
            String effectiveSessionID;

            {
                stateLocker();
                try {
                    rc = partiallyStartedValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }

                    MutableObject<String> sessionIDTrimmed = new MutableObject<>("");
                    // Blank is allowed even with multi-session and falls back to the app session
                    // ID.
                    rc = sessionIDValidation(sessionIDSafe, sessionIDTrimmed, true);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                    effectiveSessionID = sessionIDTrimmed.getValue().isEmpty() ? configManager.getApp().appSessionID : sessionIDTrimmed.getValue();
                } finally {
                    stateUnlocker();
                }
            }

            // Class and method names are trimmed of whitespace and must not be empty.
            String classNameTrimmed = StringUtil.trimAllWhitespace(exceptionData.className, false);
            String methodNameTrimmed = StringUtil.trimAllWhitespace(exceptionData.methodName, false);

            // Emptiness is tested on the trimmed names before truncation. The message and stack
            // trace may be empty.
            if (classNameTrimmed.isEmpty() || methodNameTrimmed.isEmpty()) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY;
            }

            // The message and trace share one safety threshold, while class and method names each
            // have their own.
            String x_exceptionMessage = StringUtil.utf8Substring(exceptionData.exceptionMessage, configSettings.getSafetyExceptionDataThresholdC());
            String x_stackTrace = StringUtil.utf8Substring(exceptionData.stackTrace, configSettings.getSafetyExceptionDataThresholdC());

            classNameTrimmed = StringUtil.utf8Substring(classNameTrimmed, configSettings.getExceptionClassNameThresholdC());
            methodNameTrimmed = StringUtil.utf8Substring(methodNameTrimmed, configSettings.getExceptionMethodNameThresholdC());

            EventException event = new EventException(classNameTrimmed, methodNameTrimmed, x_exceptionMessage, x_stackTrace, effectiveSessionID);
            logger.info(ENQUEUE_EVENT, event.hashCode(), classNameTrimmed, methodNameTrimmed, effectiveSessionID);

            eventManager.enqueue(event);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in trackException: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Use TrackEvent to generate a new basic event type.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEvent(String eventCategory, String eventName) {
        return trackEvent(eventCategory, eventName, "");
    }


    /** Use TrackEvent to generate a new basic event type.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8
     * characters
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEvent(String eventCategory, String eventName, String sessionID) {
        try {
            final String eventCategorySafe = StringUtil.safeString(eventCategory);
            final String eventNameSafe = StringUtil.safeString(eventName);
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("TrackEvent called with '{}', '{}', '{}'.", eventCategorySafe, eventNameSafe, sessionIDSafe);

            MutableObject<String> categoryTrimmed = new MutableObject<>("");
            MutableObject<String> nameTrimmed = new MutableObject<>("");
            MutableObject<String> effectiveSessionID = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = trackingValidation(eventCategorySafe, eventNameSafe, sessionIDSafe, categoryTrimmed, nameTrimmed, effectiveSessionID);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            EventBasic event = new EventBasic(categoryTrimmed.getValue(), nameTrimmed.getValue(), effectiveSessionID.getValue());
            logger.info(ENQUEUE_EVENT, event.hashCode(), categoryTrimmed, nameTrimmed, effectiveSessionID);

            eventManager.enqueue(event);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in trackEvent: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Use TrackEvent to generate a new numeric type event.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  customValue a numeric value
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEventNumeric(String eventCategory, String eventName, double customValue) {
        return trackEventNumeric(eventCategory, eventName, customValue, "");
    }


    /** Use TrackEvent to generate a new numeric type event.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  customValue a numeric value
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8
     * characters
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEventNumeric(String eventCategory, String eventName, double customValue, String sessionID) {
        try {
            final String eventCategorySafe = StringUtil.safeString(eventCategory);
            final String eventNameSafe = StringUtil.safeString(eventName);
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("TrackEventNumeric called with '{}', '{}', {}, '{}'.", eventCategorySafe, eventNameSafe, customValue, sessionIDSafe);

            MutableObject<String> categoryTrimmed = new MutableObject<>("");
            MutableObject<String> nameTrimmed = new MutableObject<>("");
            MutableObject<String> effectiveSessionID = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = trackingValidation(eventCategorySafe, eventNameSafe, sessionIDSafe, categoryTrimmed, nameTrimmed, effectiveSessionID);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            EventNumeric event = new EventNumeric(categoryTrimmed.getValue(), nameTrimmed.getValue(), customValue, effectiveSessionID.getValue());
            logger.info(ENQUEUE_EVENT, event.hashCode(), categoryTrimmed, nameTrimmed, effectiveSessionID);

            eventManager.enqueue(event);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in trackEventNumeric: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Use TrackEvent to generate a new text type event.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  customValue the custom value (required parameter)
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEventText(String eventCategory, String eventName, String customValue) {
        return trackEventText(eventCategory, eventName, customValue, "");
    }


    /** Use TrackEvent to generate a new text type event.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  customValue the custom value (required parameter)
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8
     * characters
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEventText(String eventCategory, String eventName, String customValue, String sessionID) {
        try {
            final String eventCategorySafe = StringUtil.safeString(eventCategory);
            final String eventNameSafe = StringUtil.safeString(eventName);
            final String customValueSafe = StringUtil.safeString(customValue);
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("TrackEventText called with '{}', '{}', '{}', '{}'.", eventCategorySafe, eventNameSafe, customValueSafe, sessionIDSafe);

            MutableObject<String> categoryTrimmed = new MutableObject<>("");
            MutableObject<String> nameTrimmed = new MutableObject<>("");
            MutableObject<String> effectiveSessionID = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = trackingValidation(eventCategorySafe, eventNameSafe, sessionIDSafe, categoryTrimmed, nameTrimmed, effectiveSessionID);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // An empty value is reported only after state and session validation pass, so those
            // errors take precedence.
            if (customValueSafe.isEmpty()) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY;
            }

            String customValueSafety = StringUtil.utf8Substring(customValueSafe, configSettings.getSafetyCustomValueThresholdC());
            EventText event = new EventText(categoryTrimmed.getValue(), nameTrimmed.getValue(), customValueSafety, effectiveSessionID.getValue());
            logger.info(ENQUEUE_EVENT, event.hashCode(), categoryTrimmed, nameTrimmed, effectiveSessionID);

            eventManager.enqueue(event);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in trackEventText: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Use TrackEvent to generate a new custom values event type.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  customValues a non-empty list of name/value pairs
     * (required parameter)
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEventCustom(String eventCategory, String eventName, List<RUINameValuePair> customValues) {
        return trackEventCustom(eventCategory, eventName, customValues, "");
    }


    /** Use TrackEvent to generate a new custom values event type.
     *
     * @param[in]  eventCategory the event category
     *
     * @param[in]  eventName the event name (required parameter)
     *
     * @param[in]  customValues a non-empty list of name/value pairs
     * (required parameter)
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8
     * characters
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult trackEventCustom(String eventCategory, String eventName, List<RUINameValuePair> customValues, String sessionID) {
        try {
            if (customValues == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            final String eventCategorySafe = StringUtil.safeString(eventCategory);
            final String eventNameSafe = StringUtil.safeString(eventName);
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("TrackEventCustom called with '{}', '{}', {}, '{}'.", eventCategorySafe, eventNameSafe, customValues.size(), sessionIDSafe);
            for (int i = 0; i < customValues.size(); ++i) {
                logger.info("TrackEventCustom customValue {}: '{}', '{}'.", i, customValues.get(i).name, customValues.get(i).value);
            }

            MutableObject<String> categoryTrimmed = new MutableObject<>("");
            MutableObject<String> nameTrimmed = new MutableObject<>("");
            MutableObject<String> effectiveSessionID = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = trackingValidation(eventCategorySafe, eventNameSafe, sessionIDSafe, categoryTrimmed, nameTrimmed, effectiveSessionID);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // An empty list is checked after state validation. A null list is rejected before
            // anything else.
            if (customValues.isEmpty()) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY;
            }

            final int nameSafety = configSettings.getSafetyCustomNameThresholdC();
            final int valueSafety = configSettings.getSafetyCustomValueThresholdC();

            List<RUINameValuePair> x_customValues = new ArrayList<>(customValues.size());
            for (int i = 0; i < customValues.size(); ++i) {
                // The whitespace check runs on the untruncated name. One bad pair rejects the
                // whole call and nothing is queued.
                if (StringUtil.hasWhitespace(customValues.get(i).name)) {
                    return RUIResult.INVALID_PARAMETER_EXPECTED_NO_WHITESPACE;
                }
                // The pairs are rebuilt into a new list, so the event does not hold the caller's
                // list or pair objects.
                x_customValues.add(new RUINameValuePair(StringUtil.utf8Substring(customValues.get(i).name, nameSafety),
                                                        StringUtil.utf8Substring(customValues.get(i).value, valueSafety)));
            }

            EventNameValuePairs event = new EventNameValuePairs(categoryTrimmed.getValue(), nameTrimmed.getValue(), x_customValues, effectiveSessionID.getValue());
            logger.info(ENQUEUE_EVENT, event.hashCode(), categoryTrimmed, nameTrimmed, effectiveSessionID);

            eventManager.enqueue(event);
            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in trackEventCustom: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Tests connection to RUI server with the data provided in
     * createConfig().
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult testConnection() {
        try {
            logger.info("TestConnection called.");

            {
                stateLocker();
                try {
                    // This is allowed before startSDK and during backoff, but not after opt-out.
                    RUIResult rc = postCreateConfigValidation(true, false);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            TestConnection request = new TestConnection(configManager);

            request.makeRequest();
            MessageStatus status = request.getStatus();

            // Signature failures map to NETWORK_RESPONSE_INVALID. Any other status short of
            // success is reported as a connect error.
            if (status == MessageStatus.HTTP_NON_200) {
                return RUIResult.NETWORK_SERVER_ERROR;
            }
            if (status == MessageStatus.RESPONSE_MISSING_SIGNATURE || status == MessageStatus.RESPONSE_INVALID_SIGNATURE) {
                return RUIResult.NETWORK_RESPONSE_INVALID;
            }
            if (status != MessageStatus.RESPONSE_BODY_SUCCESS) {
                return RUIResult.NETWORK_CONNECT_ERROR;
            }
            // The product ID and URL checks apply only to a successful response.
            if (!request.isValidProductID()) {
                return RUIResult.TEST_CONNECTION_INVALID_PRODUCT_ID;
            }
            if (!request.isURLMatch()) {
                return RUIResult.TEST_CONNECTION_MISMATCH;
            }

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in testConnection: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Opts out of data collection; must be called before the SDK is
     * started.
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult optOut() {
        try {
            logger.info("OptOut called.");

            {
                stateLocker();
                try  {
                    RUIResult rc = postCreateConfigValidation(true, false);
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }

                    // Opt-out must come before startSDK. A stopped SDK is rejected earlier by
                    // validation.
                    if (state == RUIState.STARTED_NEW_REG_RUNNING || state == RUIState.RUNNING) {
                        return RUIResult.SDK_ALREADY_STARTED;
                    }

                    apiOptOut = true;
                } finally {
                    stateUnlocker();
                }
            }

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in optOut: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Asks the server for an RUI ReachOut message of any type.
     *
     * @param[out]  message receives the message text (required parameter)
     *
     * @param[out]  messageCount receives the message count (required parameter)
     *
     * @param[out]  messageType receives the message type (required parameter)
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult checkForReachOut(MutableObject<String> message, MutableInt messageCount, MutableObject<RUIMessageType> messageType) {
        try {
            if (message == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }
            if (messageCount == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }
            if (messageType == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            // Results go to temporary holders and are copied to the caller only on OK, so the
            // caller's values survive any failure. The nested synchronized call is permitted
            // because Java monitors are reentrant.
            MutableObject<RUIMessageType> messageTypeFound = new MutableObject<>(RUIMessageType.ANY);
            MutableInt messageCountFound = new MutableInt(0);
            MutableObject<String> messageFound = new MutableObject<>("");
            RUIResult rc = checkForReachOutOfType(messageFound, messageCountFound, messageTypeFound);
            if (rc == RUIResult.OK) {
                message.setValue(messageFound.getValue());
                messageCount.setValue(messageCountFound.getValue());
                messageType.setValue(messageTypeFound.getValue());
            }
            return rc;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in checkForReachOut: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Asks the server for an RUI ReachOut message of the expected type.
     *
     * @param[out]  message receives the message text (required parameter)
     *
     * @param[out]  messageCount receives the message count (required parameter)
     *
     * @param[in,out]  messageTypeExpected the expected message type; receives
     * the type of the message found
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult checkForReachOutOfType(MutableObject<String> message, MutableInt messageCount, MutableObject<RUIMessageType> messageTypeExpected) {
        try {
            if (message == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }
            if (messageCount == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }
            if (messageTypeExpected == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            logger.info("QueryMessage called.");

            {
                stateLocker();
                try {
                    RUIResult rc = fullyStartedValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                } finally {
                    stateUnlocker();
                }
            }

            // Only ANY, TEXT and URL may be requested.
            if (messageTypeExpected.getValue() != RUIMessageType.ANY && messageTypeExpected.getValue() != RUIMessageType.TEXT && messageTypeExpected.getValue() != RUIMessageType.URL) {
                return RUIResult.INVALID_MESSAGE_TYPE;
            }

            TimeSpecVO now = TimeUtil.now();
            // The rate limit uses whole seconds since the previous attempt. The timestamp is
            // updated before the request, so a failed request still counts. With a 60-second
            // threshold and a last check at 1000, a call at 1030 is refused and one at 1060
            // proceeds. The zero initial value lets the first call through.
            if (TimeUtil.sub(now, lastCheckMessage).sec < configManager.getFile().getMessageTimeThresholdSec()) {
                return RUIResult.TIME_THRESHOLD_NOT_REACHED;
            }
            lastCheckMessage = now;

            CheckMessage request = new CheckMessage(managers, messageTypeExpected.getValue());

            request.makeRequest();
            MessageStatus status = request.getStatus();

            if (status == MessageStatus.HTTP_NON_200) {
                return RUIResult.NETWORK_SERVER_ERROR;
            }
            if (status == MessageStatus.RESPONSE_MISSING_SIGNATURE || status == MessageStatus.RESPONSE_INVALID_SIGNATURE) {
                return RUIResult.NETWORK_RESPONSE_INVALID;
            }
            if (status != MessageStatus.RESPONSE_BODY_SUCCESS) {
                return RUIResult.NETWORK_CONNECT_ERROR;
            }

            // The in/out type parameter is overwritten with the type the server reports, which can
            // differ from the requested ANY.
            messageTypeExpected.setValue(request.getMessageType());
            messageCount.setValue(request.getMessageCount());
            message.setValue(request.getMessage());

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in checkForReachOutOfType: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    /** Queries the server for the status of a license key.
     *
     * @param[in]  licenseKey the license key (required parameter)
     *
     * @param[out]  licenseArray receives the details stored for the key
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult checkLicenseKey(String licenseKey, List<RUIKeyData> licenseArray) {
        // This is a read-only query. No session ID is taken and no event is queued.
        return queryLicenseKey(false, licenseKey, licenseArray);
    }


    /** Sets the license key and queries the server for its status.
     *
     * @param[in]  licenseKey the license key
     *
     * @param[out]  licenseArray receives the details stored for the key
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> licenseArray) {
        return queryLicenseKey(true, licenseKey, licenseArray);
    }


    /** Sets the license key and queries the server for its status.
     *
     * @param[in]  licenseKey the license key
     *
     * @param[out]  licenseArray receives the details stored for the key
     *
     * @param[in]  sessionID unique ID for the session, 10 to 64 UTF-8
     * characters
     *
     * @return an RUIResult status code indicating success/failure and, if the
     * latter, the reason for failure.
     */
    @Override
    public synchronized RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> licenseArray, String sessionID) {
        // A blank session ID is allowed and, when an event is queued, resolves to the app session.
        return queryLicenseKey(true, licenseKey, licenseArray, sessionID);
    }


    /**
     * These overloads are not synchronized themselves. Every caller is a synchronized API method.
     */
    private RUIResult queryLicenseKey(boolean isChange, String licenseKey, List<RUIKeyData> licenseArray) {
        return queryLicenseKey(isChange, licenseKey, licenseArray, "");
    }

    private RUIResult queryLicenseKey(boolean isChange, String licenseKey, List<RUIKeyData> licenseArray, String sessionID) {
        try {
            if (licenseArray == null) {
                return RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL;
            }

            final String licenseKeySafe = StringUtil.safeString(licenseKey);
            final String sessionIDSafe = StringUtil.safeString(sessionID);

            logger.info("QueryLicenseKey called with {}, '{}', '{}'.", StringUtil.toString(isChange), licenseKeySafe, sessionIDSafe);

            MutableObject<String> sessionIDTrimmed = new MutableObject<>("");

            {
                stateLocker();
                try {
                    RUIResult rc = fullyStartedValidation();
                    if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                        return rc;
                    }
                    // The empty-key check runs after state validation, so a state error is
                    // reported ahead of a blank key.
                    if (licenseKeySafe.isEmpty()) {
                        return RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY;
                    }
                    if (isChange) {
                        rc = sessionIDValidation(sessionIDSafe, sessionIDTrimmed, true);
                        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
                            return rc;
                        }
                    }
                } finally {
                    stateUnlocker();
                }
            }

            final TimeSpecVO now = TimeUtil.now();
            // Check and set share one timestamp, so either call delays the other by the same
            // threshold.
            if (TimeUtil.sub(now, lastQueryLicense).sec < configManager.getFile().getKeyTimeThresholdSec()) {
                return RUIResult.TIME_THRESHOLD_NOT_REACHED;
            }
            lastQueryLicense = now;

            QueryLicense request = new QueryLicense(managers, isChange, licenseKeySafe);

            request.makeRequest();
            MessageStatus status = request.getStatus();

            if (status == MessageStatus.HTTP_NON_200) {
                return RUIResult.NETWORK_SERVER_ERROR;
            }
            if (status == MessageStatus.RESPONSE_MISSING_SIGNATURE || status == MessageStatus.RESPONSE_INVALID_SIGNATURE) {
                return RUIResult.NETWORK_RESPONSE_INVALID;
            }
            if (status != MessageStatus.RESPONSE_BODY_SUCCESS) {
                return RUIResult.NETWORK_CONNECT_ERROR;
            }

            List<RUIKeyData> result = request.getLicenseArray();
            // The server must return exactly LICENSE_ARRAY_SIZE entries, indexed by the
            // LICENSE_ARRAY_INDEX_* constants. Otherwise the response counts as invalid and the
            // caller's list is left untouched.
            if (result.size() != LICENSE_ARRAY_SIZE) {
                return RUIResult.NETWORK_RESPONSE_INVALID;
            }

            // The caller's list is cleared and refilled only after the response has passed every
            // check.
            licenseArray.clear();
            for (int i = 0; i < result.size(); ++i) {
                licenseArray.add(result.get(i));
            }

            // checkLicenseKey only reads the result and never enqueues an event or validates a
            // session ID.
            if (!isChange) {
                return RUIResult.OK;
            }

            // An event is only logged if at least one entry has an ID other than -1.
            boolean found = false;
            for (int i = 0; i < licenseArray.size(); ++i) {
                if (licenseArray.get(i).getId() != -1) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return RUIResult.OK;
            }

            // The trimmed ID was only filled in on the isChange path, which is the only path that
            // reaches here. Blank falls back to the app session.
            String effectiveSessionID = sessionIDTrimmed.getValue().isEmpty() ? configManager.getApp().appSessionID : sessionIDTrimmed.getValue();

            String licenseSetID = request.getLicenseSetID();
            EventSetLicenseKey event = new EventSetLicenseKey(licenseSetID, licenseArray, effectiveSessionID);
            eventManager.enqueue(event);

            return RUIResult.OK;
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in queryLicenseKey: ", ex);
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
    }


    @Override
    public void newRegCompleted(NewRegCompletionStatus status) {
        // This is called back when new registration finishes. It changes state only while it is
        // still STARTED_NEW_REG_RUNNING. A completion that arrives after stopSDK has moved the
        // state on leaves that state alone.
        stateLocker();
        try {
            if (state == RUIState.STARTED_NEW_REG_RUNNING) {
                if (status == NewRegCompletionStatus.SUCCESS) {
                    state = RUIState.RUNNING;
                    if (!apiOptOut) {
                        // Worker objects are created only on success and only without opt-out. The
                        // completion time is passed as the last-sync time, whereas a start with an
                        // existing config file passes zero.
                        startSDKDo(TimeUtil.now());
                    }
                } else if (status == NewRegCompletionStatus.AUTH_ERROR) {
                    state = RUIState.ABORTED_NEW_REG_PROXY_AUTH_FAILURE;
                } else if (status == NewRegCompletionStatus.RETRIES_EXHAUSTED) {
                    state = RUIState.ABORTED_NEW_REG_NETWORK_FAILURE;
                } else {
                    state = RUIState.ABORTED_NEW_REG_FAILED;
                }
            }
        } catch (Exception ex) {
            // Don't let an exception take down the host process.
            state = RUIState.FATAL_ERROR;
            logger.error("Exception swallowed in newRegCompleted: ", ex);
        } finally {
            // The swallowing unlock is used because this interface method declares no checked
            // exception.
            stateUnlockerSwallow();
        }
    }


    /* Implementation of StopMonitor boolean shouldStop(boolean isSync)
       method; returns true if the worker thread should stop execution.
       During a non-sync stop, a sync may continue until stopHorizon. */
    @Override
    public boolean shouldStop(boolean isSync) throws ConcurrencyException {
        // Called from worker threads rather than the API, so it takes only stateLock and never the
        // object monitor. Fatal, fully stopping, stopped and aborted states stop every thread.
        // Running and not-yet-stopping states stop none. During STOPPING_NON_SYNC only a sync
        // thread may continue, and only until stopHorizon.
        stateLocker();
        try {
            if (state == RUIState.FATAL_ERROR || state == RUIState.STOPPING_ALL || state == RUIState.STOPPED || isAborted()) {
                return true;
            }
            if (state != RUIState.STOPPING_NON_SYNC) {
                return false;
            }
            if (!isSync) {
                return true;
            }
            // A horizon with sec==0 means waiting indefinitely.
            if (stopHorizon.sec == 0 || TimeUtil.now().sec < stopHorizon.sec) {
                return false;
            }
            return true;
        } finally {
            stateUnlocker();
        }
    }


    /* ********************************* */
    /* ***  Internal utility methods *** */
    /* ********************************* */


    private void startSDKDo() throws ConcurrencyException {
        startSDKDo(new TimeSpecVO(0, 0));
    }


    private void startSDKDo(TimeSpecVO lastSync) throws ConcurrencyException {
        // The file's opt-out flag against the current call gives four modes. Here (not opted out
        // now), a set flag gives OPTING_IN and a clear flag gives NORMAL.
        SyncMode mode = configManager.getFile().getOptOutFlag() ? SyncMode.OPTING_IN : SyncMode.NORMAL;
        logFile = new LogFile(configManager);
        logWriter = new LogWriter(managers, logFile);
        syncManager = new SyncManager(managers, logWriter, lastSync, mode);
        timeWarpDetector = new TimeWarpDetector(managers);
    }


    // Called when opted out; no time warp detector is created.
    private void startSDKDoOptOut() throws ConcurrencyException {
        // When opted out now, a set file flag gives NO_COMMUNICATIONS and a clear one gives
        // OPTING_OUT. The last-sync time is always zero on this path.
        SyncMode mode = configManager.getFile().getOptOutFlag() ? SyncMode.NO_COMMUNICATIONS : SyncMode.OPTING_OUT;
        logFile = new LogFile(configManager);
        logWriter = new LogWriter(managers, logFile);
        syncManager = new SyncManager(managers, logWriter, new TimeSpecVO(0, 0), mode);
    }


    /**
     * STOPPING_ALL is set first so that shouldStop returns true for every thread, including a sync
     * thread. Each stop has its own try block, so a failure in one manager does not leave the
     * later ones running. STOPPED is set only after all stop calls have been made.
     */
    private void stopThreads() {
        try {
            stateLocker();
            state = RUIState.STOPPING_ALL;
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/state stopping all: ", ex);
        } finally {
            stateUnlockerSwallow();
        }

        try {
            if (syncManager != null) {
                logger.info("Stopping SyncManager.");
                syncManager.stop();
            }
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/syncManager: ", ex);
        }

        try {
            if (newRegManager != null) {
                logger.info("Stopping NewRegManager.");
                newRegManager.stop();
            }
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/newRegManager: ", ex);
        }

        try {
            if (reachOutManager != null) {
                logger.info("Stopping ReachoutManager.");
                reachOutManager.stop();
            }
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/reachOutManager: ", ex);
        }

        try {
            if (timeWarpDetector != null) {
                logger.info("Stopping TimeWarpDetector.");
                timeWarpDetector.stop();
            }
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/timeWarpDetector: ", ex);
        }

        try {
            if (logWriter != null) {
                logger.info("Stopping LogWriter.");
                logWriter.stop();
            }
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/logWriter: ", ex);
        }

        try {
            stateLocker();
            state = RUIState.STOPPED;
        } catch (Exception ex) {
            logger.error("Exception swallowed in stopThreads/state stopped: ", ex);
        } finally {
            stateUnlockerSwallow();
        }
    }


    /**
     * These are the three terminal results of a failed new registration. shouldStop stops every
     * thread in any of them.
     */
    private boolean isAborted() {
        return state == RUIState.ABORTED_NEW_REG_PROXY_AUTH_FAILURE ||
             state == RUIState.ABORTED_NEW_REG_NETWORK_FAILURE ||
             state == RUIState.ABORTED_NEW_REG_FAILED;

    }


    private boolean isDuringBackoff() {
        // This returns false before createConfig, so getState and validation work with no config
        // manager.
        return configManager != null && configManager.getFile().isDuringBackoff();
    }


    private boolean isPermanentDisable() {
        return configManager != null && configManager.getFile().getPermanentDisableFlag();
    }


    /**
     * The ID must be exactly 10 characters, each in '0' to '9'. For example, "0123456789" passes,
     * and a 9-digit string or one containing a letter fails.
     */
    private RUIResult productIDValidation(String productID) {
        if (productID.length() != 10) {
            return RUIResult.INVALID_PRODUCT_ID;
        }
        for (int i = 0; i < productID.length(); ++i) {
            if (productID.charAt(i) < '0' || productID.charAt(i) > '9') {
                return RUIResult.INVALID_PRODUCT_ID;
            }
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    private RUIResult appNameValidation(String appName) {
        if (appName.isEmpty()) {
            return RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY;
        }
        // The length is measured in UTF-8 terms, so non-ASCII names reach the 16 limit with fewer
        // characters.
        if (StringUtil.utf8Length(appName) > 16) {
            return RUIResult.INVALID_PARAMETER_TOO_LONG;
        }
        if (StringUtil.hasWhitespace(appName)) {
            return RUIResult.INVALID_PARAMETER_EXPECTED_NO_WHITESPACE;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    private RUIResult aesKeyValidation(RUIProtocol protocol, String aesKeyHex) {
        // The protocol is validated here so that createConfig reports INVALID_PROTOCOL before any
        // key error.
        if (protocol != RUIProtocol.HTTPS && protocol != RUIProtocol.HTTPS_WITH_FALLBACK && protocol != RUIProtocol.HTTP_PLUS_ENCRYPTION) {
            return RUIResult.INVALID_PROTOCOL;
        }
        // With plain HTTPS the AES key must be blank.
        if (protocol == RUIProtocol.HTTPS && !aesKeyHex.isEmpty()) {
            return RUIResult.INVALID_AES_KEY_EXPECTED_EMPTY;
        }
        if (protocol == RUIProtocol.HTTPS && aesKeyHex.isEmpty()) {
            return RUIResult.SDK_INTERNAL_PROCEED;
        }
        // 32 hex characters must decode to 16 bytes, at two characters per byte. A string of the
        // right length with a non-hex character fails the decode and gives INVALID_AES_KEY_FORMAT.
        if (aesKeyHex.length() != 32) {
            return RUIResult.INVALID_AES_KEY_LENGTH;
        }
        byte[] temp = StringUtil.hexDecodeString(aesKeyHex);
        if (temp == null || temp.length != 16) {
            return RUIResult.INVALID_AES_KEY_FORMAT;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    /**
     * The trimmed ID is written to sessionIDTrimmed before any check, so callers can use it even
     * when an error code comes back. startSession relies on this when the result is
     * INVALID_SESSION_ID_NOT_ACTIVE.
     */
    private RUIResult sessionIDValidation(String sessionID, MutableObject<String> sessionIDTrimmed, boolean allowEmptySessionIDWithMultiSession) {
        final boolean multiSessionEnabled = configManager.getApp().multiSessionEnabled;

        final String sessionIDTrimmedString = StringUtil.trimAllWhitespace(sessionID, false);

        sessionIDTrimmed.setValue(sessionIDTrimmedString);

        if (multiSessionEnabled && sessionIDTrimmedString.isEmpty() && !allowEmptySessionIDWithMultiSession) {
            return RUIResult.INVALID_SESSION_ID_EXPECTED_NON_EMPTY;
        }
        // Lengths are UTF-8 lengths of the trimmed ID and apply only with multi-session. For
        // example, a 3-character ID is too short, 10 to 64 passes, and 65 is too long.
        if (multiSessionEnabled && !sessionIDTrimmedString.isEmpty() && StringUtil.utf8Length(sessionIDTrimmedString) < SESSION_ID_MIN_LENGTH) {
            return RUIResult.INVALID_SESSION_ID_TOO_SHORT;
        }
        if (multiSessionEnabled && StringUtil.utf8Length(sessionIDTrimmedString) > SESSION_ID_MAX_LENGTH) {
            return RUIResult.INVALID_SESSION_ID_TOO_LONG;
        }
        // Without multi-session, any non-blank session ID is an error, and a blank one always
        // proceeds.
        if (!multiSessionEnabled && !sessionIDTrimmedString.isEmpty()) {
            return RUIResult.INVALID_SESSION_ID_EXPECTED_EMPTY;
        }
        // The active-session check runs only once startSDK has created sessionManager. A blank ID
        // skips it and callers fall back to the app session ID.
        if (!sessionIDTrimmedString.isEmpty() && sessionManager != null && !sessionManager.isActiveUserSession(sessionIDTrimmedString)) {
            return RUIResult.INVALID_SESSION_ID_NOT_ACTIVE;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    /**
     * The order fixes which error wins when several apply: fatal, aborted, stopped, backoff,
     * permanent disable, opt-out. Callers hold stateLock while calling it. Permanent disable
     * cannot be ignored by any caller.
     */
    private RUIResult basicValidation(boolean ignoreBackoff, boolean ignoreOptOut) {
        if (state == RUIState.FATAL_ERROR) {
            return RUIResult.SDK_INTERNAL_ERROR_FATAL;
        }
        if (isAborted()) {
            return RUIResult.SDK_ABORTED;
        }
        if (state == RUIState.STOPPING_NON_SYNC || state == RUIState.STOPPING_ALL || state == RUIState.STOPPED) {
            return RUIResult.SDK_ALREADY_STOPPED;
        }
        if (!ignoreBackoff && isDuringBackoff()) {
            return RUIResult.SDK_SUSPENDED;
        }
        if (isPermanentDisable()) {
            return RUIResult.SDK_PERMANENTLY_DISABLED;
        }
        if (!ignoreOptOut && apiOptOut) {
            return RUIResult.SDK_OPTED_OUT;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    private RUIResult postCreateConfigValidation() throws ConcurrencyException {
        return postCreateConfigValidation(false);
    }


    private RUIResult postCreateConfigValidation(boolean ignoreBackoff) throws ConcurrencyException {
        return postCreateConfigValidation(ignoreBackoff, false);
    }

    /**
     * Config presence is checked after basicValidation, so a fatal, aborted or stopped SDK reports
     * that error rather than CONFIG_NOT_CREATED.
     */
    private RUIResult postCreateConfigValidation(boolean ignoreBackoff, boolean ignoreOptOut) {
        RUIResult rc = basicValidation(ignoreBackoff, ignoreOptOut);
        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
            return rc;
        }
        if (state == RUIState.UNINITIALIZED || configManager == null) {
            return RUIResult.CONFIG_NOT_CREATED;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    private RUIResult partiallyStartedValidation() throws ConcurrencyException {
        RUIResult rc = postCreateConfigValidation();
        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
            return rc;
        }
        // New registration still running counts as started for session and tracking calls.
        if (state != RUIState.STARTED_NEW_REG_RUNNING && state != RUIState.RUNNING) {
            return RUIResult.SDK_NOT_STARTED;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    private RUIResult fullyStartedValidation() throws ConcurrencyException {
        RUIResult rc = partiallyStartedValidation();
        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
            return rc;
        }
        else if (state != RUIState.RUNNING) {
            // Server-facing calls need RUNNING, so they are refused while new registration is
            // still running.
            return RUIResult.SDK_NOT_STARTED;
        }
        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    /**
     * Category and name are trimmed of whitespace. The name must be non-empty, but the category
     * may be empty. Both out-values first hold the untruncated trimmed strings and are replaced by
     * the truncated ones only after the name check passes.
     */
    private RUIResult trackingValidation(String eventCategory, String eventName, String sessionID, MutableObject<String> categoryTrimmed, MutableObject<String> nameTrimmed, MutableObject<String> effectiveSessionID) throws ConcurrencyException {
        RUIResult rc = partiallyStartedValidation();
        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
            return rc;
        }

        final String categoryTrimmedString = StringUtil.trimAllWhitespace(eventCategory, false);
        final String nameTrimmedString = StringUtil.trimAllWhitespace(eventName, false);
        categoryTrimmed.setValue(categoryTrimmedString);
        nameTrimmed.setValue(nameTrimmedString);

        if (nameTrimmedString.isEmpty()) {
            return RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY;
        }

        categoryTrimmed.setValue(StringUtil.utf8Substring(categoryTrimmedString, configSettings.getEventCategoryThresholdC()));
        nameTrimmed.setValue(StringUtil.utf8Substring(nameTrimmedString, configSettings.getEventNameThresholdC()));

        // If the session ID is given, it must pass standard validation rules, and
        // be an active session.  Otherwise, the default session ID is used.
        MutableObject<String> sessionIDTrimmed = new MutableObject<>("");
        // A blank ID is allowed even with multi-session and resolves to the app session ID.
        rc = sessionIDValidation(sessionID, sessionIDTrimmed, true);
        if (rc != RUIResult.SDK_INTERNAL_PROCEED) {
            return rc;
        }
        effectiveSessionID.setValue(sessionIDTrimmed.getValue().isEmpty() ? configManager.getApp().appSessionID : sessionIDTrimmed.getValue());

        return RUIResult.SDK_INTERNAL_PROCEED;
    }


    /**
     * Callers lock before entering their try block, so a finally unlock is never reached without
     * the lock being held.
     */
    private void stateLocker() {
        stateLock.lock();
    }


    /**
     * The unlock failure is converted to a checked exception. The API methods' catch blocks then
     * report it as SDK_INTERNAL_ERROR_FATAL.
     */
    private void stateUnlocker() throws ConcurrencyException {
        try {
            stateLock.unlock();
        } catch (IllegalMonitorStateException ex) {
            logger.error("Unexpected exception in stateUnlocker: ", ex);
            throw new ConcurrencyException("IllegalMonitorState exception: " + ex.getMessage(), ex);
        }
        return;
    }

    /**
     * This variant is for paths that cannot propagate the exception: newRegCompleted and
     * stopThreads.
     */
    private void stateUnlockerSwallow() {
        try {
            stateLock.unlock();
        } catch (IllegalMonitorStateException ex) {
            logger.error("Unexpected exception in stateUnlocker, swallowed: ", ex);
        }
    }
}
