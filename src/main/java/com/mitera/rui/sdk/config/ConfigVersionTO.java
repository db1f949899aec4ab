/*
 * Snapshot of the SDK identity: the Java shim type ID plus the long and short version strings,
 * computed from ConfigUtil when the object is constructed.
 */
package com.mitera.rui.sdk.config;

public class ConfigVersionTO {

    public final int shimTypeID = ConfigUtil.SHIM_TYPE_JAVA;

    public final String sdkVersionAPI;
    public final String sdkVersionRequest;

    public ConfigVersionTO() {
        sdkVersionAPI = ConfigUtil.formatSDKVersionAPI();
        sdkVersionRequest = ConfigUtil.formatSDKVersionRequest();
    }
}
