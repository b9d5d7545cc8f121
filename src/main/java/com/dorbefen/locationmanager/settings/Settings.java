/*
 * Keeps the app's settings as static fields, with each one described by an entry in settingEntries
 * and stored in SharedPreferences. applyRemoteSettings reads a JSON object one definition at a
 * time: it converts and clamps the value by type, passes it through an optional setter found by
 * reflection, assigns the static field whose name equals the key, and stages the value for
 * storage. persistSettings fills in default values, and buildSettingsJson with logSettings dumps
 * whatever is stored. verifySignature hashes the package name and compares the result with a
 * manifest meta-data key, and reports any mismatch through the log and EventBus. The getters
 * mostly return the fields, and a few of them substitute a fallback value.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.helper.TrackingHelper;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    public static final int logLevelVerbose = 5;
    public static final int defaultMaxHistory = 3;

    public static final int smallBatch = 25;
    public static final Integer defaultBatchLimit = 25;
    public static final Float fullPercent = 100F;
    public static final Float defaultDistance = 10f;
    public static final Float defaultSpeed = 1f;
    public static final Integer defaultTimeout = 60;
    public static final boolean enabledByDefault = true;
    public static final boolean autoRetry = true;
    public static final boolean keepAlive = false;
    public static final boolean stopOnExit = false;
    public static final boolean showNotification = false;
    public static final boolean wifiOnly = false;
    public static final boolean forceSync = false;
    public static final boolean allowMock = false;
    public static final boolean debugMode = false;
    public static final boolean verbose = false;
    public static final boolean allowBackground = true;

    public static final int batteryThreshold = 75;
    public static final float defaultAccuracy = 100f;

    public static final int noPriority = -1;
    public static final int unsetValue = -1;
    public static final int missingValue = -1;
    public static final int modeOn = 1;
    public static final int modeNone = 0;
    public static final long oneSecondMillis = 1 * 1000L;
    public static final long minIntervalMillis = 1000L;
    public static final long tenSecondsMillis = 10 * 1000L;
    public static final long defaultIntervalMillis = 10000L;
    public static final long defaultDelay = 5L;
    public static final long zeroMillis = 0L;
    public static final int zeroValue = 0;

    public static final String logTagPrefix = Application.decode("");

    private static final String prefsKey = Application.decode("");
    public static final String syncKey = Application.decode("");
    public static final String accountKey = Application.decode("");
    public static final String headerKeyName = Application.decode("");
    public static final String triggerKey = Application.decode("");
    public static final String configKey = Application.decode("");
    public static final String storageKey = Application.decode("");

    public static final String emptyValue  = "";
    public static final String emptyUrl    = "";
    public static final String emptyTag   = "";
    public static final String emptyDefault   = "";
    public static final String blankToken = "";
    public static final String tagKey = Application.decode("");
    public static final String nullSentinel = "";

    public static final Integer defaultPriorityValue = 0;
    public static final Integer defaultBatchSizeValue = 60000;
    public static final String pendingUrl = null;
    public static final Boolean pendingFlagValue = false;
    public static final Integer defaultPriority = defaultPriorityValue;

    /**
     * Holds the keys found in the JSON given to the most recent applyRemoteSettings call. That
     * call clears the list first, and hasChangedKey queries it.
     */
    public static ArrayList<String> changedKeys = new ArrayList<String>();
    /**
     * Read by isTrackingAllowed, which returns false once this is true, and written through
     * setInitialized and getInitializedFlag.
     */
    private static boolean initialized = false;
    /**
     * sdkChecked, permissionChecked and hasMetaData are gates read by maybeApply. While any of
     * them is false in a non-debuggable app, persistSettings runs.
     */
    private static boolean sdkChecked = false;
    private static boolean permissionChecked = false;
    /**
     * When true, maybeApply only runs verifySignature and skips persistSettings.
     */
    private static boolean forceApplied = false;
    private static boolean hasMetaData = false;
    /**
     * Set at the start of every verifySignature call. reportFailure reads it to decide whether to
     * replace the failure text.
     */
    private static boolean debugBuild = false;
    /**
     * Backing store for every read and write helper here. It must be assigned before any of them
     * runs, or each preferences call will fail.
     */
    private static SharedPreferences preferences;

    /**
     * The definition table. Its order is the order in which applyRemoteSettings, persistSettings
     * and buildSettingsJson process the keys.
     */
    public static ArrayList<SettingDefinition> settingEntries = new ArrayList<SettingDefinition>();
    /**
     * Becomes true only at the end of applyRemoteSettings.
     */
    private static boolean loaded = false;

    /**
     * setReflectField looks up the static fields below by the definition key. A field is therefore
     * updated only when its name exactly equals its definition's key; otherwise setReflectField
     * logs an error and the field stays unchanged.
     */
    public static Long stopTimeout;
    public static Long stopOnTerminateValue;
    public static Long bootTime;
    public static Long startDelay;
    public static Long elapsedMillis;
    public static Long lastSyncTime;

    public static Integer retryCount;
    public static Integer sampleSize;
    public static Integer syncPort;
    public static Integer headlessRetries;
    public static Integer locationTimeout;
    public static Integer maxBatch;
    public static Integer periodicInterval;
    public static Integer recordLimit;
    public static Integer priority;
    public static Integer geofenceRadius;
    public static Integer queueSize;
    public static Integer maxRetries;
    public static Integer batchLimit;
    /**
     * These start equal to logLevelVerbose and defaultMaxHistory, so TSLog gets usable values even
     * before any settings are applied.
     */
    public static Integer logLevelValue = 5;
    public static Integer maxHistoryValue = 3;

    public static Boolean requireCharging;
    public static Boolean useCache;
    public static Boolean headless;
    public static Boolean trackingAllowed;
    public static Boolean autoSync;
    public static Boolean autoStart;
    public static Boolean firstLaunch;
    public static Boolean autoLaunch;
    public static Boolean networkAvailable;
    public static Boolean persistEnabled;
    public static Boolean debugLogging;
    public static Boolean mockAllowed;
    public static Boolean verboseEnabled;
    public static Boolean scheduleEnabled;
    public static Boolean supportsBackground;
    public static Boolean soundEnabled;
    public static Boolean trackingEnabled;
    public static Boolean wifiPreferred;
    public static Boolean dryRun;
    public static Boolean debuggableApp;
    public static Boolean foreground;
    /**
     * The only Boolean setting field with a starting value, so getDebugMode can unbox it before
     * any settings are applied.
     */
    public static Boolean debugEnabled = pendingFlagValue;

    public static Float minRate;
    public static Float baseDistance;
    public static Float speedFactor;
    public static Float scaleFactor;

    public static String proxyHost;
    public static String userAgent;
    public static String remoteId;
    public static String accountType;
    public static String syncAuthority;
    public static String syncAuthorityName;
    public static String deviceToken;
    public static String deviceId;
    public static String accountName;
    public static String sessionId;
    public static String apiKey;
    public static String fallbackKey;
    public static String secretKey;
    public static String urlBase;
    public static String deviceModel;

    public static JSONObject extrasJson;
    public static JSONObject httpHeaders;
    public static JSONObject params;
    public static JSONArray triggerRules;
    public static ArrayList<Integer> activityTypes;

    // Setting types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray
    private static Object readPreference(SettingDefinition define) {
        Object value = null;

        try {
            switch(define.type) {
                // JSON object and JSON array settings are stored as strings. The stored string, or
                // the default's toString, is parsed again on every read, and a parse failure gives
                // an empty object or array instead of an exception.
                case 5:
                    try {
                        return new JSONObject(preferences.getString(define.key, define.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")+ define.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(preferences.getString(define.key, define.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")+ define.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                case 0:
                    // A null default is passed on as null instead of calling toString on it.
                    value = preferences.getString(define.key, ((define.defaultValue == null) ? null : define.defaultValue.toString()) );
                    break;
                case 1:
                    value = preferences.getInt(define.key, (Integer) define.defaultValue);
                    break;
                case 2:
                    value = preferences.getFloat(define.key, (Float) define.defaultValue);
                    break;
                case 4:
                    value = preferences.getLong(define.key, (Long) define.defaultValue);
                    break;
                case 3:
                    value = preferences.getBoolean(define.key, (Boolean) define.defaultValue);
                    break;
            }
        }catch(ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")+ define.key + Application.decode("")));
            // Reached when the stored value has a different type from the one the definition
            // declares, or when the default cannot be cast to it. In both cases the definition's
            // default is used without touching the store.
            value = define.defaultValue;
        }

        return value;
    }

    /**
     * Mirrors readPreference. JSON types are written with their toString so that readPreference
     * can parse them back, and the other types use the matching typed put. The caller commits the
     * editor.
     */
    private static void writePreference(Object value, SettingDefinition defn, SharedPreferences.Editor editor) {
        switch(defn.type) {
            case 6:
            case 5:
                editor.putString(defn.key, value.toString());
                break;
            case 0:
                // Null string values are stored as null instead of failing in toString.
                editor.putString(defn.key, (value == null) ? null : value.toString());
                break;
            case 1:
                editor.putInt(defn.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(defn.key, (Float) value);
                break;
            case 4:
                editor.putLong(defn.key, (Long) value);
                break;
            case 3:
                editor.putBoolean(defn.key, (Boolean) value);
                break;
        }
    }

    /**
     * Converts one key of a remote JSON object to the definition's type. The key must be present,
     * because get throws otherwise, which is why applyRemoteSettings checks has first. Types 0, 5
     * and 6 keep the raw value from get.
     */
    private static Object readJsonValue(JSONObject json, SettingDefinition defn) throws JSONException {
        Object value = json.get(defn.key);
        // JSONObject.NULL equals null, so an explicit JSON null maps to the definition's default.
        if (value.equals(null)) {
            return defn.defaultValue;
        }
        // The typed getters coerce where they can. For example, a JSON string "30" for an Integer
        // setting becomes 30, while "abc" throws and falls back to the default.
        try {
            switch (defn.type) {
                case 1:
                    value = json.getInt(defn.key);
                    break;
                case 2:
                    value = (float) json.getDouble(defn.key);
                    break;
                case 3:
                    value = json.getBoolean(defn.key);
                    break;
                case 4:
                    value = json.getLong(defn.key);
                    break;
            }
        } catch(NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")+ defn.key + Application.decode("") + value + Application.decode("")+ defn.defaultValue + Application.decode("")));
            return defn.defaultValue;
        }
        // Only numeric types are checked against minValue, and a value below the minimum is raised
        // to it. For example, a Long setting with minValue 1000 given 250 ends up as 1000, and a
        // warning is logged.
        if (defn.minValue != null) {
            Boolean belowMinimum = false;
            switch(defn.type) {
                case 1:
                    belowMinimum = (int) value < (int) defn.minValue;
                    break;
                case 2:
                    belowMinimum = (float) value < (float) defn.minValue;
                    break;
                case 4:
                    belowMinimum = (long) value < (long) defn.minValue;
                    break;
            }
            if (belowMinimum) {
                TSLog.logger.warn(TSLog.warn(Application.decode("")+ defn.key + Application.decode("")+ value + Application.decode("")+ defn.minValue));

                value = defn.minValue;
            }
        }
        return value;
    }

    /**
     * Lets a definition route its value through a private static method named setterName, found by
     * reflection with a parameter of the boxed type for the setting. The method returns the value
     * it was given, or the default when that value was null. The caller then assigns that returned
     * value to the field.
     */
    private static Object invokeSetter(Object value, SettingDefinition defn) {
        if (value == null) { value = defn.defaultValue; }
        // Without a setter the value goes straight through to the field.
        if (defn.setterName == null) { return value; }
        Method method = null;

        try {
            switch(defn.type) {
                case 2:
                    method = Settings.class.getDeclaredMethod(defn.setterName, Float.class);
                    break;
                case 1:
                    method = Settings.class.getDeclaredMethod(defn.setterName, Integer.class);
                    break;
                // Boolean and JSON types never look up a setter, so for them setterName has no
                // effect.
                case 3:
                case 5:
                case 6:
                    break;
                case 0:
                    method = Settings.class.getDeclaredMethod(defn.setterName, String.class);
                    break;
                case 4:
                    method = Settings.class.getDeclaredMethod(defn.setterName, Long.class);
                    break;
            }

            if (method != null) {
                // The target is static, so the receiver passed to invoke is ignored. A missing
                // method or a setter that throws is logged, and the value is still returned, so
                // the field is set regardless.
                method.invoke(Settings.class, value);
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();

        }
        return value;
    }

    /**
     * Assigns the static field whose name equals defn.key.
     */
    private static void setReflectField(Object value, SettingDefinition defn) {
        try {
            Field field = Settings.class.getDeclaredField(defn.key);
            // For a static field, Field.set ignores its first argument.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")+ defn.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("")+ defn.key));
            e.printStackTrace();
        }
    }


    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static Float getMinRate() {
        return minRate;
    }
    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }
    private static boolean isHeadlessActive() {
        // True only when headless is set and at least one headless retry is allowed. Both wrappers
        // are unboxed, so both must be non-null.
        return headless && (headlessRetries != 0);
    }
    private static Integer getPriority() {
        return priority;
    }

    private static Integer getPeriodicInterval() {
        return periodicInterval;
    }

    /**
     * Grows the base distance in steps of radius divided by 5, rounded half up. For radius 12:
     * 12/5 = 2.4, plus 0.5 is 2.9, floored to 2, and the later multiply and divide by 5 cancel, so
     * the factor is 2. With baseDistance 10 and scaleFactor 0.5 the result is 10 + 10*0.5*2 = 20.
     * A radius of zero or below, or a debuggable app, gives baseDistance unchanged.
     */
    private static float scaleDistance(float radius) {
        if ((radius <= 0f) || isDebuggableApp()) {
            return baseDistance;
        }
        float factor = Math.max(0f, (float) (Math.floor(((radius/5.0) + 0.5)) * 5.0 / 5.0));
        return baseDistance + (baseDistance * scaleFactor * factor);
    }
    private static long getStopTimeout() {
        return stopTimeout;
    }
    private static boolean getForeground() {
        return foreground;
    }
    private static JSONObject getHttpHeaders() {
        return httpHeaders;
    }

    private static JSONObject getParams() {
        return params;
    }

    private static String getUserAgent() {
        // A null user agent is replaced by a fixed fallback string.
        return (userAgent == null) ? Application.decode("") : userAgent;
    }

    private static String getUrlBase() {
        return urlBase;
    }

    private static String getRemoteId() {
        return remoteId;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static boolean getAutoSync() {
        return autoSync;
    }
    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }
    private static Integer getRetryCount() {
        return retryCount;
    }
    private static int getMaxBatch() {
        return maxBatch;
    }
    private static boolean getSoundEnabled() {
        return soundEnabled;
    }
    private static Integer getGeofenceRadius() {
        return geofenceRadius;
    }

    private static Integer getBatchLimit() {
        return batchLimit;
    }

    private static Integer getQueueSize() {
        return queueSize;
    }

    private static Integer getRecordLimit() {
        return recordLimit;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static String getSecretKey() {
        return secretKey;
    }

    private static String getKeyOrFallback() {
        // A non-empty fallbackKey takes precedence over apiKey, so fallbackKey must not be null.
        return !fallbackKey.isEmpty() ? fallbackKey : apiKey;
    }

    private static boolean getTrackingEnabled() {
        return trackingEnabled;
    }

    private static String getProviderName() {
        // Only two provider names are accepted, compared without regard to case. Any other name is
        // logged, and the field is overwritten with the fixed replacement, so later calls return
        // that replacement without warning again.
        if (!syncAuthorityName.equalsIgnoreCase(Application.decode("")) && !syncAuthorityName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")+syncAuthorityName));
            return (syncAuthorityName = Application.decode(""));
        }
        return syncAuthorityName;
    }

    private static String getSyncAuthority() {
        // Treats an empty authority as unset, returning null.
        return (syncAuthority.isEmpty()) ? null : syncAuthority;
    }

    private static String getAccountName() {
        return accountName;
    }

    private static String getAccountType() {
        return (accountType.isEmpty()) ? null : accountType;
    }

    private static long getBootTime() {
        return bootTime;
    }

    private static boolean getAutoStart() {
        return autoStart;
    }

    private static boolean getAutoLaunch() {
        return autoLaunch;
    }

    private static boolean getSupportsBackground() {
        // On Android 8.0 (API 26) and later the stored flag is forced to true, whatever was
        // configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            supportsBackground = true;
        }
        return supportsBackground;
    }

    private static Integer getLocationTimeout() {
        return locationTimeout;
    }

    private static Integer getHeadlessRetries() {
        return headlessRetries;
    }

    private static Integer getSampleSize() {
        return sampleSize;
    }

    private static boolean getUseCache() {
        return useCache;
    }

    private static boolean getFirstLaunch() {
        return firstLaunch;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static long getElapsedMillis() {
        return elapsedMillis;
    }

    private static boolean getRequireCharging() {
        return requireCharging;
    }

    private static boolean isDeviceIdEmpty() {
        // Compares without regard to case against one fixed string, so a null deviceId fails here.
        return (deviceId.equalsIgnoreCase(Application.decode("")));
    }

    private static boolean isTrackingAllowed() {
        // Tracking counts as allowed only before initialization has been marked.
        return (trackingAllowed && !initialized);
    }

    private static JSONArray getTriggerRules() {
        return triggerRules;
    }

    private static boolean getDryRun() {
        return dryRun;
    }

    private static boolean isDebuggableApp() {
        return debuggableApp;
    }

    private static int getLogLevel() {
        return logLevelValue;
    }

    private static int getMaxHistory() {
        return maxHistoryValue;
    }

    public static boolean isLoaded() {
        return loaded;
    }
    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static int getSyncPort() {
        return syncPort;
    }

    private static boolean getAllowMock() {
        return mockAllowed;
    }

    private static String getProxyHost() {
        return proxyHost;
    }

    private static boolean getInitializedFlag() {
        return initialized;
    }

    private static void setInitialized(boolean flag) {
        initialized = flag;
    }

    /**
     * This setter and the similar ones below update the field and write the same value straight to
     * preferences. apply writes to disk asynchronously, but later reads of preferences already see
     * the new value.
     */
    private static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static void setLastSyncTime(long syncTime) {
        lastSyncTime = syncTime;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), lastSyncTime);
        editor.apply();
    }
    private static void setTrackingEnabled(Boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        // The field is assigned inside the put call, so the field and the stored value always
        // receive the same value.
        editor.putBoolean(Application.decode(""), (trackingEnabled = enabled));
        editor.apply();
    }
    private static void setBaseDistance(float distance) {
        baseDistance = distance;
    }
    private static void setDeviceId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.decode(""), (deviceId = id));
        editor.apply();
    }
    private static void setWifiPreferred(boolean enable) {
        wifiPreferred = enable;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), enable);
        editor.apply();
    }
    private static void setSampleSize(Integer size) {
        sampleSize = size;
    }
    /**
     * Its single Float parameter lets invokeSetter find it by name for a Float setting.
     */
    private static void setMinRate(Float rate) {
        minRate = rate;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.decode(""), minRate);
        editor.apply();
    }
    private static void setProxyHost(String value) {
        proxyHost = value;
    }

    private static void noOp() {}

    /**
     * Reflects only the keys from the last applyRemoteSettings call.
     */
    private static Boolean hasChangedKey(String key) {
        return changedKeys.contains(key);
    }


    private static long getStopOnTerminate() {
        return stopOnTerminateValue;
    }

    public static boolean hasPermission(Context context) {
        return TrackingHelper.hasPermission(context);
    }

    public static void initializeTracking(Context context) {
        TrackingHelper.initializeTracking(context);
    }

    /**
     * Applies a remote settings object to the fields and to preferences, all staged on one editor.
     */
    private static void applyRemoteSettings(JSONObject json) {
        Object value;
        // Cleared up front so that changedKeys lists only the keys of this call.
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingDefinition defn = settingEntries.get(i);
            // Read-only definitions are skipped even when the JSON contains their key.
            if (defn.readOnly) { continue; }
            if (json.has(defn.key)) {
                try {
                    // The key is recorded before its value is parsed, so a key whose value later
                    // fails with JSONException still appears in changedKeys.
                    changedKeys.add(defn.key);
                    value = readJsonValue(json, defn);
                    // The setter result, which is the default when the value is null, goes to the
                    // field. The converted value itself is what gets stored in preferences.
                    setReflectField(invokeSetter(value, defn), defn);
                    writePreference(value, defn, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that TSLog picks up level and history values this call may have
        // just written into logLevelValue and maxHistoryValue.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // A single apply commits every key of the call together.
        editor.apply();
        loaded = true;
    }

    private static void markSdkChecked() {
        sdkChecked = true;
    }

    private static boolean verify(Context context) {
        return verifySignature(context);
    }

    /**
     * With forceApplied set, only the signature check runs. Otherwise, a non-debuggable app in
     * which any of the sdk, permission or meta-data gates is still false has its defaults
     * rewritten through persistSettings.
     */
    private static void maybeApply(Context context) {
        if (forceApplied) {
            verifySignature(context);
            return;
        }

        if ((!isDebuggable(context)) && (!sdkChecked || !permissionChecked || !hasMetaData)) {
            persistSettings();
        }
    }

    /**
     * Builds a boxed log message from a header and one row, writes it at info level, and posts a
     * SettingsFailureEvent so that subscribers on the default EventBus learn of the failure.
     */
    private static void reportFailure(String type, String message) {
        // In a debuggable app both title and message are replaced by fixed text before they are
        // logged or posted.
        if (debugBuild) {
            type = Application.decode("");
            message = Application.decode("");
        }
        String box = new StringBuffer()
                .append(TSLog.header(type))
                .append(TSLog.boxRow(message))
                .toString();
        Log.i(Application.decode(""), box);
        EventBus.getDefault().post(new SettingsFailureEvent(type, message));
    }


    private static boolean verifySignature(Context context) {
        // Compare a digest of the package name with the key from the manifest meta-data
        debugBuild = isDebuggable(context);
        String packageName = context.getPackageName();
        String signature = readMetaData(context);
        String packageSignature = null;
        String failureTitle = null;
        String failureMessage = null;

        // A missing meta-data key goes straight to the second failure branch without hashing.
        if (signature != null) {
            MessageDigest digest;
            try {
                // Any failure to get the digest algorithm leaves digest null and leads to the
                // mismatch failure.
                digest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                digest = null;
            }
            if (digest != null) {
                // The sdk gate opens as soon as a digest is available, even if the later
                // comparison fails.
                markSdkChecked();
                try {
                    // The digest input is the package name followed by two fixed strings, encoded
                    // with a fixed charset.
                    String toHash = packageName + Application.decode("") + Application.decode("");
                    byte[] digestedBytes = digest.digest(toHash.getBytes(Application.decode("")));
                    // Sign 1 makes the number non-negative. The format pattern is built around
                    // twice the digest length, which is the number of characters needed for two
                    // per byte.
                    BigInteger bigInt = new BigInteger(1, digestedBytes);
                    packageSignature = String.format(Application.decode("")+(digestedBytes.length*2)+Application.decode(""), bigInt);
                    // The comparison ignores case, so the meta-data key may use either letter
                    // case.
                    if (packageSignature.equalsIgnoreCase(signature)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Both a mismatch and a hashing error end here, with the package name as the message.
            failureTitle = Application.decode("");
            failureMessage = packageName;
        } else {
            failureTitle = Application.decode("");
            failureMessage = Application.decode("");
        }

        // Every non-matching path reports exactly once and returns false.
        reportFailure(failureTitle, failureMessage);

        return false;
    }


    /**
     * Builds a JSON object from the stored values of every defined key, skipping keys that were
     * never stored, so the result can have fewer entries than settingEntries.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingEntries.size(); i++) {
            SettingDefinition defn = settingEntries.get(i);
            if (preferences.contains(defn.key)) {
                Object value = readPreference(defn);
                // Floats go through their decimal string before becoming Double. For example, 0.1f
                // becomes exactly 0.1 rather than the widened value 0.10000000149011612.
                if (defn.type == 2) {
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(defn.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("")+defn.key+Application.decode("")), e);
                }
            }
        }
        return json;
    }

    /**
     * Reads a static int flag constant from ApplicationInfo by name and tests it against the app's
     * flags. getInt ignores its argument for a static field. An unknown package leaves the result
     * false, and a missing or inaccessible field also returns false.
     */
    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        String pkgName = context.getPackageName();
        try
        {
            Field f = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            PackageManager pm = context.getPackageManager();
            int pkgDebugFlag = pm.getApplicationInfo(pkgName, 0).flags;
            int dbgFlag    = f.getInt(f);
            debuggable = (0 != (pkgDebugFlag & dbgFlag));
        } catch (PackageManager.NameNotFoundException e) {
            //ApplicationInfo not found
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
        return debuggable;
    }

    /**
     * Logs every stored setting as indented JSON between a header and a footer. A JSON error only
     * drops the body, and the header and footer are still logged.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            JSONObject json = buildSettingsJson();
            sb.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean getDebugMode() {
        return debugEnabled;
    }

    private static boolean getDebugLogging() {
        return debugLogging;
    }

    private static boolean getVerbose() {
        return verboseEnabled;
    }

    private static boolean getNetworkAvailable() {
        return networkAvailable;
    }

    private static boolean getPersistEnabled() {
        return persistEnabled;
    }

    private static boolean getScheduleEnabled() {
        return scheduleEnabled;
    }

    private static boolean getWifiOnly() {
        return wifiPreferred;
    }
    private static float getScaleFactor() {
        return scaleFactor;
    }
    private static float getBaseDistance() {
        return baseDistance;
    }
    private static long getStartDelay() {
        return startDelay;
    }

    /**
     * Writes the default value, through setter, field and preferences, for each definition that
     * has no stored value or is marked non-persistent. Stored persistent values are left alone, so
     * repeated calls are idempotent.
     */
    private static void persistSettings() {
        SharedPreferences.Editor editor = preferences.edit();

        for (int j = 0; j < settingEntries.size(); j++) {
            SettingDefinition defn = settingEntries.get(j);
            if (!preferences.contains(defn.key) || !defn.persistent) {
                setReflectField(invokeSetter(defn.defaultValue, defn), defn);
                writePreference(defn.defaultValue, defn, editor);
            }
        }

        editor.apply();
    }

    /**
     * Returns the mode unchanged. Values -2 to 2 are listed explicitly, and any other value falls
     * through to the same return. A null mode fails when it is unboxed for the switch.
     */
    private static Integer normalizeMode(Integer mode) {
        switch (mode) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return mode;
    }

    // Maps an accuracy setting to a location request priority value
    private static Integer mapLocationPriority(Integer priority) {
        // Several inputs can share one result, and anything unlisted gets the middle value. For
        // example, 0 gives 100, 3000 gives 105, and an unlisted 50 gives 102.
        switch(priority) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 10:
                return 102;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
        }
        return 102;
    }

    /**
     * Strips one pattern from the input, splits it on a separator, and matches each name without
     * regard to case against five fixed names, mapping them to the codes 0, 1, 2, 8 and 7. Input
     * order and duplicates are kept.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> types = new ArrayList<Integer>();
        for (String name : Arrays.asList(value.replaceAll(Application.decode(""), "").split(Application.decode("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 8;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = 7;
            } else {
                // Unknown names are logged and skipped, so the list can be shorter than the number
                // of names given.
                TSLog.logger.warn(TSLog.error(Application.decode("") + name));
                continue;
            }
            types.add(type);
        }
        return types;
    }

    /**
     * Returns one string from the application's manifest meta-data, or null when the key is absent
     * or the package cannot be found.
     */
    private static String readMetaData(Context context) {
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String apiKey = info.metaData.getString(Application.decode(""));
            if (apiKey == null) {
                return null;
            }
            // hasMetaData opens only when the key is present, which satisfies one of the gates
            // checked by maybeApply.
            hasMetaData = true;
            return apiKey;
        } catch (PackageManager.NameNotFoundException e){
            return null;
        }
    }
}
