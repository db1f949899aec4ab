/*
 * Turns the SDK's RUIResult and RUIState enum values into printable text and logs how SDK calls
 * turned out. Each public static method looks its value up in a map from a private builder. Each
 * builder makes a fresh unmodifiable map on every call: it loops over the enum's values() and adds
 * an entry only for the constants named in its switch, so any other constant has no entry and
 * counts as unknown. checkRUIResult and RuiResult read the short result map, and RuiState reads
 * the short state map; the two long-text builders hold sentences for the same keys. The class
 * keeps no state beyond its logger, so calls need no set order.
 */
package com.dalveza.runtimeintelligence.CallHome;

import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUIState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and nothing is cached between calls, so every lookup allocates a new map
 * and walks the whole enum once per builder call.
 */
public class CallHomeStatus {

    /**
     * Setup logging for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(CallHomeStatus.class);

    /**
     * Logs the outcome and returns nothing, so the caller still decides what to do with the
     * result. Example: SDK_NOT_STARTED misses the OK test, goes to the else branch, finds the
     * short text SDK_NOT_STARTED and logs an error with status 'SDK_NOT_STARTED'.
     */
    public static void checkRUIResult(RUIResult result){
        // Comparing with == is exact for enum constants. A null result fails this test and goes to
        // the else branch instead of throwing.
        if (result == RUIResult.OK) {
            // The success path makes no map lookup at all; only non-OK results pay for building
            // the map.
            logger.info("Call to RUI api succeeded.");
        } else {
            // For a constant that no case names, and also for null, get returns null, so the log
            // shows the status as 'null' and nothing is thrown here.
            String errorCode = errorDescriptions().get(result);
            // SLF4J fills the {} placeholder with errorCode only when the error level is enabled,
            // but the map is built and searched above either way.
            logger.error("Call to Mitera API failed with status '{}'", errorCode);
        }
    }

    /**
     * Returns the short text for a result, or a fallback string if the result is not mapped. A
     * known code builds the map twice: once for containsKey and once for get. Example:
     * INVALID_PROXY_PORT passes the guard and returns the text 'INVALID_PROXY_PORT'.
     */
    public static String RuiResult(RUIResult result){
        // This guard is what tells constants with no case apart from mapped ones; without it, get
        // would hand null to the caller. A null argument also fails here, and the getId() call on
        // the next line then throws NullPointerException, so callers must pass a non-null result.
        if(!errorDescriptions().containsKey(result)){
            // The log shows the value's getId() rather than its name, while the returned string
            // below uses its toString().
            logger.error("Unrecognized RUI result code {} indicates an error occurred calling an RUI api.",result.getId());
            // The fallback joins a fixed prefix with the result's toString(), so a caller always
            // receives a non-null string, even for codes no case names.
            return "Unknown RUI error code " + result;
        }

        return errorDescriptions().get(result);
    }

    /**
     * Works the same way as RuiResult but for SDK states and the short state map: a state with no
     * case gets a logged error and a fallback string, and a null state throws at getId() because
     * containsKey(null) is false.
     */
    public static String RuiState(RUIState status){
        if(!stateDescriptions().containsKey(status)){
            logger.error("Unrecognized RUI state code {} unrecognized.",status.getId());
            // The fallback text has the same prefix as the one RuiResult builds for results,
            // followed by the state's toString().
            return "Unknown RUI error code " + status;
        }
        // The map is built a second time here, so a mapped state costs two full builds.
        return stateDescriptions().get(status);
    }

    /**
     * Compile map of state descriptions.
     */
    private static Map<RUIState, String> stateDescriptions() {
        // Double-brace initialisation: the inner braces are an instance initialiser of an
        // anonymous HashMap subclass, so each put below runs on that new map while it is being
        // built. The unmodifiableMap wrapper makes any put by a caller throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(new HashMap<RUIState, String>() {{
            // values() gives the constants in declaration order. Each matched case stores that
            // same constant as its key, so a key always equals the loop variable that reached it.
            for (RUIState result : RUIState.values()) {
                // The switch has no default, so a state named in none of the fifteen cases adds no
                // entry, and RuiState later reports it as unrecognised.
                switch (result) {
                    case RUNNING:
                        // Every value in this map is spelled exactly like its constant, so the map
                        // serves as a list of known states with their names.
                        put(RUIState.RUNNING, "RUNNING");
                        // In a switch nested in a for loop, continue jumps to the next enum value;
                        // here it works like break and keeps this case from falling through into
                        // the next put.
                        continue;
                    case OPTED_OUT:
                        put(RUIState.OPTED_OUT, "OPTED_OUT");
                        continue;
                    case FATAL_ERROR:
                        put(RUIState.FATAL_ERROR, "FATAL_ERROR");
                        continue;
                    case UNINITIALIZED:
                        put(RUIState.UNINITIALIZED, "UNINITIALIZED");
                        // From here on each case label shares a line with the continue before it;
                        // the label still starts its own case, and nothing falls through.
                        continue; case CONFIG_INITIALIZED_NOT_STARTED:
                        put(RUIState.CONFIG_INITIALIZED_NOT_STARTED, "CONFIG_INITIALIZED_NOT_STARTED");
                        continue;case CONFIG_MISSING_OR_CORRUPT_NOT_STARTED:
                        put(RUIState.CONFIG_MISSING_OR_CORRUPT_NOT_STARTED, "CONFIG_MISSING_OR_CORRUPT_NOT_STARTED");
                        continue;case STARTED_NEW_REG_RUNNING:
                        put(RUIState.STARTED_NEW_REG_RUNNING, "STARTED_NEW_REG_RUNNING");
                        continue;case ABORTED_NEW_REG_PROXY_AUTH_FAILURE:
                        put(RUIState.ABORTED_NEW_REG_PROXY_AUTH_FAILURE, "ABORTED_NEW_REG_PROXY_AUTH_FAILURE");
                        continue;case ABORTED_NEW_REG_NETWORK_FAILURE:
                        put(RUIState.ABORTED_NEW_REG_NETWORK_FAILURE, "ABORTED_NEW_REG_NETWORK_FAILURE");
                        continue;case ABORTED_NEW_REG_FAILED:
                        put(RUIState.ABORTED_NEW_REG_FAILED, "ABORTED_NEW_REG_FAILED");
                        continue;case SUSPENDED:
                        put(RUIState.SUSPENDED, "SUSPENDED");
                        continue;case PERMANENTLY_DISABLED:
                        put(RUIState.PERMANENTLY_DISABLED, "PERMANENTLY_DISABLED");
                        continue;case STOPPING_NON_SYNC:
                        put(RUIState.STOPPING_NON_SYNC, "STOPPING_NON_SYNC");
                        continue;case STOPPING_ALL:
                        put(RUIState.STOPPING_ALL, "STOPPING_ALL");
                        continue;case STOPPED:
                        put(RUIState.STOPPED, "STOPPED");
                        // After the last case the loop ends and the filled map is wrapped and
                        // returned; the result is unmodifiable, but a new copy is made on each
                        // call.
                        continue;
                }
            }
        }});
    }
    /**
     * Compile map of long state descriptions.
     */
    private static Map<RUIState, String> stateDescriptionsLong() {
        // Built the same way as stateDescriptions, with the same fifteen cases, but each value is
        // a full sentence about the state that names the SDK calls (createConfig, startSDK,
        // stopSDK) tied to it.
        return Collections.unmodifiableMap(new HashMap<RUIState, String>() {{
            // Since keys and cases match the short state map, a state has a long sentence here
            // exactly when it has a short name there.
            for (RUIState result : RUIState.values()) {
                switch (result) {
                    case RUNNING:
                        put(RUIState.RUNNING, "Running (startSDK) with no need for New Registration or with successfully completed New Registration.");
                        continue;
                    case OPTED_OUT:
                        put(RUIState.OPTED_OUT, "Instance has been instructed by the application to opt-out.");
                        continue;
                    case FATAL_ERROR:
                        // Holds text only; nothing in this class stops further calls after
                        // FATAL_ERROR.
                        put(RUIState.FATAL_ERROR, "Irrecoverable internal fatal error.  No further API calls should be made.");
                        continue;
                    case UNINITIALIZED:
                        put(RUIState.UNINITIALIZED, "Instance successfully created but not yet successfully configured (createConfig).");
                        // Like the short map, the remaining labels share lines with the preceding
                        // continue, and each still marks its own case.
                        continue; case CONFIG_INITIALIZED_NOT_STARTED:
                        put(RUIState.CONFIG_INITIALIZED_NOT_STARTED, "Successfully configured (createConfig) and not yet started (startSDK).  Will be normal start.");
                        continue;case CONFIG_MISSING_OR_CORRUPT_NOT_STARTED:
                        put(RUIState.CONFIG_MISSING_OR_CORRUPT_NOT_STARTED, "Successfully configured (createConfig) and not yet started (startSDK).  Will be a New Registration start.");
                        continue;case STARTED_NEW_REG_RUNNING:
                        put(RUIState.STARTED_NEW_REG_RUNNING, "Running (startSDK) with New Registration in progress, not yet completed.");
                        continue;case ABORTED_NEW_REG_PROXY_AUTH_FAILURE:
                        put(RUIState.ABORTED_NEW_REG_PROXY_AUTH_FAILURE, "Aborted run (startSDK) due to failed proxy authentication on New Registration (createConfig).");
                        continue;case ABORTED_NEW_REG_NETWORK_FAILURE:
                        put(RUIState.ABORTED_NEW_REG_NETWORK_FAILURE, "Aborted run (startSDK) due to failed New Registration (createConfig).");
                        continue;case ABORTED_NEW_REG_FAILED:
                        put(RUIState.ABORTED_NEW_REG_FAILED, "Aborted run (startSDK) due to failed New Registration (createConfig).");
                        continue;case SUSPENDED:
                        put(RUIState.SUSPENDED, "Instance has been instructed by RUI Server to back-off.  Will return to Running once back-off cleared.");
                        continue;case PERMANENTLY_DISABLED:
                        put(RUIState.PERMANENTLY_DISABLED, "Instance has been instructed by RUI Server to disable.  This is permanent, irrecoverable state.");
                        continue;case STOPPING_NON_SYNC:
                        put(RUIState.STOPPING_NON_SYNC, "Stop in progress (stopSDK).  Stopping non-sync-related threads.");
                        continue;case STOPPING_ALL:
                        put(RUIState.STOPPING_ALL, "Stop in progress (stopSDK).  Stopping sync-related threads.");
                        continue;case STOPPED:
                        put(RUIState.STOPPED, "Stop completed (stopSDK).");
                        continue;
                }
            }
        }});
    }

    /**
     * Compile map of error descriptions.
     */
    private static Map<RUIResult, String> errorDescriptions() {
        // Builds the short result map from 44 named cases, each value spelled exactly like its
        // constant. Both checkRUIResult and RuiResult read it, so a new SDK result constant is
        // reported as unknown until a case for it is added here.
        return Collections.unmodifiableMap(new HashMap<RUIResult, String>() {{
            // A HashMap keeps no order, so the order of values() does not change the result; only
            // which constants have a case matters.
            for (RUIResult result : RUIResult.values()) {
                // There is no default branch, so a result constant with no case is left out of the
                // map and shows up later as a null lookup in checkRUIResult or as the fallback
                // string in RuiResult.
                switch (result) {
                    case OK:
                        // OK is stored even though checkRUIResult never looks it up; RuiResult
                        // still needs this entry to return 'OK' instead of the unknown-code text.
                        put(RUIResult.OK, "OK");
                        continue;
                    case CONFIG_ALREADY_CREATED:
                        put(RUIResult.CONFIG_ALREADY_CREATED, "CONFIG_ALREADY_CREATED");
                        continue;
                    case CONFIG_NOT_CREATED:
                        put(RUIResult.CONFIG_NOT_CREATED, "CONFIG_NOT_CREATED");
                        continue;
                    case FUNCTION_NOT_AVAIL:
                        put(RUIResult.FUNCTION_NOT_AVAIL, "FUNCTION_NOT_AVAIL");
                        continue;
                    case INVALID_AES_KEY_EXPECTED_EMPTY:
                        put(RUIResult.INVALID_AES_KEY_EXPECTED_EMPTY, "INVALID_AES_KEY_EXPECTED_EMPTY");
                        continue;
                    case INVALID_AES_KEY_LENGTH:
                        put(RUIResult.INVALID_AES_KEY_LENGTH, "INVALID_AES_KEY_LENGTH");
                        continue;
                    case INVALID_AES_KEY_FORMAT:
                        put(RUIResult.INVALID_AES_KEY_FORMAT, "INVALID_AES_KEY_FORMAT");
                        continue;
                    case INVALID_CONFIG_PATH:
                        put(RUIResult.INVALID_CONFIG_PATH, "INVALID_CONFIG_PATH");
                        continue;
                    case INVALID_CONFIG_PATH_NONEXISTENT_DIR:
                        put(RUIResult.INVALID_CONFIG_PATH_NONEXISTENT_DIR, "INVALID_CONFIG_PATH_NONEXISTENT_DIR");
                        continue;
                    case INVALID_CONFIG_PATH_NOT_WRITABLE:
                        put(RUIResult.INVALID_CONFIG_PATH_NOT_WRITABLE, "INVALID_CONFIG_PATH_NOT_WRITABLE");
                        continue;
                    case INVALID_CUSTOM_PROPERTY_ID:
                        put(RUIResult.INVALID_CUSTOM_PROPERTY_ID, "INVALID_CUSTOM_PROPERTY_ID");
                        continue;
                    case INVALID_DO_SYNC_VALUE:
                        put(RUIResult.INVALID_DO_SYNC_VALUE, "INVALID_DO_SYNC_VALUE");
                        continue;
                    case INVALID_LICENSE_DATA_VALUE:
                        put(RUIResult.INVALID_LICENSE_DATA_VALUE, "INVALID_LICENSE_DATA_VALUE");
                        continue;
                    case INVALID_MESSAGE_TYPE:
                        put(RUIResult.INVALID_MESSAGE_TYPE, "INVALID_MESSAGE_TYPE");
                        continue;
                    case INVALID_PARAMETER_EXPECTED_NON_EMPTY:
                        put(RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY, "INVALID_PARAMETER_EXPECTED_NON_EMPTY");
                        continue;
                    case INVALID_PARAMETER_EXPECTED_NON_NULL:
                        put(RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL, "INVALID_PARAMETER_EXPECTED_NON_NULL");
                        continue;
                    case INVALID_PARAMETER_EXPECTED_NO_WHITESPACE:
                        put(RUIResult.INVALID_PARAMETER_EXPECTED_NO_WHITESPACE, "INVALID_PARAMETER_EXPECTED_NO_WHITESPACE");
                        continue;
                    case INVALID_PARAMETER_TOO_LONG:
                        put(RUIResult.INVALID_PARAMETER_TOO_LONG, "INVALID_PARAMETER_TOO_LONG");
                        continue;
                    case INVALID_PRODUCT_ID:
                        put(RUIResult.INVALID_PRODUCT_ID, "INVALID_PRODUCT_ID");
                        continue;
                    case INVALID_PROTOCOL:
                        put(RUIResult.INVALID_PROTOCOL, "INVALID_PROTOCOL");
                        continue;
                    case INVALID_PROXY_CREDENTIALS:
                        put(RUIResult.INVALID_PROXY_CREDENTIALS, "INVALID_PROXY_CREDENTIALS");
                        continue;
                    case INVALID_PROXY_PORT:
                        put(RUIResult.INVALID_PROXY_PORT, "INVALID_PROXY_PORT");
                        continue;
                    case INVALID_SERVER_URL:
                        put(RUIResult.INVALID_SERVER_URL, "INVALID_SERVER_URL");
                        continue;
                    case INVALID_SESSION_ID_EXPECTED_EMPTY:
                        put(RUIResult.INVALID_SESSION_ID_EXPECTED_EMPTY, "INVALID_SESSION_ID_EXPECTED_EMPTY");
                        continue;
                    case INVALID_SESSION_ID_EXPECTED_NON_EMPTY:
                        put(RUIResult.INVALID_SESSION_ID_EXPECTED_NON_EMPTY, "INVALID_SESSION_ID_EXPECTED_NON_EMPTY");
                        continue;
                    case INVALID_SESSION_ID_TOO_SHORT:
                        put(RUIResult.INVALID_SESSION_ID_TOO_SHORT, "INVALID_SESSION_ID_TOO_SHORT");
                        continue;
                    case INVALID_SESSION_ID_TOO_LONG:
                        put(RUIResult.INVALID_SESSION_ID_TOO_LONG, "INVALID_SESSION_ID_TOO_LONG");
                        continue;
                    case INVALID_SESSION_ID_NOT_ACTIVE:
                        put(RUIResult.INVALID_SESSION_ID_NOT_ACTIVE, "INVALID_SESSION_ID_NOT_ACTIVE");
                        continue;
                    case INVALID_SESSION_ID_ALREADY_ACTIVE:
                        put(RUIResult.INVALID_SESSION_ID_ALREADY_ACTIVE, "INVALID_SESSION_ID_ALREADY_ACTIVE");
                        continue;
                    case NETWORK_CONNECT_ERROR:
                        put(RUIResult.NETWORK_CONNECT_ERROR, "NETWORK_CONNECT_ERROR");
                        continue;
                    case NETWORK_SERVER_ERROR:
                        put(RUIResult.NETWORK_SERVER_ERROR, "NETWORK_SERVER_ERROR");
                        continue;
                    case NETWORK_RESPONSE_INVALID:
                        put(RUIResult.NETWORK_RESPONSE_INVALID, "NETWORK_RESPONSE_INVALID");
                        continue;
                    case SDK_ABORTED:
                        put(RUIResult.SDK_ABORTED, "SDK_ABORTED");
                        continue;
                    case SDK_ALREADY_STARTED:
                        put(RUIResult.SDK_ALREADY_STARTED, "SDK_ALREADY_STARTED");
                        continue;
                    case SDK_ALREADY_STOPPED:
                        put(RUIResult.SDK_ALREADY_STOPPED, "SDK_ALREADY_STOPPED");
                        continue;
                    case SDK_INTERNAL_ERROR_FATAL:
                        put(RUIResult.SDK_INTERNAL_ERROR_FATAL, "SDK_INTERNAL_ERROR_FATAL");
                        continue;
                    case SDK_NOT_STARTED:
                        // SDK_NOT_STARTED is also what the license event methods return when
                        // transmission is not enabled, so that case arrives here and prints as
                        // 'SDK_NOT_STARTED'.
                        put(RUIResult.SDK_NOT_STARTED, "SDK_NOT_STARTED");
                        continue;
                    case SDK_OPTED_OUT:
                        put(RUIResult.SDK_OPTED_OUT, "SDK_OPTED_OUT");
                        continue;
                    case SDK_PERMANENTLY_DISABLED:
                        put(RUIResult.SDK_PERMANENTLY_DISABLED, "SDK_PERMANENTLY_DISABLED");
                        continue;
                    case SDK_SUSPENDED:
                        put(RUIResult.SDK_SUSPENDED, "SDK_SUSPENDED");
                        continue;
                    case SYNC_ALREADY_RUNNING:
                        put(RUIResult.SYNC_ALREADY_RUNNING, "SYNC_ALREADY_RUNNING");
                        continue;
                    case TEST_CONNECTION_INVALID_PRODUCT_ID:
                        put(RUIResult.TEST_CONNECTION_INVALID_PRODUCT_ID, "TEST_CONNECTION_INVALID_PRODUCT_ID");
                        continue;
                    case TEST_CONNECTION_MISMATCH:
                        put(RUIResult.TEST_CONNECTION_MISMATCH, "TEST_CONNECTION_MISMATCH");
                        continue;
                    case TIME_THRESHOLD_NOT_REACHED:
                        put(RUIResult.TIME_THRESHOLD_NOT_REACHED, "TIME_THRESHOLD_NOT_REACHED");
                        continue;
                }
            }
        }});
    }
    /**
     * Compile map of long error descriptions.
     */
    private static Map<RUIResult, String> errorDescriptionsLong() {
        // Built the same way as errorDescriptions, with the same 44 cases, but each value is an
        // explanatory sentence, so both result maps cover the same constants.
        return Collections.unmodifiableMap(new HashMap<RUIResult, String>() {{
            // A constant with no case has no sentence here either; any lookup into this map needs
            // the same containsKey guard the public methods use.
            for (RUIResult result : RUIResult.values()) {
                switch (result) {
                    case OK:
                        put(RUIResult.OK, "Function successful.");
                        continue;
                    case CONFIG_ALREADY_CREATED:
                        put(RUIResult.CONFIG_ALREADY_CREATED, "Configuration has already been successfully created.");
                        continue;
                    case CONFIG_NOT_CREATED:
                        put(RUIResult.CONFIG_NOT_CREATED, "Configuration has not been successfully created.");
                        continue;
                    case FUNCTION_NOT_AVAIL:
                        put(RUIResult.FUNCTION_NOT_AVAIL, "Function is not available.");
                        continue;
                    case INVALID_AES_KEY_EXPECTED_EMPTY:
                        put(RUIResult.INVALID_AES_KEY_EXPECTED_EMPTY, "The AES Key is expected to be NULL/empty, and it's not.");
                        continue;
                    case INVALID_AES_KEY_LENGTH:
                        // The 32-hex-character length is only text in this map; this class checks
                        // no AES key itself.
                        put(RUIResult.INVALID_AES_KEY_LENGTH, "The AES Key is not the expected length of 32 hex chars.");
                        continue;
                    case INVALID_AES_KEY_FORMAT:
                        put(RUIResult.INVALID_AES_KEY_FORMAT, "The AES Key is not valid hex encoding.");
                        continue;
                    case INVALID_CONFIG_PATH:
                        put(RUIResult.INVALID_CONFIG_PATH, "The configFilePath is not a well-formed directory name.");
                        continue;
                    case INVALID_CONFIG_PATH_NONEXISTENT_DIR:
                        put(RUIResult.INVALID_CONFIG_PATH_NONEXISTENT_DIR, "The configFilePath identifies a directory that does not exist.");
                        continue;
                    case INVALID_CONFIG_PATH_NOT_WRITABLE:
                        put(RUIResult.INVALID_CONFIG_PATH_NOT_WRITABLE, "The configFilePath identifies a directory that is not writable.");
                        continue;
                    case INVALID_CUSTOM_PROPERTY_ID:
                        // The range of 1 to 20 is only text in this map; no property id is checked
                        // against it here.
                        put(RUIResult.INVALID_CUSTOM_PROPERTY_ID, "The customPropertyID violates its allowable range. By default the range is 1 to 20.");
                        continue;
                    case INVALID_DO_SYNC_VALUE:
                        put(RUIResult.INVALID_DO_SYNC_VALUE, "The dosync manual sync flag/limit violates its allowable range.");
                        continue;
                    case INVALID_LICENSE_DATA_VALUE:
                        put(RUIResult.INVALID_LICENSE_DATA_VALUE, "The license data is not an allowable value.");
                        continue;
                    case INVALID_MESSAGE_TYPE:
                        put(RUIResult.INVALID_MESSAGE_TYPE, "The messageType is not an allowable value.");
                        continue;
                    case INVALID_PARAMETER_EXPECTED_NON_EMPTY:
                        put(RUIResult.INVALID_PARAMETER_EXPECTED_NON_EMPTY, "Some API parameter is expected to be non-empty, and is not.");
                        continue;
                    case INVALID_PARAMETER_EXPECTED_NON_NULL:
                        put(RUIResult.INVALID_PARAMETER_EXPECTED_NON_NULL, "Some API parameter is expected to be non-null, and is not.");
                        continue;
                    case INVALID_PARAMETER_EXPECTED_NO_WHITESPACE:
                        put(RUIResult.INVALID_PARAMETER_EXPECTED_NO_WHITESPACE, "Some API parameter is expected to be free of white space, and is not.");
                        continue;
                    case INVALID_PARAMETER_TOO_LONG:
                        put(RUIResult.INVALID_PARAMETER_TOO_LONG, "Some API parameter violates its allowable maximum length.");
                        continue;
                    case INVALID_PRODUCT_ID:
                        put(RUIResult.INVALID_PRODUCT_ID, "The productID is not a well-formed Mitera Product ID.");
                        continue;
                    case INVALID_PROTOCOL:
                        put(RUIResult.INVALID_PROTOCOL, "The protocol is not a legal value.");
                        continue;
                    case INVALID_PROXY_CREDENTIALS:
                        put(RUIResult.INVALID_PROXY_CREDENTIALS, "The proxy username and password failed proxy authentication.");
                        continue;
                    case INVALID_PROXY_PORT:
                        put(RUIResult.INVALID_PROXY_PORT, "The proxy port was not valid.");
                        continue;
                    case INVALID_SERVER_URL:
                        put(RUIResult.INVALID_SERVER_URL, "The serverURL is not a well-formed URL.");
                        continue;
                    case INVALID_SESSION_ID_EXPECTED_EMPTY:
                        put(RUIResult.INVALID_SESSION_ID_EXPECTED_EMPTY, "The sessionID is expected to be empty, and it was not.");
                        continue;
                    case INVALID_SESSION_ID_EXPECTED_NON_EMPTY:
                        put(RUIResult.INVALID_SESSION_ID_EXPECTED_NON_EMPTY, "The sessionID is expected to be non-empty, and it was not.");
                        continue;
                    case INVALID_SESSION_ID_TOO_SHORT:
                        // The minimum of 10 and the maximum of 64 in these session texts are not
                        // enforced by this class; they only describe what the SDK reports.
                        put(RUIResult.INVALID_SESSION_ID_TOO_SHORT, "The sessionID violates its allowable minimum length. Minimum length is 10.");
                        continue;
                    case INVALID_SESSION_ID_TOO_LONG:
                        put(RUIResult.INVALID_SESSION_ID_TOO_LONG, "The sessionID violates its allowable maximum length. Maximum length is 64.");
                        continue;
                    case INVALID_SESSION_ID_NOT_ACTIVE:
                        put(RUIResult.INVALID_SESSION_ID_NOT_ACTIVE, "The sessionID is not currently in use.");
                        continue;
                    case INVALID_SESSION_ID_ALREADY_ACTIVE:
                        put(RUIResult.INVALID_SESSION_ID_ALREADY_ACTIVE, "The sessionID is already currently in use.");
                        continue;
                    case NETWORK_CONNECT_ERROR:
                        put(RUIResult.NETWORK_CONNECT_ERROR, "Communication attempts were not able to reach the RUI Server.");
                        continue;
                    case NETWORK_SERVER_ERROR:
                        put(RUIResult.NETWORK_SERVER_ERROR, "Error while communicating with the RUI Server.");
                        continue;
                    case NETWORK_RESPONSE_INVALID:
                        put(RUIResult.NETWORK_RESPONSE_INVALID, "The response from the RUI Server was returned with a message format error.");
                        continue;
                    case SDK_ABORTED:
                        put(RUIResult.SDK_ABORTED, "A required New Registration has failed, and hence the SDK is aborted.  stopSDK is possible.");
                        continue;
                    case SDK_ALREADY_STARTED:
                        put(RUIResult.SDK_ALREADY_STARTED, "SDK has already been successfully stopped.");
                        continue;
                    case SDK_ALREADY_STOPPED:
                        put(RUIResult.SDK_ALREADY_STOPPED, "SDK has already been successfully stopped.");
                        continue;
                    case SDK_INTERNAL_ERROR_FATAL:
                        put(RUIResult.SDK_INTERNAL_ERROR_FATAL, "Irrecoverable internal fatal error.  No further API calls should be made.");
                        continue;
                    case SDK_NOT_STARTED:
                        put(RUIResult.SDK_NOT_STARTED, "SDK has not been successfully started.");
                        continue;
                    case SDK_OPTED_OUT:
                        put(RUIResult.SDK_OPTED_OUT, "Instance has been instructed by the application to opt-out.");
                        continue;
                    case SDK_PERMANENTLY_DISABLED:
                        put(RUIResult.SDK_PERMANENTLY_DISABLED, "The RUI Server has instructed a permanent disable.");
                        continue;
                    case SDK_SUSPENDED:
                        put(RUIResult.SDK_SUSPENDED, "The RUI Server has instructed a temporary back-off. No events are logged but future communication with the RUI server is possible if the server allows it");
                        continue;
                    case SYNC_ALREADY_RUNNING:
                        // The one-sync-at-a-time rule in this text belongs to the SDK; this class
                        // only maps the code to a sentence.
                        put(RUIResult.SYNC_ALREADY_RUNNING, "A sync with the RUI Server is already running. Only one sync operation may be running at a time.");
                        continue;
                    case TEST_CONNECTION_INVALID_PRODUCT_ID:
                        put(RUIResult.TEST_CONNECTION_INVALID_PRODUCT_ID, "The testConnection() function had an invalid ProductID supplied.");
                        continue;
                    case TEST_CONNECTION_MISMATCH:
                        put(RUIResult.TEST_CONNECTION_MISMATCH, "The testConnection() function had an invalid ProductID supplied.");
                        continue;
                    case TIME_THRESHOLD_NOT_REACHED:
                        put(RUIResult.TIME_THRESHOLD_NOT_REACHED, "The testConnection() function had a mismatch between URL and ProductID.");
                        // As in the other builders, this final continue ends the loop step, after
                        // which the anonymous map is wrapped and returned.
                        continue;
                }
            }
        }});
    }
}
