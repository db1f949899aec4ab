/*
 * Bundles the configuration pieces for one session. It builds the app data from the constructor
 * arguments, creates the config file, proxy and version holders, and hands each out through
 * getters. The config file gets the caller's settings and the same effective path, product ID and
 * app name as the app data, so both agree on where files live. Call-home URL resolution prefers
 * the value stored in the config file and falls back to the client's URL only when that value is
 * empty.
 */
package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.networking.StopMonitor;

/**
 * Manager for configuration.
 */

public class ConfigManager {
    private final StopMonitor stopMonitor;
    private final ConfigSettings settings;
    private final ConfigAppTO app;
    private final ConfigFile file;
    private final ConfigProxy proxy;
    private final ConfigVersionTO version;

    public ConfigManager(final StopMonitor stopMonitor,
                         final ConfigSettings configSettingsFromCaller,
                         final String clientSuppliedConfigFilePath,
                         final String effectiveConfigFilePath,
                         final String serverURL,
                         final RUIProtocol protocol,
                         final String aesKeyHex,
                         final String productID,
                         final String appName,
                         final boolean multiSessionEnabled,
                         final boolean reachoutOnAutoSync,
                         final String appSessionID
    ) {
        super();
        this.stopMonitor = stopMonitor;
        this.settings = configSettingsFromCaller;
        this.app = new ConfigAppTO(clientSuppliedConfigFilePath, effectiveConfigFilePath, serverURL, protocol, aesKeyHex, productID, appName, multiSessionEnabled, reachoutOnAutoSync, appSessionID);

        // The same settings reference that this manager holds is passed in, so the file and
        // getSettings see one object.
        this.file = new ConfigFile(this.settings, effectiveConfigFilePath, productID, appName);
        this.proxy = new ConfigProxy();
        this.version = new ConfigVersionTO();
    }

    public StopMonitor getStopMonitor() {
        return stopMonitor;
    }

    public ConfigSettings getSettings() {
        return settings;
    }

    public ConfigAppTO getApp() {
        return this.app;
    }

    public ConfigFile getFile() {
        return this.file;
    }

    public ConfigProxy getProxy() {
        return this.proxy;
    }

    public ConfigVersionTO getVersion() {
        return this.version;
    }

    /**
     * Delegates to the app data, so the result is the effective config path, the platform path
     * separator and fn joined in that order.
     */
    public String fullPathName(String fn) {
        return app.fullPathName(fn);
    }

    /* Return the URL that was provided as input to this session's constructor */
    public String getClientSuppliedURL() {
        return this.app.clientSuppliedCallHomeURL;
    }

    /* The URL value within the persisted config file */
    public String getServerSuppliedURL() {
        return this.file.getCallHomeURL();
    }

    /* Prefer the server-supplied URL; fall back to the client-supplied one when it is empty */
    public String getEffectiveURL() {
        String rc = getServerSuppliedURL();
        // Only an empty stored URL triggers the fallback, and any non-empty stored URL wins even
        // when the client supplied a different one.
        if (rc.isEmpty()) {
            rc = getClientSuppliedURL();
        }
        return rc;
    }
}
