/*
 * Sorts Wi-Fi scan results with the strongest signal first.
 */
package net.cyronor.android.g3watchdogpro.net;

import android.net.wifi.ScanResult;

import java.util.Comparator;

//------------------------------------------------------------
// ScanResultLevelComparator
//------------------------------------------------------------
final class ScanResultLevelComparator implements Comparator {
    @Override
    public final int compare( Object r1, Object r2 ) {
        ScanResult result1 = (ScanResult) r1;
        // Levels -50 and -70: compare(the -70 result, the -50 result) returns 20, putting -50
        // first.
        return ((ScanResult) r2).level - result1.level;
    }
}
