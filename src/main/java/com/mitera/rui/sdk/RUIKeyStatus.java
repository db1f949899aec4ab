package com.mitera.rui.sdk;

/**
 * License key status values (expired, activated, blacklisted, whitelisted).
 */
public enum RUIKeyStatus implements RUIKeyData {
    /**
     * Ids go to the server as is; -1 means leave the value unchanged.
     */
    UNCHANGED(-1),
    NO(0),
    YES(1);

    private final int id;

    RUIKeyStatus(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
