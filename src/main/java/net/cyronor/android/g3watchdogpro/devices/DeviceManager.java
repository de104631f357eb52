package net.cyronor.android.g3watchdogpro.devices;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyronor.android.g3watchdogpro.error.LoggedException;

/**
 * Picks the Device2 for this phone from Build.MODEL using exact and "*"-suffixed prefix model
 * names. An entry with an empty prefix always exists, so a device is always found.
 */
public class DeviceManager {
    // Singleton implementation
    private static DeviceManager instance = null;

    /**
     * Built lazily on the first call. The method is synchronized so that concurrent first calls
     * create only one instance. If buildLookup throws, instance stays null and the next call
     * retries.
     */
    public synchronized static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager(DeviceRegistry.getDevices());
        }
        return instance;
    }

    private Device2[] devices;       // All devices
    // Lookup data structures
    private Map<String, Device2> exactModels;
    private Map<String, Device2> prefixModels;
    /**
     * Sorted in reverse lexicographic order, and always contains "", which matches every model.
     */
    private List<String> prefixKeys;

    // Current device
    public Device2 device;

    /**
     * Builds the model lookup tables and selects the device matching the current model.
     */
    private DeviceManager(Device2[] devices) {
        assert devices != null;
        this.devices = devices;
        buildLookup();
        device = findDevice(Build.MODEL);
    }

    /**
     * Find a device by model (best match), or if none,
     * return the default device.
     */
    private Device2 findDevice(String model) {
        String key = normalizeModel(model);
        Device2 result;

        //
        // 1. Exact match
        //
        result = exactModels.get(key);
        // Exact names always win over prefixes. For example, "Moto G (4)" hits its exact entry
        // even though it also starts with "MOTOG".
        if (result == null) {
            //
            // 2. Longest prefix match (prefixes list is already sorted)
            //
            for (String prefix : prefixKeys) {
                // Reverse order puts every extension of a prefix before the prefix itself. For
                // example, "XT1065" meets "XT106" before it meets "".
                if (key.startsWith(prefix)) {
                    result = prefixModels.get(prefix);
                    break;
                }
            }
            //
            // 3. Catch-all
            //
            if (result == null) {
                // Must be in there! (by construction)
                result = prefixModels.get("");
            }
        }
        return result;
    }

    /** Removes spaces and hyphens from input and upper-cases it, to facilitate lookups. */
    private static String normalizeModel(String input) {
        // Example: "HTC-X710a*" becomes "HTCX710A*" and "Nexus 4" becomes "NEXUS4". The '*'
        // survives, so prefix detection works on the normalized key.
        return input.replaceAll("[ \\-]", "").toUpperCase();
    }

    /**
     * Init all lookup data structures from the devices list.
     * @throws net.cyronor.android.g3watchdogpro.error.LoggedException on duplicate model name.
     */
    private void buildLookup() {
        //
        // List devices in multiple lookup data structures, to make later search faster.
        // A model name may be listed in one of the Device's <tt>getModels()</tt>
        // in different forms:
        //  - "E" : matched exactly
        //  - "E*": matched if name starts with "E" (kindof regexp)
        //
        // The following structures are used to find matches :
        //  [1] exact lookup map, containing devices with models names not ending with '*'
        //  [2] prefix lookup map + list: devices with models ending with '*', indexed by
        //      part before '*'
        //

        exactModels = new HashMap<String, Device2>();
        prefixModels = new HashMap<String, Device2>();
        prefixKeys = new ArrayList<String>();

        boolean isDefaultIncluded = false;
        for (Device2 d : devices) {
            for (String model : d.getModels()) {
                assert model.length() > 0;
                String modelKey = normalizeModel(model);

                Device2 otherDevice = null;
                assert modelKey.length() > 0;
                // Duplicates are checked after normalization, so "Moto G" and "MotoG" would
                // collide. The same text may appear once as an exact name and once as a prefix,
                // because the two live in separate maps.
                if (modelKey.endsWith("*")) {
                    String modelPrefixKey = modelKey.substring(0, modelKey.length() - 1);
                    if (modelPrefixKey.length() == 0) {
                        // Only a bare "*" produces the empty prefix.
                        isDefaultIncluded = true;  // Catch-all
                    }

                    if (!prefixModels.containsKey(modelPrefixKey)) {
                        prefixModels.put(modelPrefixKey, d);
                        prefixKeys.add(modelPrefixKey);
                    } else {
                        otherDevice = prefixModels.get(modelPrefixKey);
                    }
                } else {
                    if (!exactModels.containsKey(modelKey)) {
                        exactModels.put(modelKey, d);
                    } else {
                        otherDevice = exactModels.get(modelKey);
                    }
                }
                // A duplicate, including one inside a single device's own list, aborts
                // construction, so getInstance throws.
                if (otherDevice != null) {
                    throw new LoggedException("3gwp.DeviceMgr", "Duplicate model name \"%s\" for " +
                        "device %s (already used in %s)", modelKey, d.getName(), otherDevice.getName());
                }
            }
        }
        // Adds a DefaultDevice catch-all only when no device declared "*". This guarantees that
        // step 3 of findDevice never gets null.
        if (!isDefaultIncluded) {
            prefixModels.put("", new DefaultDevice());
            prefixKeys.add("");
        }

        //
        // Sort keys in reverse lexicographic order, so that a longer prefix gets looked up
        // before any of its own prefixes (best match, sort of).
        //
        Collections.sort(prefixKeys, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String key1 = (String) o1;
                String key2 = (String) o2;
                // Arguments are swapped to give descending order.
                return key2.compareTo(key1);
            }
        });
    }
}
