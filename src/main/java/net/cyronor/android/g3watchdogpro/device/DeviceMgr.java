package net.cyronor.android.g3watchdogpro.device;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.exception.AppException;

/**
 * Device detection manager.
 */
public class DeviceMgr {
  /** Map device model string, as reported by API Build.MODEL, to descriptor (multiple models can be 
   *  associated to same device) */
  private Map modelMap;
  /** Map device model prefix strings to descriptor */
  private Map prefixMap;
  /** List of model prefixes, in reverse lexicographic order, for prefix matching */
  private List prefixList;
  private DeviceDescriptor[] devices;
  private DeviceDescriptor currentDevice;
  
  private static DeviceMgr instance = null;

  /**
   * Built once, on the first call. The current device is fixed from Build.MODEL at that moment. If
   * indexing throws, instance stays null and the next call tries again.
   */
  public static synchronized DeviceMgr getInstance() {
    if (instance == null) {
      instance = new DeviceMgr(DeviceList.getDevices());
    }
    return instance;
  }
  
  private DeviceMgr(DeviceDescriptor[] devices) {
    assert(devices != null);
    this.devices = devices;
    // The maps must exist before findDevice reads them.
    indexDevices();
    currentDevice = findDevice(Build.MODEL);
  }
  
  /**
   * An exact model match wins over any prefix, and prefixes are tried longest first. For example,
   * "XT1032" hits its exact entry, while "XT1034" falls to the "XT103" prefix.
   */
  private DeviceDescriptor findDevice(String modelStr) {
    String normalizedStr = normalizeModel(modelStr);
    DeviceDescriptor result = (DeviceDescriptor)modelMap.get(normalizedStr);
    if (result == null) {
      // The empty prefix is always in prefixList and matches any string, so this loop always ends
      // with a result.
      for (Iterator it = prefixList.iterator(); it.hasNext(); ) {
        String prefix = (String) it.next();
        if (normalizedStr.startsWith(prefix)) {
          result = (DeviceDescriptor)prefixMap.get(prefix);
          break;
        }
      }
    }
    return (result != null) ? result : (DeviceDescriptor)prefixMap.get("");
  }

  public final DeviceDescriptor getCurrentDevice() {
    return currentDevice;
  }
  
  /**
   * For example, "LG-D855" becomes "LGD855" and "Moto G" becomes "MOTOG". Underscores are kept, so
   * "HTC One_M8" gives "HTCONE_M8".
   */
  private static String normalizeModel(String inp) {
    // Normalize model designators to uppercase + remove any blanks/dashes
    return inp.replaceAll("[ \\-]", "").toUpperCase();
  }
  
  /**
   * Create list of devices using map-based data structure for fast lookup.
   * @throws AppException If a duplicate model name is found 
   */
  private void indexDevices() {
    modelMap = new HashMap();
    prefixMap = new HashMap();
    prefixList = new ArrayList();
    boolean emptyPrefix = false;
    DeviceDescriptor device = null;
    for (int i = 0; i < this.devices.length; i++) {
      device = this.devices[i];
      String[] modelNames = device.getModelNames();
      for (int j = 0; j < modelNames.length; j++) {
        String modelName = modelNames[j];
        assert(modelName.length() > 0);
        String normalizedModelName = normalizeModel(modelName);
        assert(normalizedModelName.length() > 0);
        DeviceDescriptor previousEntry = null;
        // A trailing "*" marks a prefix. Exact names and prefixes live in separate maps, so
        // "XT103" and "XT103*" do not clash.
        if (normalizedModelName.endsWith("*")) {
          // Store as prefix: remove asterisk
          String prefix = normalizedModelName.substring(0, normalizedModelName.length() - 1);
          if (prefix.length() == 0) {
            emptyPrefix = true;
          }
          if (prefixMap.containsKey(prefix)) {
            previousEntry = (DeviceDescriptor)prefixMap.get(prefix);
          }
          else {
            prefixMap.put(prefix, device);
            prefixList.add(prefix);
          }
        }
        else {
          if (modelMap.containsKey(normalizedModelName)) {
            previousEntry = (DeviceDescriptor)modelMap.get(normalizedModelName);
          }
          else {
            modelMap.put(normalizedModelName, device);
          }
        }
        // Duplicates are judged after normalizing, so "LG-D855" and "LG D855" clash. The message
        // names the later device and the one listed first.
        if (previousEntry != null) {
          throw new AppException("3gwp.DeviceMgr", "Duplicate model name \"%s\" for device %s (already used in %s)", normalizedModelName, device.getDisplayName(), previousEntry.getDisplayName());
        }
      }
    }
    // If not already present, create "empty" key for genuine default device
    if (!emptyPrefix) {
      // This gives findDevice a catch-all default under the empty prefix.
      prefixMap.put("", new BaseDevice());
      prefixList.add("");
    }
    // Sort prefix list in reverse lexicographic order, so that longer prefixes 
    // sharing the same start are tested first in findDevice()
    Collections.sort(prefixList, new ModelNameComparator(this));
  }
  
}
