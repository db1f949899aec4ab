package com.mitera.rui.sdk.config;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.mutable.MutableShort;

/**
 * Where is the proxy?
 * NOT Thread-safe, caller must synchronize
 */
public class ConfigProxy {

    private String address;

    private short port;

    private String username;

    private String password;

    public ConfigProxy() {
        super();

        // Fields start as empty strings, not null, because get calls isEmpty on them. The set
        // method does not check its input, so passing null there would make get throw.
        this.address = "";
        this.port = 0;
        this.username = "";
        this.password = "";
    }

    /**
     *
     * @param address - Address, possibly empty
     * @param port - possibly zero
     * @param username - possibly empty
     * @param password - possibly empty
     * @return true if address, username or password is nonempty
     */
    public boolean get(MutableObject<String> address,
                       MutableShort port,
                       MutableObject<String> username,
                       MutableObject<String> password) {
        // The out-parameters are filled even when the method returns false.
        address.setValue(this.address);
        port.setValue(this.port);
        username.setValue(this.username);
        password.setValue(this.password);

        // The port is ignored here, so a nonzero port with everything else empty still returns
        // false.
        return ! this.address.isEmpty() || ! this.username.isEmpty() || !this.password.isEmpty();
    }

    /**
     * Set values. No validation is done.
     */
    public void set(String address,
                    short port,
                    String username,
                    String password) {
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
