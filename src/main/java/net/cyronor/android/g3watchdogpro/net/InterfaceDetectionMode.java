package net.cyronor.android.g3watchdogpro.net;

public enum InterfaceDetectionMode {
    NONE,

    KNOWN_INTERFACES,

    // Interface discovered from traffic activity by the interface finder.
    DYNAMIC,

    DYNAMIC_LOADED

}
