package com.mitera.rui.sdk;

/**
 * How the SDK talks to the server.
 */
public enum RUIProtocol {
    /** https only; the AES key must be empty */
    HTTPS,
    /** https first, then http with AES encryption */
    HTTPS_WITH_FALLBACK,
    /** http with AES encryption */
    HTTP_PLUS_ENCRYPTION;

    /** @return the numeric code of this protocol (its position in the list) */
    public int getId() {
        // The code is the ordinal, so reordering changes it: HTTPS 0, HTTPS_WITH_FALLBACK 1,
        // HTTP_PLUS_ENCRYPTION 2.
        return ordinal();
    }
}
