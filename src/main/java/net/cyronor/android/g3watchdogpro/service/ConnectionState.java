package net.cyronor.android.g3watchdogpro.service;

/**
 * Enumeration of states regarding mobile network connectivity
 */
public enum ConnectionState {
    /**
     * Kept apart from NOT_CONNECTED, so an unknown state is never read as disconnected.
     */
    UNDETERMINED,
    NOT_CONNECTED,  // no mobile network connected
    CONNECTED_LOCAL,
    CONNECTED_ROAMING
}
