package com.dalveza.runtimeintelligence.CallHome;

/*
 * Connection status of the UsageInfo remote server, as reported to REST clients.
 */
public enum RemoteStatus {
    ONLINE,
    OFFLINE,
    OPTOUT,
    BLOCKED
}
