/*
 * Gives each licence key type its wire id through RUIKeyData; UNCHANGED is -1, the id meaning
 * unchanged.
 */
package com.mitera.rui.sdk;

/**
 * License key types.
 */
public enum RUIKeyType implements RUIKeyData {
    UNCHANGED(-1),
    EVALUATION(0),
    PURCHASED(1),
    FREEWARE(2),
    UNKNOWN(3),
    NFR(4),
    CUSTOM1(5),
    CUSTOM2(6),
    CUSTOM3(7);

    private final int id;

    RUIKeyType(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
