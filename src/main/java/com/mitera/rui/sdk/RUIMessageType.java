package com.mitera.rui.sdk;

/**
 * Types of ReachOut messages; the id is the type number on the wire.
 */
public enum RUIMessageType {
    /**
     * Ids are fixed wire numbers; reordering constants keeps them, changing a number does not.
     */
    ANY(0),
    TEXT(1),
    URL(2);

    private final int id;

    RUIMessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
