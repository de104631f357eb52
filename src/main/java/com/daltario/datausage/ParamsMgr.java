/*
 * Holds the app's configuration parameters as a string-to-string map, kept in one process-wide
 * instance. The constructor loads the stored JSON file and checks its salted SHA-1 prefix; if that
 * fails, it uses the bundled asset defaults and writes them back. Server updates change only the
 * two API base URLs. After any change, the map is saved, and each registered listener gets
 * before-and-after copies. One lock object guards both the map and the listener list.
 */
package com.daltario.datausage;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages configuration parameters-related features (retrieval of
 * parameters from server, defaults, persistence...).
 */
public class ParamsMgr {
  private static final String TAG = "3gw.ParamsMgr";

  public static final String DOMAIN_DEV = "dev";
  public static final String DOMAIN_PROD = "prod";
  private static final String DEFAULT_PARAMS_ROOT_FILENAME = "default-params-%s-%s.json";
  private static final String PARAMS_FILENAME = "params-%s-%s.json";
  /**
   * Mixed into the SHA-1 digest that is written above the stored JSON and checked again on load,
   * so a file edited without it fails the check.
   */
  private static final String DIGEST_SALT = "Sel fin de Guérande";

  public static final String PARAM_VERSION = "_version";
  public static final String PARAM_DOMAIN = "_domain";

  /**
   * Guarded by the static synchronized factory methods.
   */
  private static ParamsMgr singleton = null;

  private Context context;
  private int paramsVersion;
  private String paramsDomain;
  /**
   * Built from version and domain; for example, version 3 and domain "prod" give
   * "params-3-prod.json".
   */
  private String paramsFilename;
  private Object lock = new Object(); // multi-thread exclusion for params access
  private Params params;
  private List<ParamsUpdateListener> listeners;
  private Map<String, String> paramDict; // Note: unknown/future param values are stored as well

  private static final boolean PRETTY_PRINT_JSON = true;

  public static final String PARAM_CONFIGURATION_API = "daltario.api.configurationApiBaseUrl";
  public static final String PARAM_ANALYTICS_EVENTS_API = "daltario.api.analyticsEventsApiBaseUrl";

  /**
   * The fields and the listener list must exist before loadParamsFromStorage runs, because loading
   * fills paramDict and may save it. Params is the first listener registered.
   */
  private ParamsMgr(Context context, int paramsVersion, String paramsDomain) {
    this.context = context.getApplicationContext();
    this.paramsVersion = paramsVersion;
    this.paramsDomain = paramsDomain;
    this.paramsFilename = String.format(PARAMS_FILENAME, paramsVersion, paramsDomain);
    params = new Params(this);
    listeners = new ArrayList<>();
    listeners.add(params);
    paramDict = new HashMap<>();
    loadParamsFromStorage();
  }

  /**
   * The arguments only matter on the first call; later calls return the existing instance
   * unchanged, even if they pass a different version or domain.
   */
  public synchronized static ParamsMgr createOrGetInstance(Context context, int paramsVersion,
                                                           String paramsDomain) {
    if (singleton == null) {
      singleton = new ParamsMgr(context, paramsVersion, paramsDomain);
    }
    return singleton;
  }

  public synchronized static ParamsMgr createOrGetInstance(Context context) {
    return createOrGetInstance(context, 3, Params.DOMAIN);
  }

  public synchronized static ParamsMgr getInstance() {
    if (singleton == null) {
      throw new G3WatchdogException(TAG, "Can't get ParamsMgr singleton: not created yet.");
    }
    return singleton;
  }

  public int getParamsVersion() {
    return paramsVersion;
  }

  public String getParamsDomain() {
    return paramsDomain;
  }

  public String getParam(String key) {
    synchronized (lock) {
      return paramDict.get(key);
    }
  }

  /**
   * Used by all typed getters, so a missing key always throws rather than returning a default.
   */
  public String getParamStrNotNull(String key) {
    String defaultValue = getParam(key);
    if (defaultValue == null)
      throw new G3WatchdogException(TAG, "Unknown parameter '%s'", key);
    return defaultValue;
  }

  public int getIntParam(String key) {
    // Throws NumberFormatException if the stored text is not an integer.
    return Integer.valueOf(getParamStrNotNull(key));
  }

  public long getLongParam(String key) {
    return Long.valueOf(getParamStrNotNull(key));
  }

  public boolean getBooleanParam(String key) {
    // Yields true only for the text "true" in any letter case; any other value gives false.
    return Boolean.valueOf(getParamStrNotNull(key));
  }

  public void registerListener(ParamsUpdateListener listener) {
    synchronized (lock) {
      // Deduplicates by equals, so registering the same listener twice keeps a single entry.
      if (!listeners.contains(listener))
        listeners.add(listener);
    }
  }

  public void unregisterListener(ParamsUpdateListener listener) {
    synchronized (lock) {
      listeners.remove(listener);
    }
  }

  /**
   * Four outcomes: a stored file that passes both checks is loaded and not rewritten. A missing
   * file, a bad digest, or JSON rejected by updateParamsFromJson all load the asset defaults and
   * save them. A rejected parse returns before touching paramDict, so defaults start from an empty
   * map.
   */
  private void loadParamsFromStorage() {
    String json = Util.readFrom3gwFile(context, paramsFilename);
    boolean loadParamsDefaults = true;
    boolean saveParams = true;

    if (json != null) {
      json = checkDigest(json);
      if (json == null) {
        logWarning("Stored params integrity problem, fall back to defaults");
      }
      else {
        loadParamsDefaults = !updateParamsFromJson(json, true);
        saveParams = loadParamsDefaults;
      }
    }

    if (loadParamsDefaults) {
      if (!updateParamsFromJson(getDefaultParamsDef(), true)) {
        throw new G3WatchdogException(TAG, "Can't load parameters defaults (%s-%s)",
            paramsVersion, paramsDomain);
      }
    }

    if (saveParams)
      saveParamsToStorage();
  }

  /**
   *
   * @param jsonWithDigest is the JSON data string prefixed with the SHA-1
   *                       hex digest salted with 'DIGEST_SALT'
   */
  private String checkDigest(String jsonWithDigest) {
    String res = null;
    // The limit of 2 splits only at the first newline, so the JSON body keeps its own line breaks.
    String[] data = jsonWithDigest.split("\n", 2);
    if (data.length == 2) {
      String digest = data[0];
      String json = data[1];
      // The digest covers the body including its trailing newline, matching how
      // saveParamsToStorage computed it. The hex comparison ignores case.
      if (digest.equalsIgnoreCase(Util.computeSha1DigestAsHexString(json, DIGEST_SALT)))
        res = json;
    }
    return res;
  }

  private void saveParamsToStorage() {
    synchronized (lock) {
      String json;
      try {
        JSONObject jsonObject = new JSONObject();
        for (String key : paramDict.keySet())
          jsonObject.put(key, paramDict.get(key));
        if (PRETTY_PRINT_JSON)
          json = jsonObject.toString(2);
        else
          json = jsonObject.toString();
      } catch (JSONException e) {
        throw new G3WatchdogException(e, TAG, "saveParams: can't serialize Params to JSON");
      }

      // The newline is added before hashing, so the stored body and the hashed text are identical
      // when checkDigest reads them back.
      if (!json.endsWith("\n"))
        json = json + "\n";

      json = String.format("%s\n%s", Util.computeSha1DigestAsHexString(json, DIGEST_SALT), json);
      Util.writeTo3gwFile(context, paramsFilename, json);
    }
  }

  private String getDefaultParamsDef() {
    // For example, version 3 and domain "dev" open the asset "default-params-3-dev.json".
    String defaultParamsFile = String.format(DEFAULT_PARAMS_ROOT_FILENAME, paramsVersion, paramsDomain);
    AssetManager assets = context.getAssets();
    try {
      InputStream is = assets.open(defaultParamsFile);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int len;
      while ((len = is.read(buffer)) != -1)
        output.write(buffer, 0, len);
      output.close();
      is.close();
      // Decodes the bytes with the platform default charset.
      return output.toString();
    } catch (IOException e) {
      throw new G3WatchdogException(e, TAG, "Couldn't read asset file %s", defaultParamsFile);
    }
  }

  public void onParamsloadedFromServer(String newParamsValues) {
    synchronized (lock) {
      // Taken before the update so listeners can compare old and new values.
      Map<String, String> oldValues = getCopyOfParamDict();
      boolean somethingChanged = updateDaltarioParamsFromJson(newParamsValues);
      if (somethingChanged) {
        // Saved before listeners run, so the file already holds the new values when they are
        // notified.
        saveParamsToStorage();

        Map<String, String> newValues = getCopyOfParamDict();

        // Listeners run while the lock is held. A listener that throws is logged, and the
        // remaining listeners are still called.
        for (ParamsUpdateListener listener : listeners) {
          try {
            listener.onParamsUpdated(context, oldValues, newValues);
          } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.WARN))
              Log.w(TAG, String.format("Call to ParamsUpdateListener failed, ignored: %s", e));
          }
        }
      }
    }
  }

  private Map<String, String> getCopyOfParamDict() {
    Map<String, String> copy = new HashMap<>();
    synchronized (lock) {
      for (String key : paramDict.keySet())
        copy.put(key, paramDict.get(key));
    }
    return copy;
  }

  /**
   * With forceUpdateAll true, every key in the JSON is stored, including _version and _domain.
   * With false, only keys already in paramDict are updated. Non-string values are stored as text,
   * so 3 becomes "3".
   */
  private boolean updateParamsFromJson(String json, boolean forceUpdateAll) {
    String verb = (forceUpdateAll ? "load" : "update");
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(json);
    } catch (JSONException e) {
      logWarning("params %s ignored (invalid JSON)", verb);
      return false;
    }

    // A missing version reads as -1 and is rejected unless it equals paramsVersion.
    int version = jsonObject.optInt(PARAM_VERSION, -1);
    String domain = jsonObject.optString(PARAM_DOMAIN, null);

    if (version != paramsVersion) {
      logWarning("params %s ignored (incorrect version: expected %s, got %s)",
          verb, paramsVersion, version);
      return false;
    }

    if (!domain.equalsIgnoreCase(paramsDomain)) {
      logWarning("params %s ignored (incorrect domain: expected %s, got %s)",
          verb, paramsDomain, domain);
      return false;
    }

    assert paramDict != null;

    synchronized (lock) {
      for (Iterator it = jsonObject.keys(); it.hasNext(); ) {
        String key = (String) it.next();
        if (!forceUpdateAll && !paramDict.containsKey(key)) {
          logWarning("params %s: param '%s' ignored (not part of version %s def.)",
              verb, key, paramsVersion);
          continue;
        }
        String value = jsonObject.optString(key, null);
        if (value != null)
          paramDict.put(key, value);
        else
          logWarning("params %s: param '%s' ignored (null value)", verb, key);
      }
    }
    return true;
  }

  private void logWarning(String msgFormat, Object... msgArgs) {
    if (Log.isLoggable(TAG, Log.WARN))
      Log.w(TAG, String.format(msgFormat, msgArgs));
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null string.
   */
  public static boolean compareStrings(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Only the two API base URLs are compared and replaced; any other fields in the server JSON are
   * ignored. Returns true if at least one of them differed, and false when the parse gives no
   * configuration or no api section.
   */
  private boolean updateDaltarioParamsFromJson(String json) {
    // XXX: this is hardcoded here. Find a better way to do it
    boolean somethingChanged;
    DaltarioConfiguration conf;

    Gson gson = new Gson();
    conf = gson.fromJson(json, DaltarioConfiguration.class);
    if(conf != null && conf.api != null) {
      somethingChanged = false;
      synchronized(lock) {
        if (!compareStrings(paramDict.get(PARAM_CONFIGURATION_API), conf.api.configurationApiBaseUrl)) {
          paramDict.put(PARAM_CONFIGURATION_API, conf.api.configurationApiBaseUrl);
          somethingChanged = true;
        }

        if (!compareStrings(paramDict.get(PARAM_ANALYTICS_EVENTS_API), conf.api.analyticsEventsApiBaseUrl)) {
          paramDict.put(PARAM_ANALYTICS_EVENTS_API, conf.api.analyticsEventsApiBaseUrl);
          somethingChanged = true;
        }
      }
    }
    else {
      somethingChanged = false;
    }
    return somethingChanged;
  }

  public void resetDaltarioConfigurationApiUrl() {
    synchronized (lock) {
      // Changes only the in-memory map; nothing is saved or sent to listeners here.
      paramDict.put(PARAM_CONFIGURATION_API, "http://config-server.example/lib-data-usage-config");
    }
  }

  public String getDaltarioConfigurationApiUrl() {
    String rootConfigUrl = getParam(PARAM_CONFIGURATION_API);
    // A missing or empty stored root falls back to the built-in root.
    if (rootConfigUrl == null || rootConfigUrl.length() == 0) {
      rootConfigUrl = "http://config-server.example/lib-data-usage-config";
    }
    // The two domain constants differ, so the fixed version segment is always appended; a stored
    // root R yields "R/5.3.8".
    return  rootConfigUrl + "/" + (DOMAIN_PROD.equals(DOMAIN_DEV) ? DOMAIN_DEV : "5.3.8");
  }

  public String getDaltarioAnalyticsEventApiUrl() {
    String rootUrl = getParam(PARAM_ANALYTICS_EVENTS_API);
    // Returns an empty string, never null, when the key is absent.
    return rootUrl != null ? rootUrl : "";
  }


  /**
   * Gson target for server configuration JSON, so the field names must match the JSON keys. The
   * constructor sets api to a value with empty URL strings.
   */
  class DaltarioConfiguration {
    ApiConfig api;

    DaltarioConfiguration() {
      api = new ApiConfig();
    }
  }

  class ApiConfig {
    public String analyticsEventsApiBaseUrl;
    public String configurationApiBaseUrl;
    public int numberOfEventsSentInOneBatch;

    ApiConfig() {
      this.analyticsEventsApiBaseUrl = "";
      this.configurationApiBaseUrl = "";
    }
  }

  /**
   * Params implements this interface and is registered by the constructor. The maps passed in are
   * copies, so changing them does not affect stored parameters.
   */
  public interface ParamsUpdateListener {

    /**
     * Called when params have been updated.
     */
    void onParamsUpdated(Context context, Map<String, String> oldParams,
                         Map<String, String> newParams);
  }
}
