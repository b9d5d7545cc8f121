/*
 * Decides whether a plugin is enabled for the running app and loads plugin classes by reflection.
 * A single shared instance gets the plugin code stored for an event in TSConfig. For code 1 it
 * reads a value from the app's manifest meta-data and compares it with a digest built from that
 * key and the package name. If the package name ends in a known suffix, it tries again without
 * that suffix. If this check fails, an application flag read from ApplicationInfo can still enable
 * the plugin, and a positive result is kept for later calls.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginDetector {

    /**
     * The only plugin code handled: it is the value saved by handlePluginEvent, the code that
     * selects a meta-data key in isPluginActive, and the key in pluginNames.
     */
    public static final int PLUGIN_EVENT = 1;

    private static PluginDetector instance = null;

    private static final String primaryLabel = Application.BwA("");
    private static final String secondaryLabel = Application.BwA("");
    private static final String tertiaryLabel = Application.BwA("");
    /**
     * Maps integer codes from a plugin config to class names that are loaded by reflection in
     * loadPluginsFromConfig.
     */
    private static final Map<Integer, String> pluginNames = new HashMap<>();
    static {
        pluginNames.put(PLUGIN_EVENT, Application.BwA(""));
    }

    /** Cached results of the meta-data digest check and the application flag lookup. */
    private Boolean pluginEnabled = false;
    /**
     * Null means the flag has not been looked up yet; after the first lookup the stored result,
     * false included, is returned without checking again.
     */
    private Boolean applicationFlagCache = null;

    /**
     * Later calls return the cached instance; the first call goes through the synchronized
     * createInstance, which checks again before creating one.
     */
    public static PluginDetector getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private static synchronized PluginDetector createInstance() {
        if (instance == null) {
            instance = new PluginDetector();
        }
        return instance;
    }

    /** Invokes plugin class at runtime through reflection.. */
    private void invokePluginClass(Context context, String pluginClassName) {
        try {
            // get the class
            Class<?> plugin = Class.forName(pluginClassName);

            // get the static method taking a Context.
            Class c[] = new Class[1];
            c[0] = Context.class;
            // A public method that takes a single Context; it is called as a factory to get the
            // plugin instance.
            Method m = plugin.getMethod(Application.BwA(""), c);

            // no-arg method invoked on the returned instance
            Method invokeMethod = plugin.getMethod(Application.BwA(""));

            // actual plugin instance returned after invoking
            Object pluginInstance = m.invoke(plugin, context);

            // Calls the no-argument method on the object the factory returned; the receiver passed
            // to m.invoke is ignored when m is static.
            invokeMethod.invoke(pluginInstance);

        } catch (ClassNotFoundException e) {
            Log.e(Application.BwA(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.BwA(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.BwA(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.BwA(""), e.toString());
        } catch (Exception e) {
            // Every failure is logged and swallowed, so one bad plugin does not stop
            // loadPluginsFromConfig from going on to the next key.
            Log.e(Application.BwA(""), e.toString());
        }
    }

    /** Checks the application's flags against a flag constant read from ApplicationInfo by reflection. */
    private boolean hasApplicationFlag(Context context) {
        if (applicationFlagCache != null) {
            return applicationFlagCache;
        }
        boolean result = false;
        String packageName = context.getPackageName();
        try {
            // Looks up a constant field of ApplicationInfo by name. getInt reads its static value,
            // and the object passed in is ignored for static fields.
            Field flags = ApplicationInfo.class.getDeclaredField(Application.BwA(""));
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if ((applicationInfo.flags & flags.getInt(flags)) != 0) {
                result = true;
            }
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            /* ignore.. */
        }
        // The result is cached even when the lookup failed, so failures are not retried.
        applicationFlagCache = result;
        return result;
    }

    private String getMetaDataString(Context context, String key) {
        String result = null;
        try {
            // Returns null when the package is not found, there is no meta-data bundle, or the key
            // is missing or does not hold a String.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) return null;
            Object value = ai.metaData.getString(key);
            if (value != null) {
                result = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Puts the delimiter only between items, so ["a","b","c"] with "-" gives "a-b-c", and an empty
     * list gives "".
     */
    private static String join(List<String> list, String delim) {
        StringBuilder buffer = new StringBuilder();
        Boolean first = true;
        for (String item : list){
            if(first){
                first = false;
            }else{
                buffer.append(delim);
            }
            buffer.append(item);
        }
        return buffer.toString();
    }

    private void logError(String label, String detail) {
        TSLog.logger.error(TSLog.error(label + Application.BwA("") + detail));
    }

    /**
     * Last package-name segments that trigger a second digest check against the shortened package
     * name.
     */
    private static final List<String> knownSuffixes = Arrays.asList(Application.BwA(""), Application.BwA(""), Application.BwA(""), Application.BwA(""), Application.BwA(""), Application.BwA(""), Application.BwA(""));

    private boolean matchesDigest(String packageName, String metaKey, String expectedDigest) {
        MessageDigest md;
        try {
            // If no digest can be created, the error is logged and the method returns false
            // without comparing anything.
            md = MessageDigest.getInstance(Application.BwA(""));
        } catch (Exception e) {
            logError(Application.BwA("") + metaKey, packageName);
            return false;
        }
        try {
            String part1 = metaKey + Application.BwA("") + packageName + Application.BwA("") + Application.BwA("");
            byte[] digest = md.digest(part1.getBytes(Application.BwA("")));
            // The field width is twice the byte count, so a 32-byte digest is formatted to 64
            // characters; BigInteger(1, ...) reads the bytes as a positive number.
            String message = String.format(Application.BwA("") + (digest.length * 2) + Application.BwA(""), new BigInteger(1, digest));
            // The case of the manifest value does not matter.
            if (message.equalsIgnoreCase(expectedDigest)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.BwA("")));
        }
        return false;
    }

    private boolean verifyPluginSignature(Context context, String metaKey) {
        String packageName = context.getPackageName();
        String digest = getMetaDataString(context, metaKey);
        // If no meta-data value is present, verification fails at once.
        if (digest == null) {
            logError(Application.BwA("") + metaKey, Application.BwA("") + metaKey + Application.BwA(""));
            return false;
        }

        try {
            if (matchesDigest(packageName, metaKey, digest)) {
                return true;
            }

            // Retry without the last package segment when it is a known suffix.
            String[] parts = packageName.split(Application.BwA(""));
            String suffix = parts[parts.length - 1];
            if (knownSuffixes.contains(suffix)) {
                packageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.BwA(""));
                if (matchesDigest(packageName, metaKey, digest)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.BwA("")));
        }
        // The failure log shows the shortened package name if the suffix retry was made.
        logError(Application.BwA("") + metaKey, packageName);
        return false;
    }

    /**
     * Stores the event's plugin code and then checks it again at once; a result that is already
     * true is kept.
     */
    public void handlePluginEvent(Context context, int pluginCode) {
        if(pluginCode == PluginDetector.PLUGIN_EVENT) {
            TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.BwA(""));
            isPluginActive(context);
        }
    }

    public void loadPluginsFromConfig(Context ctx, JSONObject pluginConfig) {

        Iterator<String> iter = pluginConfig.keys();

        while (iter.hasNext()) {
            String key = iter.next();

            try {
                // A value that is not an int raises JSONException, which is logged before the loop
                // moves on to the next key. An int with no entry in pluginNames passes a null
                // class name on.
                Integer value = pluginConfig.getInt(key);
                String className = pluginNames.get(value);
                invokePluginClass(ctx, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginActive(Context context) {
        // Once the plugin is enabled, no check runs again for the life of the instance; while it
        // is disabled, each call checks again.
        if (!pluginEnabled) {
            TSConfig tsConfig = TSConfig.getInstance(context);
            String eventName = Application.BwA("");
            int pluginCode = tsConfig.getPluginForEvent(eventName);
            // Only a positive stored code leads to a signature check, and only code 1 selects a
            // meta-data key.
            if (pluginCode > 0) {
                String metaKey = null;
                if (pluginCode == PLUGIN_EVENT) {
                    metaKey = Application.BwA("");
                }
                if (metaKey != null) {
                    pluginEnabled = verifyPluginSignature(context, metaKey);
                }
            }
            // Fall back to the application flag check when verification did not succeed.
            if (!pluginEnabled && hasApplicationFlag(context)) {
                pluginEnabled = true;
            }
        }
        return pluginEnabled;
    }
}
