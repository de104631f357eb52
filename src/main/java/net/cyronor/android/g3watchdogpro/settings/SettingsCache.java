/*
 * Keeps setting values in memory, keyed by IMSI plus name, in front of the settings table. The DAO
 * fills it from every row when it starts. The DAO also updates it after each write so that reads
 * can skip the database. populate adds or overwrites entries but never removes any, so callers
 * must clear entries first when rows may have gone away. Every value loaded through populate is
 * also reported to the error reporter.
 */
package net.cyronor.android.g3watchdogpro.settings;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

final class SettingsCache {
    SettingsCache(SettingsDao dao, List settingList) {
      this.dao = dao;
      entries = new Hashtable();
      populate(settingList);
    }
    /**
     * Entries whose keys are not in settingList stay. After import or an IMSI move, callers must
     * first clear the map if they want an exact match with the table.
     */
    final void populate(List settingList) {
        for (Iterator iter = settingList.iterator(); iter.hasNext();) {
          SettingRow row = (SettingRow) iter.next();
          putCached(row.imsi, row.name, row.value);
          // Reporting here keeps the error reporter's custom data in step with every row loaded.
          SettingsDao.reportSetting(row.imsi, row.name, row.value);
        }
      }

    /**
     * Returns null both for a missing key and for a key that was never loaded, so callers cannot
     * tell the two apart.
     */
    final String getCached(long imsi, String name) {
      return (String) entries.get(cacheKey(imsi, name));
    }
    final void putCached(long imsi, String name, String value) {
      entries.put(cacheKey(imsi, name), value);
    }

    /** Removes the named setting for every IMSI. */
    public void removeByName(String name) {
      Enumeration keys = entries.keys();
      List keysToRemove = new ArrayList();
      // Matching the colon-prefixed name as a suffix catches the key for every IMSI. For example,
      // removing "x" drops both "-2:x" and "7:x".
      final String keySuffix = ":" + name;
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if (key.endsWith(keySuffix)) {
          keysToRemove.add(key);
        }
      }
      // Remove only after the enumeration is done.
      for (Iterator keyIter = keysToRemove.iterator(); keyIter.hasNext();) {
        String key = (String) keyIter.next();
        entries.remove(key);
      }
    }

    /** Cache key made of the IMSI and the setting name. */
    static String cacheKey(long imsi, String name) {
      // For example, IMSI -2 and name "monochromeMode" give "-2:monochromeMode"; the IMSI comes
      // first, so a name lookup must match on the suffix.
      return String.format("%d:%s", imsi, name);
    }


    final SettingsDao dao;
    /**
     * A synchronized Hashtable of cache-key strings to string values. The DAO reaches in directly
     * to clear it or remove keys.
     */
    Hashtable entries;
  }
