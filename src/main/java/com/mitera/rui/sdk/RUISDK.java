/*
 * Declares the SDK's operations as one interface: configuration, product and licence data, proxy
 * setup, start and stop, sessions, tracking of events and exceptions, sync, reach-out and
 * licence-key checks. Every call except getClientID, getState and getSDKVersion reports its
 * outcome as an RUIResult, and getState exposes the RUIState. Many tracking and licence calls come
 * in pairs: one without a session ID, and one taking sessionID as its last argument.
 */
package com.mitera.rui.sdk;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * The API of the usage-analytics SDK; {@link com.mitera.rui.sdk.core.SDKImpl} implements it.
 */
public interface RUISDK {
    String getClientID();

    RUIState getState();

    String getSDKVersion();

    /**
     * protocol picks HTTPS, HTTPS with an HTTP fallback, or HTTP with AES; as RUIProtocol states,
     * HTTPS expects aesKeyHex to be empty, while the other two use it for encryption.
     */
    RUIResult createConfig(String configFilePath, String productID, String appName, String serverURL, RUIProtocol protocol, String aesKeyHex, boolean multiSessionEnabled, boolean reachOutOnAutoSync);

    RUIResult setProxy(String address, short port, String username, String password);

    RUIResult setProductData(String productEdition, String productLanguage, String productVersion, String productBuildNumber);

    RUIResult setProductEdition(String productEdition);

    RUIResult setProductLanguage(String productLanguage);

    RUIResult setProductVersion(String productVersion);

    RUIResult setProductBuildNumber(String productBuildNumber);

    /**
     * The four statuses come in the order expired, activated, blacklisted, whitelisted; RUIKeyType
     * and RUIKeyStatus each have UNCHANGED, id -1, for values that stay as they are.
     */
    RUIResult setLicenseData(RUIKeyType keyType, RUIKeyStatus keyExpired, RUIKeyStatus keyActivated, RUIKeyStatus keyBlacklisted, RUIKeyStatus keyWhitelisted);

    RUIResult setLicenseData(RUIKeyType keyType, RUIKeyStatus keyExpired, RUIKeyStatus keyActivated, RUIKeyStatus keyBlacklisted, RUIKeyStatus keyWhitelisted, String sessionID);

    RUIResult setCustomProperty(int customPropertyID, String customValue);

    RUIResult setReachOutHandler(RUIReachOutHandler handler);

    RUIResult startSDK();

    /**
     * doSync is an int here, not a boolean like the getReachOut flag of sync.
     */
    RUIResult stopSDK(int doSync);

    RUIResult sync(boolean getReachOut);

    RUIResult startSession(String sessionID);

    RUIResult stopSession(String sessionID);

    RUIResult trackException(RUIExceptionEvent exceptionData);

    RUIResult trackException(RUIExceptionEvent exceptionData, String sessionID);

    RUIResult trackEvent(String eventCategory, String eventName);

    RUIResult trackEvent(String eventCategory, String eventName, String sessionID);

    RUIResult trackEventNumeric(String eventCategory, String eventName, double customValue);

    RUIResult trackEventNumeric(String eventCategory, String eventName, double customValue, String sessionID);

    RUIResult trackEventText(String eventCategory, String eventName, String customValue);

    RUIResult trackEventText(String eventCategory, String eventName, String customValue, String sessionID);

    /**
     * Each RUINameValuePair carries one name and one value of the event.
     */
    RUIResult trackEventCustom(String eventCategory, String eventName, List<RUINameValuePair> customValues);

    RUIResult trackEventCustom(String eventCategory, String eventName, List<RUINameValuePair> customValues, String sessionID);

    RUIResult testConnection();

    RUIResult optOut();

    /**
     * Besides the RUIResult, returns the message text, a message count and the message's
     * RUIMessageType through the mutable holders.
     */
    RUIResult checkForReachOut(MutableObject<String> message, MutableInt messageCount, MutableObject<RUIMessageType> messageType);

    /**
     * Like checkForReachOut, but it is given the wanted message type through messageTypeExpected.
     */
    RUIResult checkForReachOutOfType(MutableObject<String> message, MutableInt messageCount, MutableObject<RUIMessageType> messageTypeExpected);

    /**
     * licenseArray is a list of RUIKeyData, so it can hold both key types and key statuses.
     */
    RUIResult checkLicenseKey(String licenseKey, List<RUIKeyData> licenseArray);

    RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> licenseArray);

    RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> licenseArray, String sessionID);
}
