/*
 * Tests the connect screen, which scans an IP range derived from the default IP setting or
 * reconnects to a saved player, then opens the Remote screen. Each test writes preferences through
 * Host before launching ConnectActivity from the launcher intent, then runs the main looper with
 * Host.until and inspects the intents it started through Robolectric's shadow. Host.next both
 * waits for a started intent and builds that activity, so the Remote's intent extras and the
 * preferences saved on success can be checked. Tests that set EMPTY_RANGE expect the scan to find
 * nothing and the screen to end on its retry status.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrobex.mpcremote.activities.ConnectActivity;
import com.ixrobex.mpcremote.activities.ConnectHelpActivity;
import com.ixrobex.mpcremote.activities.MainActivity;
import com.ixrobex.mpcremote.activities.SettingsActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * Default IP whose scan finds no player here; every wait for the retry status relies on that.
     */
    private static final String EMPTY_RANGE = "127.0.0.250";

    /**
     * Read as plain text so it can be compared with string resources.
     */
    private static String status(Activity connect) {
        return ((TextView) connect.findViewById(R.id.tv_connect_status)).getText().toString();
    }

    @Test
    public void scanOpensTheRemoteWithTheFirstPlayerFoundAndSavesIt() throws Exception {
        // Each player is found in turn, with the default IP set to that player's address, so the
        // scan starts at it.
        for (String type : new String[] {"MPC", "VLC"}) {
            Host.start(type);
            Host.settings(type.equals("MPC") ? Host.MPC_IP : Host.VLC_IP, Host.PASSWORD);
            ConnectActivity connect = Host.launch();
            // Up to 20 s for the scan to start the Remote; a null from next fails the instanceof
            // check.
            Activity main = Host.next(connect, 20000);
            assertTrue(main instanceof MainActivity);
            Intent intent = main.getIntent();
            assertEquals(Host.url(type), intent.getStringExtra("host"));
            assertEquals(Host.PASSWORD, intent.getStringExtra("password"));
            assertEquals(type, intent.getStringExtra("type"));
            assertTrue(connect.isFinishing());
            // A successful scan saves host, password and type for later reconnects, and the
            // password also under the settings key.
            assertEquals(Host.url(type), Host.prefs().getString("con_host", null));
            assertEquals(Host.PASSWORD, Host.prefs().getString("con_pw", null));
            assertEquals(Host.PASSWORD, Host.prefs().getString("pref_key_password", null));
            assertEquals(type, Host.prefs().getString("con_type", null));
        }
    }

    /** Exactly one Remote screen opens for the player, given time for a second to appear. */
    private static void opensTheRemoteOnce(String defaultIp, boolean reconnect) throws Exception {
        Host.start("MPC");
        Host.settings(defaultIp, Host.PASSWORD);
        Host.prefs().edit().putBoolean("reconnect_on_start", reconnect).putString("con_host", Host.url("MPC"))
                .putString("con_type", "MPC").putString("con_pw", Host.PASSWORD).commit();
        ConnectActivity connect = Host.launch();
        assertNotNull(Host.next(connect, 10000));
        Host.until(() -> false, 2000);
        assertEquals(null, shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void theRemoteOpensOnceForAPlayerAboveTheStartOrOnReconnect() throws Exception {
        opensTheRemoteOnce("127.0.0.2", false);
        opensTheRemoteOnce(Host.MPC_IP, true);
    }

    @Test
    public void nothingFoundOffersRetryAndHelpAndRetryScansAgain() {
        // A null password is saved; the scan still runs to the retry status.
        Host.settings(EMPTY_RANGE, null);
        ConnectActivity connect = Host.launch();
        String retry = connect.getString(R.string.connect_status_retry);
        assertTrue(Host.until(() -> status(connect).equals(retry), 10000));
        assertEquals(View.VISIBLE, connect.findViewById(R.id.cont_connect_retry_and_help).getVisibility());
        // both buttons finish sliding in
        assertTrue(Host.until(() -> connect.findViewById(R.id.btn_connect_help).getAnimation() == null, 2000));

        // Retry shows the searching status and hides both buttons at once, before any result, then
        // the new scan ends in retry again.
        connect.findViewById(R.id.btn_connect_retry).performClick();
        assertEquals(connect.getString(R.string.connect_status_searching), status(connect));
        assertEquals(View.INVISIBLE, connect.findViewById(R.id.cont_connect_retry_and_help).getVisibility());
        assertTrue(Host.until(() -> status(connect).equals(retry), 10000));
    }

    @Test
    public void reconnectOnStartOpensTheSavedPlayerOrFallsBackToAScan() throws Exception {
        // The scan range holds no player, so the Remote can only come from the saved reconnect
        // host.
        Host.start("MPC");
        Host.settings(EMPTY_RANGE, null);
        Host.prefs().edit().putBoolean("reconnect_on_start", true).putString("con_host", Host.url("MPC"))
                .putString("con_type", "MPC").putString("con_pw", Host.PASSWORD).commit();
        Activity main = Host.next(Host.launch(), 10000);
        assertEquals(Host.url("MPC"), main.getIntent().getStringExtra("host"));
        assertEquals("MPC", main.getIntent().getStringExtra("type"));

        // The saved host now has no player; reconnect fails, the empty scan follows, and no
        // activity is started.
        Host.prefs().edit().putString("con_host", "http://127.0.0.9:13579").commit();
        ConnectActivity connect = Host.launch();
        String retry = connect.getString(R.string.connect_status_retry);
        assertTrue(Host.until(() -> status(connect).equals(retry), 10000));
        assertEquals(null, shadowOf(connect).getNextStartedActivity());

        // a saved player that takes the connection but is slow to answer: no scan until it fails
        try (ServerSocket slow = new ServerSocket(13579, 1, InetAddress.getByName("127.0.0.61"))) {
            Host.prefs().edit().putString("con_host", "http://127.0.0.61:13579").commit();
            ConnectActivity waiting = Host.launch();
            // After a second the status still reads reconnecting, so the scan waits for the
            // reconnect to fail; retry follows within 10 s.
            Host.until(() -> false, 1000);
            assertEquals(waiting.getString(R.string.connect_status_reconnect), status(waiting));
            assertTrue(Host.until(() -> status(waiting).equals(retry), 10000));
        }
    }

    @Test
    public void aRunningRemoteIsBroughtToTheFrontInsteadOfAScan() throws Exception {
        Host.start("MPC");
        Host.settings(Host.MPC_IP, Host.PASSWORD);
        // A static flag read during create; it is cleared right after, so later tests are not
        // affected.
        MainActivity.running = true;
        // Only create is run, yet the screen is already finishing, so the choice is made in
        // onCreate.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).create().get();
        MainActivity.running = false;
        assertTrue(connect.isFinishing());
        Host.until(() -> false, 2000);
        // The one started intent reorders the running Remote to the front; the 2 s wait and the
        // null check show no scan started another.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(connect).getNextStartedActivity().getFlags());
        assertEquals(null, shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void settingsAndHelpButtonsOpenTheirScreensAndDcCloses() {
        Host.settings(EMPTY_RANGE, null);
        ConnectActivity connect = Host.launch();
        connect.findViewById(R.id.btn_connect_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        connect.findViewById(R.id.btn_connect_help).performClick();
        assertEquals(ConnectHelpActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());

        Intent dc = new Intent(connect, ConnectActivity.class).putExtra("dc", true);
        // A ConnectActivity built with the dc extra is finishing by the end of create.
        assertTrue(Robolectric.buildActivity(ConnectActivity.class, dc).create().get().isFinishing());
    }

    @Test
    public void opensWithTheDefaultThemeAndAmoledOnlyWithPro() {
        Host.settings(EMPTY_RANGE, null);
        // The amoled preference alone leaves the root on the default background color.
        Host.prefs().edit().putBoolean("pref_key_theme_amoled", true).commit();
        ConnectActivity connect = Host.launch();
        assertEquals(Color.parseColor("#202124"), ((ColorDrawable) connect.findViewById(R.id.root).getBackground()).getColor());
        // The settings button still gets its icon under the default theme.
        assertNotNull(((ImageView) connect.findViewById(R.id.btn_connect_settings)).getDrawable());
    }

    @Test
    public void theScanRangeComesFromTheDefaultIp() {
        Host.settings(EMPTY_RANGE, null);
        ConnectActivity connect = Host.launch();
        // Each case holds the default IP, the expected prefix and the expected start: a full
        // address keeps its last octet as start, a trailing dot or only three octets start at 1,
        // and a value that is no address falls back to 192.168.1. from 1.
        String[][] cases = {{"127.0.0.20", "127.0.0.", "20"}, {"127.0.0.", "127.0.0.", "1"},
                {"127.0.0", "127.0.0.", "1"}, {"router", "192.168.1.", "1"}};
        for (String[] c : cases) {
            Host.prefs().edit().putString("pref_key_default_ip", c[0]).commit();
            // The default IP is the failure message naming the case; getIpRange is called after
            // each commit, so it reads the current preference.
            assertEquals(c[0], Arrays.asList(c[1], c[2]), Arrays.asList(connect.getIpRange()));
        }
    }
}
