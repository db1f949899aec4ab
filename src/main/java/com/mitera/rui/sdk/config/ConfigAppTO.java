package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.RUIProtocol;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.KeyVO;
import com.mitera.rui.sdk.util.StringUtil;

/**
 * Immutable app-derived data
 */
public class ConfigAppTO {

    /** The config file path name provided by the client; the literal string.
    /* Used to help decide where to create/read config files */
    public final String  clientSuppliedConfigFilePath ;

    /** The path where we decide to use in our code for config operations. */
    public final String effectiveConfigFilePath;

    /** The call home URL provided by the client */
    public final String  clientSuppliedCallHomeURL ;

    /** The call home protocol */
    public final RUIProtocol protocol ;

    /**
     * The AES encryption key in hex.
     * */
    public final String aesKeyHex ;

    /**
     * The AES encryption key, decoded from the hex value.
     * */
    public final KeyVO aesKey ;

    /**
     * The product ID string - used to create a hash of this value.
     * */
    public final String productID ;

    /** Hash of product ID.
     * */
    public final String productIDHash ;

    /** The client application's name. */
    public final String appName ;

    /** Does the client support multiple sessions? */
    public final boolean multiSessionEnabled ;

    /** Whether to enable calling home on auto-sync. */
    public final boolean reachOutOnAutoSync;

    /** App-specific session ID */
    public final String appSessionID ;

    //---------------------------------------------------------------------------

    public ConfigAppTO(String clientSuppliedConfigFilePath, String effectiveConfigFilePath, String clientSuppliedCallHomeURL, RUIProtocol protocol,
        String aesKeyHex,
        String productID,
        String appName,
        boolean multiSessionEnabled,
        boolean reachOutOnAutoSync, String appSessionID) {
        // Both the hex string and its decoded bytes are kept. The decoding happens once, here, so
        // later reads of aesKey never re-parse the hex.
        super();

        this.clientSuppliedConfigFilePath = clientSuppliedConfigFilePath;
        this.effectiveConfigFilePath = effectiveConfigFilePath;
        this.clientSuppliedCallHomeURL = clientSuppliedCallHomeURL ;
        this.protocol = protocol ;

        this.aesKeyHex = aesKeyHex ;
        this.aesKey = new KeyVO() ;
        this.aesKey.data = StringUtil.hexDecodeString(aesKeyHex) ;

        this.productID = productID ;
        // The hash is computed once from the same productID, so productID and productIDHash always
        // describe the same value.
        this.productIDHash = ConfigUtil.productIDHash(productID) ;

        this.appName = appName ;
        this.multiSessionEnabled = multiSessionEnabled ;
        this.reachOutOnAutoSync = reachOutOnAutoSync ;
        this.appSessionID = appSessionID ;
    }

    /**
     * Joins the effective path, one separator and fn with no trimming. For example, "cfg" and
     * "a.dat" give "cfg" + separator + "a.dat". A path that already ends in a separator gets a
     * second one.
     */
    public String fullPathName(String fn) {
        // 256 is only the starting capacity; longer paths still build correctly.
        final StringBuilder buf = new StringBuilder(256);
        buf.append(this.effectiveConfigFilePath).append(FileUtil.PATH_SEP_STRING).append(fn);
        return buf.toString() ;
    }
}
