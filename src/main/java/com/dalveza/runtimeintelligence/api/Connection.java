/*
 * A message whose name is Reconnect or Disconnect, chosen by a flag set through the chainable
 * connect method.
 */
package com.dalveza.runtimeintelligence.api;

public class Connection implements RTIMessageIF {

    @Override
    public String messageName() {
        return connect ? "Reconnect" : "Disconnect";
    }

    private boolean connect = false;

    public Connection connect(boolean connect) {
        this.connect = connect;
        return this;
    }

}
