/*
 * Four alert levels, ordered UNDETERMINED, OK, WARNING, CRITICAL by ordinal.
 */
package net.cyronor.android.g3watchdogpro.service;

public enum AlertLevel {
    UNDETERMINED, 
    OK, 
    WARNING, 
    CRITICAL
}
