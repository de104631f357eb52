/*
 * Three connection kinds; EnumSwitchMaps numbers them 1 to 3 for switch statements.
 */
package net.cyronor.android.g3watchdogpro.report;

enum ConnectionType {
    LOCAL, ROAMING, WIFI
}
