/*
 * Wraps an RUISDK call-home client so that product configuration, start, stop, opt-out and
 * connection checks are each logged with their parameters before they reach the SDK. They are sent
 * to the SDK only when transmission is enabled; otherwise they return SDK_NOT_STARTED. The
 * constructor runs a fixed setup chain: createConfig, then the product data, then each product
 * field on its own. throwError turns any result other than OK, SDK_NOT_STARTED or SDK_OPTED_OUT
 * into an exception that the constructor catches and logs. Static fields hold state that the faux
 * SDK from getTestSDK and the instance from getTestInstance share, and testInit resets that state.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHomeConnection {
	/**
	 * Per-instance logger; every SDK call is logged together with its result and the SDK state
	 * afterwards.
	 */
	private final Logger logger = LoggerFactory.getLogger(CallHomeConnection.class);
	/**
	 * Holds the product values for every setup call; optOut also writes the opt-out flag back into
	 * it.
	 */
	private final RTIJavaAppConfiguration configuration;

    public RTIJavaAppConfiguration getConfiguration() {
	    return configuration;
    }

    /*
	    Static fields used only by testing environment:
	    Required to share data with the faux SDK object used by the test environment
	*/

	private static RUIResult ruiResult = RUIResult.OK;
	/**
	 * State that the faux SDK reports from getState: createConfig sets
	 * CONFIG_INITIALIZED_NOT_STARTED, startSDK sets RUNNING unless opted out, stopSDK sets STOPPED
	 * and optOut sets OPTED_OUT.
	 */
	private static RUIState ruiState = RUIState.UNINITIALIZED;

	/**
	 * Appended to the caller's list by the faux license-key methods; it must be set before they
	 * are called, or addAll is given null.
	 */
	private static List<RUIKeyData> licenseList;

	/**
	 * Queue of reach-out messages that the faux checkForReachOut removes from the front, one per
	 * call.
	 */
	private static ArrayList<String> messages;

	/**
	 * Replaces any earlier queue with a new, modifiable list holding the array's elements in
	 * order.
	 */
	public static void messages(final String[] messages) {
		CallHomeConnection.messages = new ArrayList<>();
		CallHomeConnection.messages.addAll(Arrays.asList(messages));
	}

	/**
	 * Most faux SDK methods return this value unchanged. The faux setters, createConfig and optOut
	 * overwrite it with OK, and stopSDK overwrites it with SDK_NOT_STARTED.
	 */
	public static void ruiResult(final RUIResult ruiResult) {
		CallHomeConnection.ruiResult = ruiResult;
	}

	/**
	 * Stores the reference itself, so later changes to the caller's list show up in the faux
	 * license results.
	 */
	public static void licenseList(final List<RUIKeyData> list) {
		licenseList = list;
	}

	/**
	 * Resets the shared test state after construction. With opt-out configured, faux startSDK and
	 * testConnection then return SDK_OPTED_OUT until some call overwrites the result, and
	 * connectionStatus maps that to OPTOUT.
	 */
	public CallHomeConnection testInit() {
		if ( configuration.isOptout() ) {
			ruiResult = RUIResult.SDK_OPTED_OUT;
		} else {
			ruiResult = RUIResult.OK;
		}
		// UNINITIALIZED matches neither state that connectionStatus checks first, so
		// connectionStatus goes on to testConnection.
		ruiState = RUIState.UNINITIALIZED;
		return this;
	}

	/*
		End of unit test code
	*/

	private boolean registerAutoReachOut = false;
	/**
	 * Fixed settings passed to createConfig and shown in its log; nothing in this class changes
	 * them.
	 */
	private boolean multiSessionSetting = false;
	private RUIProtocol callHomeProtocol = RUIProtocol.HTTP_PLUS_ENCRYPTION;

	/*
		transmitEnable is taken from the configuration's call-home setting.
		If false, the remote server SDK calls made by this class return RUIResult.SDK_NOT_STARTED.
	*/
	private boolean transmitEnable;

	/**
	 * Overridable; the instance from getTestInstance returns true here regardless of the
	 * configuration.
	 */
	public boolean isTransmitEnable() {
		return transmitEnable;
	}

	/**
	 * Assigned once in the constructor; it is never null afterwards, because a missing SDK is
	 * replaced with SDKImpl.
	 */
	private RUISDK ruiSDK;

    public RUISDK getRuiSDK() {
        return ruiSDK;
	}

	// Use the default SDK implementation
	public CallHomeConnection(final RTIJavaAppConfiguration configuration) {
		// Passing null makes the two-argument constructor create the default SDKImpl.
		this(configuration, null);
	}

	// Use provided SDK, or the default implementation if none is given
	public CallHomeConnection(final RTIJavaAppConfiguration configuration, final RUISDK ruiSDK) {
		logger.info("*** Initializing CallHome connection ***");
		this.configuration = configuration;

		logger.info("\n    SDKImpl({})", registerAutoReachOut);
		this.ruiSDK = ruiSDK == null ? new SDKImpl(false) : ruiSDK;
		// Read only here, so later changes to the configuration's call-home setting do not affect
		// this instance.
		transmitEnable = configuration.isCallHomeEnabled();
		// This calls the overridable method, so the test subclass's version (always true) applies
		// even during construction.
		if (isTransmitEnable()) {
			logger.info("Mitera SDK version is {}", this.ruiSDK.getSDKVersion() );
		} else {
			logger.info("*** Transmission of CallHome data to Mitera is not enabled. ***");
			logger.info("API calling sequence and parameters will be displayed.");
		}

		// Order matters: createConfig must come before the product calls. The first result that
		// throwError rejects skips the remaining calls. With transmission off, every call returns
		// SDK_NOT_STARTED, so all six run and only log their parameters. The constructor never
		// throws; failures are only logged.
		try {

			throwError(createConfig(this.configuration));

			throwError(setProductData(this.configuration));
			throwError(setProductEdition(this.configuration));
			throwError(setProductLanguage(this.configuration));
			throwError(setProductVersion(this.configuration));
			throwError(setProductBuildNumber(this.configuration));

		} catch (Exception e) {
			logger.error("CallHome service has not been initialized.");
			logger.error("Error code: " + e.toString());
		}
	}

	/**
	 * Example: SDK_NOT_STARTED, SDK_OPTED_OUT and OK return quietly. Any other result is first
	 * passed to CallHomeStatus.checkRUIResult and then thrown, with its text from
	 * CallHomeStatus.RuiResult in the message.
	 */
	private void throwError(RUIResult result) throws Exception {
		if ( result == RUIResult.SDK_NOT_STARTED ) {
			// If server is not enabled, stop processing
			return;
		}
		if ( result == RUIResult.SDK_OPTED_OUT)	{
			// If optout is TRUE, stop processing
			return;
		}
		if ( result != RUIResult.OK ){
			CallHomeStatus.checkRUIResult(result);
			throw new Exception( "Error in Mitera API: " + CallHomeStatus.RuiResult( result) );
		}
	}

    /**
     * The product key is logged only as a placeholder. The data directory is created before the
     * transmission check, so this happens even when transmission is disabled.
     */
    public RUIResult createConfig(final RTIJavaAppConfiguration configuration) {
		logger.info("\n    createConfig(\n" +
			String.format("        configFilePath='%s',\n",configuration.getDataPath()) +
			String.format("        productId='%s',\n", configuration.getProductId() ) +
			String.format("        productName='%s',\n", configuration.getProductName() ) +
			String.format("        productURL='%s',\n", configuration.getProductURL() ) +
			String.format("        callHomeProtocol='%s',\n", callHomeProtocol) +
		    String.format("        productKey='%s',\n", "(obfuscated)") +
			String.format("        multiSessionSetting='%b',\n", multiSessionSetting) +
			String.format("        registerAutoReachOut='%b')", registerAutoReachOut )
		);
		// if data directory can't be created, fail right away
		try {
			FileUtilities.createDataDirectory(configuration.getDataPath() );
		} catch (Exception e) {
			logger.error("Can't create data directory; cannot connect to back-end server.");
			// Returning SDK_NOT_STARTED here means throwError does not stop the constructor, so
			// the product setters still run after a directory failure.
			return RUIResult.SDK_NOT_STARTED;
		}

		if ( isTransmitEnable() ) {
			try {
				// Any exception from the SDK is caught below and reported as SDK_NOT_STARTED
				// rather than thrown.
				RUIResult ruiResult = ruiSDK.createConfig(
					configuration.getDataPath(),
					configuration.getProductId(),
					configuration.getProductName(),
					configuration.getProductURL(),
					callHomeProtocol,
					configuration.getProductKey(),
					multiSessionSetting,
					registerAutoReachOut
				);
				logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
				return ruiResult;
			} catch (Exception e) {
				logger.error("Can't create SDK configuration; cannot connect to back-end server.");
				logger.info("Status: {} State: {}", "(status uncertain)", ruiSDK.getState() );
				return RUIResult.SDK_NOT_STARTED;
			}
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
	}

	/**
	 * Sends all four product fields in one call; the constructor then sends the same values again
	 * through the single-field setters.
	 */
	public RUIResult setProductData(final RTIJavaAppConfiguration configuration) {
		logger.info("\n    setProductData( \n" +
			String.format("        productEdition='%s'\n",configuration.getProductEdition()) +
	        String.format("        productLanguage='%s'\n",configuration.getProductLanguage()) +
	        String.format("        productVersion='%s'\n",configuration.getProductVersion()) +
			String.format("        productBuildNum='%s')\n",configuration.getProductBuild())
		);
		if ( isTransmitEnable() ) {
			RUIResult ruiResult = ruiSDK.setProductData
				               (configuration.getProductEdition(),
						        configuration.getProductLanguage(),
						        configuration.getProductVersion(),
						        configuration.getProductBuild());
			logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
			return ruiResult;
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
    }

	/**
	 * Same pattern as the other single-field setters: log the value, then forward it only when
	 * transmission is enabled.
	 */
	public RUIResult setProductEdition(final RTIJavaAppConfiguration configuration) {
		logger.info("\n    setProductEdition('{}')",configuration.getProductEdition());
		if ( isTransmitEnable() ) {
			RUIResult ruiResult = ruiSDK.setProductEdition(configuration.getProductEdition());
			logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
			return ruiResult;
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
    }

	public RUIResult setProductLanguage(final RTIJavaAppConfiguration configuration) {
		logger.info("\n    setProductLanguage('{}')",configuration.getProductLanguage());
		if ( isTransmitEnable() ) {
			RUIResult ruiResult = ruiSDK.setProductLanguage(configuration.getProductLanguage());
			logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
			return ruiResult;
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
    }

	public RUIResult setProductVersion(final RTIJavaAppConfiguration configuration) {
		logger.info("\n    setProductVersion('{}')",configuration.getProductVersion());
		if ( isTransmitEnable() ) {
			RUIResult ruiResult = ruiSDK.setProductVersion(configuration.getProductVersion());
			logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
			return ruiResult;
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
    }

	public RUIResult setProductBuildNumber(final RTIJavaAppConfiguration configuration) {
		logger.info("\n    setProductBuildNumber('{}')",configuration.getProductBuild());
		if ( isTransmitEnable() ) {
			RUIResult ruiResult = ruiSDK.setProductBuildNumber(
							configuration.getProductBuild());
			logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
			return ruiResult;
		} else {
			return RUIResult.SDK_NOT_STARTED;
		}
    }

	/**
	 * An opt-out in the configuration is applied before the start. optOut does nothing if the SDK
	 * is already opted out or transmission is off.
	 */
	public RUIResult startSDK() {
			logger.info("\n    startSDK");
			if ( configuration.isOptout() ) {
				System.err.println("*** Optout called in startSDK(1) ***");
				optOut();
			}
			if ( isTransmitEnable() ) {
				RUIResult ruiResult = ruiSDK.startSDK();
				logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
				return ruiResult;
			} else {
				return RUIResult.SDK_NOT_STARTED;
			}
	}

	/**
	 * The order of checks matters. An SDK already in OPTED_OUT returns SDK_OPTED_OUT, and disabled
	 * transmission returns SDK_NOT_STARTED; in both cases the configuration is left unchanged.
	 */
	public RUIResult optOut() {
		RUIState ruiState = ruiSDK.getState();

		logger.info("*** opting out ***");
		logger.info("UsageInfo connection state: {}", CallHomeStatus.RuiState(ruiState));

		if ( isOptedOut() ) {
			logger.info("UsageInfo is already opted out.");
			return RUIResult.SDK_OPTED_OUT;
		}

		if ( !isTransmitEnable() ) {
			logger.info("optout call ignored; server is offline.");
			return RUIResult.SDK_NOT_STARTED;
		}

		// Set before the SDK call, so the configuration records the opt-out even if the SDK then
		// returns an error.
		configuration.setOptout("true");

		RUIResult ruiResult = ruiSDK.optOut();
		logger.info("\n    optout");
		logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );

		// Only the log message depends on the result; the SDK result itself is returned unchanged.
		switch (ruiResult) {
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
				break;
		}
		return ruiResult;
	}

	/**
	 * Based only on the SDK state, not on the configuration's opt-out flag.
	 */
	public boolean isOptedOut() {
		return ruiSDK.getState() == RUIState.OPTED_OUT;
	}

	public RUIResult stopSDK() {
			logger.info("\n    stopSDK");
			if ( isTransmitEnable() ) {
				// Passes SDKImpl's STOP_SYNC_INDEFINITE_WAIT constant as the timeout.
				RUIResult ruiResult = ruiSDK.stopSDK(SDKImpl.STOP_SYNC_INDEFINITE_WAIT);
				logger.info("    Status: {} State: {}", ruiResult, ruiSDK.getState() );
				return ruiResult;
			} else {
				return RUIResult.SDK_NOT_STARTED;
			}
	}

	/**
	 * Does not consult transmitEnable. The two state checks answer without calling testConnection.
	 * Example: a RUNNING state with testConnection returning OK gives ONLINE, and any result other
	 * than OK or SDK_OPTED_OUT gives OFFLINE.
	 */
	public RemoteStatus connectionStatus() {
		RUIState ruiState = ruiSDK.getState();

		if ( ruiState == RUIState.OPTED_OUT )	{
			return RemoteStatus.OPTOUT;
		}
		if ( ruiState == RUIState.CONFIG_INITIALIZED_NOT_STARTED ) {
			return RemoteStatus.OFFLINE;
		}

		switch( ruiSDK.testConnection() ) {
			case OK         : return RemoteStatus.ONLINE;
			case SDK_OPTED_OUT : return RemoteStatus.OPTOUT;
			default         : return RemoteStatus.OFFLINE;
		}
	}

	// Methods for use by junit test environment:

	/*
		Returns an instance whose configuration calls are stubbed to return OK and which always
		reports transmission as enabled. The shared static test state is reset by testInit().
	*/
	public static CallHomeConnection getTestInstance(final RTIJavaAppConfiguration configuration, final RUISDK ruiSDK) {
		// Because the setup methods are overridden to return OK, the constructor's throwError
		// chain always passes, no data directory is created and the faux state is left as it was.
		return new CallHomeConnection(configuration, ruiSDK) {

			@Override
			public
			String toString() {
				// Shows the shared static state, so two test instances print the same state and
				// result.
				return "CallHomeConnection{" +
					"transmitEnable=" + this.isTransmitEnable() +
					", ruiState=" + CallHomeStatus.RuiState(ruiState) +
					", ruiResult=" + CallHomeStatus.RuiResult(ruiResult) +
					", ruiSDK=" + ruiSDK +
					'}';
			}

		// OVERRIDES:

			@Override
			public RUIResult createConfig(final RTIJavaAppConfiguration configuration) {
				return RUIResult.OK;
			}

			@Override
			public RUIResult setProductData(final RTIJavaAppConfiguration configuration) {
				return RUIResult.OK;
			}

			@Override
			public RUIResult setProductEdition(final RTIJavaAppConfiguration configuration) {
				return RUIResult.OK;
			}

			@Override
			public RUIResult setProductLanguage(final RTIJavaAppConfiguration configuration) {
				return RUIResult.OK;
			}

			@Override
			public RUIResult setProductVersion(final RTIJavaAppConfiguration configuration) {
				return RUIResult.OK;
			}

			@Override
			public RUIResult setProductBuildNumber(final RTIJavaAppConfiguration configuration) {
				return RUIResult.OK;
			}

			@Override
			public RUIResult startSDK() {
				// Same steps as the base startSDK, without the logging.
				if ( configuration.isOptout() ) {
					optOut();
				}
				if ( isTransmitEnable() ) {
					return ruiSDK.startSDK();
				} else {
					return RUIResult.SDK_NOT_STARTED;
				}
			}

			@Override
			public RUIResult stopSDK() {
				// Always forwards to the SDK; isTransmitEnable is always true in this subclass
				// anyway.
				return ruiSDK.stopSDK(SDKImpl.STOP_SYNC_INDEFINITE_WAIT);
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
		// Stores the list in the static field, so it applies to every faux SDK, not only the one
		// returned here.
		licenseList(licenseList);
		return getTestSDK();
	}

	public static RUISDK getTestSDK() {
		// Every method reads or writes the shared static fields, so all faux SDKs and test
		// instances see one common state. Tests reset it through testInit, ruiResult and
		// licenseList.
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
			public RUIResult setReachOutHandler(final RUIReachOutHandler ruiReachOutHandler) {
				return ruiResult;
			}

			@Override
			public RUIResult createConfig(
					final String dataPath,
					final String productId,
					final String productName,
					final String productURL,
					final RUIProtocol protocol,
					final String productKey,
					final boolean multiSession,
					final boolean registerAutoReachOut) {

				// After this call, connectionStatus reports OFFLINE without calling
				// testConnection.
				ruiState = RUIState.CONFIG_INITIALIZED_NOT_STARTED;
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult setProxy(final String host, final short port, final String user, final String password) {
				return ruiResult;
			}

			@Override
			public RUIResult setProductData(final String edition,
											final String language,
											final String version,
											final String build) {
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult setProductEdition(final String edition) {
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult setProductLanguage(final String language) {
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult setProductVersion(final String version) {
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult setProductBuildNumber(final String build) {
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult setLicenseData(final RUIKeyType licenseType,
											final RUIKeyStatus automatedStatus,
											final RUIKeyStatus phoneHomeStatus,
											final RUIKeyStatus eulaStatus,
											final RUIKeyStatus licensingStatus) {
				return ruiResult;
			}

			@Override
			public RUIResult setLicenseData(final RUIKeyType licenseType,
											final RUIKeyStatus automatedStatus,
											final RUIKeyStatus phoneHomeStatus,
											final RUIKeyStatus eulaStatus,
											final RUIKeyStatus licensingStatus,
											final String expirationDate) {
				return ruiResult;
			}

			@Override
			public RUIResult setCustomProperty(final int index, final String value) {
				return ruiResult;
			}

			@Override
			public RUIResult startSDK() {
				// Keeps OPTED_OUT. Example: with opt-out configured, the test instance's startSDK
				// first calls optOut, which sets OPTED_OUT and OK; the state then stays OPTED_OUT
				// and OK is returned.
				if ( ruiState != RUIState.OPTED_OUT ) {
					ruiState = RUIState.RUNNING;
				}
				return ruiResult;
			}

			@Override
			public RUIResult stopSDK(final int timeout) {
				// Afterwards the pass-through methods return SDK_NOT_STARTED, and connectionStatus
				// reports OFFLINE through testConnection.
				ruiState = RUIState.STOPPED;
				ruiResult = RUIResult.SDK_NOT_STARTED;
				return ruiResult;
			}

			@Override
			public RUIResult sync(final boolean b) {
				return ruiResult;
			}

			@Override
			public RUIResult startSession(final String sessionName) {
				return ruiResult;
			}

			@Override
			public RUIResult stopSession(final String sessionName) {
				return ruiResult;
			}

			@Override
			public RUIResult trackException(final RUIExceptionEvent ruiExceptionEvent) {
				return ruiResult;
			}

			@Override
			public RUIResult trackException(final RUIExceptionEvent ruiExceptionEvent, final String name) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEvent(final String category, final String action) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEvent(final String category, final String action, final String label) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEventNumeric(final String category, final String action, final double value) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEventNumeric(final String category, final String action, final double value, final String label) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEventText(final String category, final String action, final String text) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEventText(final String category, final String action, final String text, final String label) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEventCustom(final String category, final String action,
											final List<RUINameValuePair> properties) {
				return ruiResult;
			}

			@Override
			public RUIResult trackEventCustom(final String category, final String action,
											final List<RUINameValuePair> properties,
											final String label) {
				return ruiResult;
			}

			@Override
			public RUIResult testConnection() {
				// Returns whatever result the last call stored.
				return ruiResult;
			}

			@Override
			public RUIResult optOut() {
				ruiState = RUIState.OPTED_OUT;
				ruiResult = RUIResult.OK;
				return ruiResult;
			}

			@Override
			public RUIResult checkForReachOut(final MutableObject<String> message,	        // OUT params
						final MutableInt messageCount,
						final MutableObject<RUIMessageType> msgType) {

				// messages must have been set first. The count is taken before the removal.
				// Example with a queue of two messages: the first call gives a count of 2 and the
				// first message, the second gives 1 and the second message, and the third gives 0
				// and null. It returns OK regardless of the shared result.
				messageCount.setValue(messages.size());
				msgType.setValue(RUIMessageType.ANY);

				if ( messageCount.getValue() > 0 ) {
					message.setValue( messages.remove(0) );
				} else {
					message.setValue(null);
				}

				return RUIResult.OK;
			}

			@Override
			public RUIResult checkForReachOutOfType(final MutableObject<String> message,	        // OUT params
						final MutableInt messageCount,
						final MutableObject<RUIMessageType> msgType) {
				// Leaves all three output holders untouched and returns only the shared result.
				return ruiResult;
			}

			@Override
			public RUIResult checkLicenseKey(final String s, final List<RUIKeyData> keys) {
				// Each call appends the whole stored list again, so reusing one output list across
				// calls repeats its entries.
				keys.addAll( licenseList );
				return ruiResult;
			}

			@Override
			public RUIResult setLicenseKey(final String s, final List<RUIKeyData> keys) {
				keys.addAll( licenseList );
				return ruiResult;
			}

			@Override
			public RUIResult setLicenseKey(final String s, final List<RUIKeyData> keys, final String s1) {
				keys.addAll( licenseList );
				return ruiResult;
			}
		};
	}
}
