package net.cyronor.android.g3watchdogpro.settings;

public enum DisplayMode {
    TOTAL
    , CHANGE_CTR_AND_TOTAL
    , RECEIVED_AND_SENT
    , DELTA_AND_TOTAL
}
