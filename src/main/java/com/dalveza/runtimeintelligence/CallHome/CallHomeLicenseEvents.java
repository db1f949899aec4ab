package com.dalveza.runtimeintelligence.CallHome;

import com.dalveza.runtimeintelligence.api.ClientBasedLicense;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CallHomeLicense Class
 * License types and Client-Based License data may be sent to the back-end server using these functions.
 */
public class CallHomeLicenseEvents {
    /**
     * Setup logging for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(CallHomeTrackEvents.class);

    private final RUISDK ruisdk;
    private final CallHomeConnection callHomeConnection;
    /**
     * Set only by the private test constructor. In instances built by the public constructor, this
     * and ruiResult stay null.
     */
    List<RUIKeyData> licenseArray;
    RUIResult ruiResult;

    // for testing only: like normal constructor plus mock items
    private CallHomeLicenseEvents(CallHomeConnection callHomeConnection, RUIResult ruiResult, List<RUIKeyData> licenseArray) {
        // stub stuff for testing only
        this.licenseArray = licenseArray;

        // normal stuff
        this.callHomeConnection = callHomeConnection;
        this.ruisdk = callHomeConnection.getRuiSDK();
        this.ruiResult = ruiResult;
    }

    /**
     * Constructor
     * @param callHomeConnection Makes connection to RUI Server
     */
    public CallHomeLicenseEvents(CallHomeConnection callHomeConnection) {
        logger.info("CallHomeLicense class created.");
        this.callHomeConnection = callHomeConnection;
        this.ruisdk = callHomeConnection.getRuiSDK();
    }

    /**
     * set the license key for this instance of the SDK
     * @param licenseKey.  Must be raw license key.
     * @param licenseArray is list to hold keydata returned from server if applicable
     * @return RUIResult error code representing success or failure
     */
    public RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> licenseArray) {
        logger.info(String.format("\n    setLicenseKey(%s)", licenseKey));
        if (this.callHomeConnection.isTransmitEnable()) {
            // The SDK fills the caller's licenseArray. The same list is then passed to
            // MiteraLicense only to build the log text.
            RUIResult result = ruisdk.setLicenseKey(licenseKey, licenseArray);

            // log output from call
            MiteraLicense license = new MiteraLicense(licenseArray);
            logger.info("License information returned with setLicenseKey:\n" + license.toString());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    /**
     * check the license key for this instance of the SDK
     * @param licenseKey.  Must be raw license key.
     * @param licenseArray is list to hold keydata returned from server if applicable
     * @return RUIResult error code representing success or failure
     */
    public RUIResult checkLicenseKey(String licenseKey, List<RUIKeyData> licenseArray) {
        logger.info("\n    checkLicenseKey({})", licenseKey);
        if (this.callHomeConnection.isTransmitEnable()) {
            RUIResult result = ruisdk.checkLicenseKey(licenseKey, licenseArray);

            // log output from call
            MiteraLicense license = new MiteraLicense(licenseArray);
            logger.info("License information returned with checkLicenseKey:\n" + license.toString());
            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }


    /**
     * delete the license key for this instance of the SDK by setting it to "UNLICENSED"
     * @param licenseKey is only used for the log message.
     * @return RUIResult error code representing success or failure
     */
    public RUIResult deleteLicenseKey(String licenseKey) {
        // for logging message only; not required for actual functionality.
        logger.info(String.format("\n    deleteLicenseKey(%s)", licenseKey));

        // create arguments out of nothing.
        String unlicenseKey = "UNLICENSED";
        List<RUIKeyData> licenseArray = new ArrayList<>();

        if (this.callHomeConnection.isTransmitEnable()) {
            RUIResult result = ruisdk.setLicenseKey(unlicenseKey, licenseArray);

            // for logging message only
            licenseArray = new ArrayList<>();
            MiteraLicense license = new MiteraLicense(licenseArray);
            logger.info("License information returned with deleteLicenseKey:\n" + license.toString());

            return result;
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    // Client-Based Licensing Info
    public RUIResult clientBasedLicense(ClientBasedLicense clientBasedLicense) {
        // The values are converted and logged even when transmission is disabled.
        String keytype = clientBasedLicense.getKeytype();
        String expired = clientBasedLicense.getKeyExpired();
        String activated = clientBasedLicense.getKeyActivated();
        String blacklisted = clientBasedLicense.getKeyBlacklisted();
        String whitelisted = clientBasedLicense.getKeyWhitelisted();

        // log output from call
        MiteraLicense llicense = new MiteraLicense(clientBasedLicense);
        logger.info("License information sent to back-end server:\n" + llicense.toString());

        if (this.callHomeConnection.isTransmitEnable()) {
            // Argument order matters: expired, activated, blacklisted and whitelisted go to the
            // automated, phone-home, EULA and licensing status parameters, in that order.
            return ruisdk.setLicenseData(MiteraLicense.ruikeytype(keytype),
                    MiteraLicense.ruikeystatus(expired), MiteraLicense.ruikeystatus(activated),
                    MiteraLicense.ruikeystatus(blacklisted), MiteraLicense.ruikeystatus(whitelisted));
        } else {
            return RUIResult.SDK_NOT_STARTED;
        }
    }

    // for unit test only.  this method makes the constructor accessible under the RUI SDK stub.
    // for real work use the constructor above.
    public static CallHomeLicenseEvents getTestInstance(CallHomeConnection callHomeConnection, RUIResult ruiResult, List<RUIKeyData> licenseArray){
         // Every overridden call returns the ruiResult given here without touching the SDK.
         // Assigning to guts only rebinds the parameter, so the caller's list is not changed.
         return new CallHomeLicenseEvents(callHomeConnection, ruiResult, licenseArray) {

             @Override
             public RUIResult setLicenseKey(String licenseKey, List<RUIKeyData> guts) {
                 guts = this.licenseArray;
                 return this.ruiResult;
             }

             @Override
             public RUIResult checkLicenseKey(String licenseKey, List<RUIKeyData> guts) {
                 guts = this.licenseArray;
                 return this.ruiResult;
             }

             // This overloads deleteLicenseKey rather than overriding it, so
             // deleteLicenseKey(String) still runs the inherited method against the SDK.
             public RUIResult deleteLicenseKey(String licenseKey, List<RUIKeyData> guts) {
                 guts = this.licenseArray;
                 return this.ruiResult;
             }

             @Override
             public RUIResult clientBasedLicense(ClientBasedLicense data) {
                return this.ruiResult;
             }
        };
    }


}
