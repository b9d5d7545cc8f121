/*
 * Robolectric tests for the license check with no key configured, and for the plugin detector's
 * event handling and config loading. Outcomes are read from the shadow log, the latest toast and
 * TSConfig.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginDetector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutKeyNotLicensedAndTheErrorIsShown() {
        assertFalse(LicenseChecker.isLicensed(app));
        // The error log line names the app's package.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains(app.getPackageName())));
        // The toast appears only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pluginEventIsRecordedButInactiveWithoutSignature() {
        PluginDetector.getInstance().handlePluginEvent(app, PluginDetector.PLUGIN_EVENT);
        // Handling the event stores it in the config, where getPluginForEvent finds it, yet the
        // plugin does not count as active.
        assertEquals(PluginDetector.PLUGIN_EVENT, TSConfig.getInstance(app).getPluginForEvent(""));
        assertFalse(PluginDetector.getInstance().isPluginActive(app));
    }

    @Test
    public void loadPluginsFromConfigLogsAPluginItCannotLoad() throws Exception {
        PluginDetector.getInstance().loadPluginsFromConfig(app, new JSONObject().put("plugin", PluginDetector.PLUGIN_EVENT));
        // The class named by the "plugin" entry cannot be loaded, and the failure is logged as an
        // error naming ClassNotFoundException.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("ClassNotFoundException")));
    }
}
