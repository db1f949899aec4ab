package com.mitera.rui.sdk;

/**
 * A name and value of a custom event.
 */
public class RUINameValuePair {
    /**
     * Final fields: a pair cannot change after construction; null name or value is not checked.
     */
    public final String name;
    public final String value;

    public RUINameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
