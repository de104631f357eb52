package net.cyronor.android.g3watchdogpro.service;

/**
 * Enumeration of auto-refresh modes
 */
enum AutoRefreshMode {
    /**
     * Reordering these constants changes their ordinals.
     */
    NONE,
    NORMAL,
    AUTO
}
