/*
 * Decides whether the host app holds a valid license by reading a key from the app's manifest
 * meta-data and comparing it with a hash built from a key type, the package name and fixed text.
 * validateLicense drives the work: resolveKeyType picks a key type by which classes can be loaded,
 * readLicenseKey fetches the key, and verifyHash digests the canonical string through reflection
 * and compares the formatted result. Static flags shared by every caller cache the outcome, so
 * isLicensed validates again only while checked is false. Failures are logged and posted to the
 * main thread through a lazily created Handler.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    /**
     * Set by markChecked at the start of each validation; isLicensed runs validateLicense only
     * while this is false.
     */
    private static boolean checked              = false;
    private static boolean licensed             = false;
    /**
     * Set only once readLicenseKey finds a non-null key, and required by isLicensed along with
     * checked and licensed.
     */
    private static boolean hasLicenseKey        = false;

    private static Handler handler;

    /**
     * Tests class groups in a fixed order and returns the decoded key type of the first group
     * found, with a default when none loads. An app carrying classes from several groups gets the
     * earliest group in this chain.
     */
    public static String resolveKeyType() {
        String key = null;
        if (hasPrimaryClass()) {
            key = "";
        } else if (hasLibraryClass()) {
            key = "";
        } else if (hasAlternateClass()) {
            key = "";
        } else if (hasQuaternaryClass()) {
            key = "";
        } else if (hasTertiaryClass()) {
            key = "";
        } else {
            key = "";
        }
        return Application.decode(key);
    }

    /**
     * Read License Key from Manifest
     */
    private static String readLicenseKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = applicationInfo.metaData;
            // An app with no meta-data yields null, which validateLicense reports as a missing
            // key.
            if (bundle == null) return null;

            String licenseKey = null;
            // Two meta-data names are accepted, and the first wins when both are present.
            if (bundle.containsKey(Application.decode(""))) {
                licenseKey = bundle.getString(Application.decode(""));
            } else if (bundle.containsKey(Application.decode(""))) {
                licenseKey = bundle.getString(Application.decode(""));
            }

            if (licenseKey == null) return null;

            // Recorded only when a key was found, so outside debuggable builds isLicensed cannot
            // pass without one.
            hasLicenseKey = true;

            return licenseKey;

        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be looked up, the failure is reported and null is returned,
            // which validateLicense handles like a missing key.
            String errMsg = e.getMessage();
            reportError(context, Application.decode(""), errMsg);
        }
        return null;
    }


    /**
     * Puts the delimiter only between pieces, never at either end. For example, ["x", "y", "z"]
     * with "-" gives "x-y-z", and an empty list gives "".
     */
    private static String join(List<String> pieces, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String piece : pieces) {
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(piece);
        }
        return sb.toString();
    }


    /**
     * Builds a boxed message from the title, package name and error, adds a row in debuggable
     * builds, and logs it at error level. It then posts an ErrorNotifier to the main looper, so
     * the notice runs on the UI thread whichever thread called.
     */
    private static void reportError(Context context, String title, String errorMessage) {
        StringBuffer message = new StringBuffer();

        String packageName = context.getPackageName();
        message.append(TSLog.header(title + Application.decode("") + packageName));
        message.append(TSLog.boxRow(errorMessage));

        if (isDebuggable(context)) {
            message.append(TSLog.boxRow(Application.decode("")));
        }
        message.append(Application.decode(""));

        String msg = message.toString();
        Log.e(Application.decode(""), msg);

        getHandler().post(new ErrorNotifier(context, title, errorMessage));
    }

    /**
     * Only ClassNotFoundException is caught, and Class.forName also initializes the class when it
     * is found.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean verifyHash(String packageName, String keyType, String licenseKey) {
        String usernameCanonical = keyType
                + Application.decode("")
                + packageName
                + Application.decode("")
                + Application.decode("");

        // A null digest means the reflective lookup failed, and it counts as a mismatch.
        byte[] digest = reflectiveDigest(usernameCanonical);
        if (digest != null) {
            // The digest is read as a non-negative BigInteger and formatted with a width of twice
            // its byte length, so a 32-byte digest gives 64. The comparison ignores case.
            String expectedHash = String.format(Application.decode("") + digest.length * 2 + Application.decode(""), new BigInteger(1, digest));
            return expectedHash.equalsIgnoreCase(licenseKey);
        } else {
            return false;
        }
    }

    /**
     * Creates one Handler bound to the main looper on first use and reuses it for every later
     * post.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static boolean isDebuggable(Context context) {
        boolean isDebuggable = false;
        String packageName = context.getPackageName();
        try {
            // Tests the app's flags against a mask read from a static ApplicationInfo field, where
            // the object argument of getInt is ignored. Any lookup failure leaves the result
            // false.
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                field.getInt(field);
                isDebuggable = ((flags & field.getInt(field)) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return isDebuggable;
    }

    /**
     * Looks up the digest class and its factory and digest methods by name, then digests the
     * canonical string's bytes in a decoded charset. Any exception is logged and returns null.
     */
    private static byte[] reflectiveDigest(String canonical) {
        byte[] result = null;
        try {
            Class messageDigestClass = Class.forName(Application.decode(""));
            Method getInstanceMethod = messageDigestClass.getMethod(Application.decode(""), String.class);
            Method digestMethod = messageDigestClass.getMethod(Application.decode(""), byte[].class);
            Object messageDigest = getInstanceMethod.invoke(messageDigestClass, Application.decode(""));
            result = (byte[]) digestMethod.invoke(messageDigest, canonical.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return result;
    }

    private static boolean hasLibraryClass() {
        return isClassAvailable(Application.decode(""));
    }

    /**
     * Debuggable apps pass whatever the stored result; otherwise checked, licensed and
     * hasLicenseKey must all be true.
     */
    public static boolean isLicensed(Context context) {
        if (!checked) {
            licensed = validateLicense(context);
        }
        return isDebuggable(context) || (checked && licensed && hasLicenseKey);
    }

    /**
     * Triggers validation early for its logging and notification effects and discards the result.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    private static boolean hasAlternateClass() {
        return isClassAvailable(Application.decode("")) ||
                isClassAvailable(Application.decode(""));
    }

    private static boolean hasPrimaryClass() {
        return isClassAvailable(Application.decode("")) ||
                isClassAvailable(Application.decode(""));
    }

    private static boolean validateLicense(Context context) {

        String keyType          = resolveKeyType();
        String packageName      = context.getPackageName();
        String licenseKey       = readLicenseKey(context);
        boolean isDevelopment   = isDebuggable(context);

        // Marking before any test lets each failure path decide below whether to keep or clear
        // checked.
        markChecked();

        if (licenseKey == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            // Debuggable builds keep checked true, so the failure is reported once. Other builds
            // clear it, so the next isLicensed call validates and reports again.
            checked = isDevelopment ? checked : false;
            return false;
        }

        try {
            if (verifyHash(packageName, keyType, licenseKey)) {
                return true;
            } else {
                // See if we're using a known wildcard suffix.
                String[] parts = packageName.split(Application.decode(""));
                // When the last segment is a known suffix, the hash is retried against the
                // remaining segments joined back with the delimiter. For example, segments [x, y,
                // s] with s listed are retried as x and y joined.
                String lastPart = parts[parts.length - 1];
                if (knownSuffixes.contains(lastPart) && verifyHash(join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.decode("")), keyType, licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Exceptions from hashing or splitting are logged and fall through to the invalid-key
            // report below.
            String errMsg = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), errMsg);
        }

        // Reached on every mismatch, and the message includes the supplied key.
        String errMsg = Application.decode("") + licenseKey;
        reportError(context, Application.decode(""), errMsg);
        checked = isDevelopment ? checked : false;
        return false;
    }

    private static boolean hasTertiaryClass() {
        return isClassAvailable(Application.decode(""));
    }

    private static boolean hasQuaternaryClass() {
        // Either of two class names makes this group match.
        return isClassAvailable(Application.decode("")) ||
                isClassAvailable(Application.decode(""));
    }

    /**
     * Wildcard suffixes.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );
    private static void markChecked() {
        checked = true;
    }
}
