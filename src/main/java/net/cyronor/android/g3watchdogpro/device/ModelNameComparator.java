/*
 * Orders model prefixes in reverse lexicographic order for DeviceMgr's prefix scan.
 */
package net.cyronor.android.g3watchdogpro.device;

import java.util.Comparator;

final class ModelNameComparator implements Comparator {

  final DeviceMgr owner;

  ModelNameComparator(DeviceMgr owner) {
    this.owner = owner;
  }
  
  @Override
  public final int compare(Object o1, Object o2) {
    String s1 = (String)o1, s2 = (String)o2;
    // For example, "XT106" sorts before "XT10", and "" sorts last, so the fallback matches only
    // after every other prefix fails.
    return s2.compareTo(s1);  // reversed order
  }

}
