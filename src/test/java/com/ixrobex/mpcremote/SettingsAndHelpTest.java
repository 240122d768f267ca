/*
 * Two Robolectric tests of screens that need no player. The first checks the settings fragment:
 * the preference type of each key and which keys are disabled. It also checks that a value set on
 * the screen lands in the preferences Host.prefs returns, and that the up button finishes the
 * screen. The second checks the connect help page: its URL, JavaScript, text, and a bridge that
 * closes the screen.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.ixrobex.mpcremote.activities.ConnectHelpActivity;
import com.ixrobex.mpcremote.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {
    @Test
    public void settingsHoldEveryKeyWithTheProOnesLockedWithoutPro() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is looked up through the framework FragmentManager in the cont_settings
        // container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.cont_settings);
        for (String key : new String[] {"pref_key_skip_amount", "pref_key_default_ip", "pref_key_password"}) {
            // The key is the assertion message, so a failure names the preference.
            assertTrue(key, fragment.findPreference(key) instanceof EditTextPreference);
        }
        for (String key : new String[] {"pre_key_half_rewind_time", "pref_key_vibrate", "pref_key_theme_amoled",
                "pref_key_theme_keep_alive", "reconnect_on_start", "pref_key_show_hint_before_exit"}) {
            assertTrue(key, fragment.findPreference(key) instanceof CheckBoxPreference);
        }
        // The get-pro entry must stay enabled while the five keys below are disabled. Only those
        // five are checked for being disabled.
        assertTrue(fragment.findPreference("pref_key_get_pro").isEnabled());
        for (String key : new String[] {"pref_key_skip_amount", "pre_key_half_rewind_time", "pref_key_vibrate",
                "pref_key_theme_amoled", "pref_key_theme_keep_alive"}) {
            assertEquals(key, false, fragment.findPreference(key).isEnabled());
        }
        // what the screen sets is what the app reads
        ((EditTextPreference) fragment.findPreference("pref_key_default_ip")).setText("127.0.0.9");
        // setText persists the value, and the test reads it back from Host.prefs, so both must use
        // the same store.
        assertEquals("127.0.0.9", Host.prefs().getString("pref_key_default_ip", null));

        settings.findViewById(R.id.btn_nav_up).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpPageLoadsAndItsCloseControlFinishesTheScreen() throws Exception {
        ConnectHelpActivity help = Robolectric.buildActivity(ConnectHelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.ww_connect_help);
        assertEquals("file:///android_asset/html_connect_help/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        try (InputStream in = help.getAssets().open("html_connect_help/index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page must mention both ports and the call Android.finishActivity(), which
            // matches the bridge name "Android" below.
            for (String text : new String[] {"13579", "8080", "Password", "Default IP", "Android.finishActivity()"}) {
                assertTrue(text, page.contains(text));
            }
        }
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // getMethod finds only public methods. setAccessible lets the call go through even if the
        // bridge's own class isn't public.
        Method close = bridge.getClass().getMethod("finishActivity");
        close.setAccessible(true);
        // The bridge method is called directly on the test thread, not through the page's script.
        close.invoke(bridge);
        assertTrue(help.isFinishing());
    }
}
