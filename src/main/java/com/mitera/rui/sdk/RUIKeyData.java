package com.mitera.rui.sdk;

/**
 * A value of the license array: a key type or a key status.
 */
public interface RUIKeyData {
    /** @return the value as sent to and received from the server; -1 means unchanged */
    int getId();
}
