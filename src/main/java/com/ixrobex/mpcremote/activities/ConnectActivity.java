package com.ixrobex.mpcremote.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.remote.control.HostScanListener;
import app.remote.control.HostTarget;
import app.remote.control.PortScanner;
import app.remote.control.RemoteProtocol;
import app.player.ThemeLoader;
import app.request.HttpRequestTask;
import app.request.SilentRequestListener;
import app.util.DeviceUtils;

import com.ixrobex.mpcremote.R;

import java.util.regex.Pattern;

/**
 * Finds a remote server, either by re-checking the saved host or by scanning the local subnet,
 * then passes host, password and type to MainActivity.
 */
public class ConnectActivity extends AppCompatActivity implements View.OnClickListener {

     /**
     * The scanners, one per remote type
     */
    final PortScanner[] scanners = new PortScanner[2];

    /**
     * Whether the activity is currently scanning for a remote server
     */
    private boolean scanning = false;

    private ThemeLoader theme;

    /**
     * Launch MainActivity with HostTarget information
     *
     * @param t
     *            The HostTarget to extract information from
     */
    private void onHostFound(HostTarget t) {
        openMain(t.getUrl(), t.getPassword(), t.getType());
    }

    /**
     * Open the main activity with credentials and information
     *
     * @param baseUrl
     * @param password
     * @param type
     */
    private void openMain(String baseUrl, String password, String type) {
        // A second scan or the reconnect may find the player again after the first opened it.
        if (isFinishing())
            return;
        startActivity(new Intent(this, MainActivity.class).putExtra("type", type)
                .putExtra("password", password).putExtra("host", baseUrl));
        // Finishing here means Back from MainActivity does not return to this screen.
        finish();
    }

    /**
     * Attempts to quickly reconnect to the previously used server
     */
    private void reconnectFromPrefs() {
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        findViewById(R.id.iv_connecting_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_connecting_icon).startAnimation(rotate);
        ((TextView) findViewById(R.id.tv_connect_status)).setText(getResources().getText(
                R.string.connect_status_reconnect));

        // Saved host, password and type. The host is tested with a single scan request before
        // connecting.
        String base = PreferenceManager.getDefaultSharedPreferences(this).getString("con_host", null);
        final String password = PreferenceManager.getDefaultSharedPreferences(this).getString("con_pw", null);
        final String type = PreferenceManager.getDefaultSharedPreferences(this).getString("con_type", null);
        HttpRequestTask hrt = new HttpRequestTask();
        hrt.setUrl(base);
        hrt.setListener(new SilentRequestListener() {

            @Override
            public String getPassword() {
                return password;
            }

            @Override
            public void onScanFinished(String base, boolean shouldConnect) {
                // On success, the base URL reported by the request is used. On failure, a full
                // network scan starts instead.
                if (shouldConnect) {
                    openMain(base, password, type);
                } else {
                    // Reconnect failed, fall back to scanning
                    stopScan();
                    startScan();
                }
            }
        });
        // Should keep things somewhat speedy
        hrt.setTimeout(3000);
        hrt.setType(RemoteProtocol.RemoteCommand.SCAN);
        hrt.execute();

    }

    /**
     * Detect the ip range to be scanned from the default ip preference and
     * return 2 values for {@link PortScanner}
     * 
     * @return The network prefix (ending with a dot) and the first host number
     */
    public String[] getIpRange() {
        String defaultIp = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_default_ip", "192.168.1.1");
        Pattern fullIp = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Pattern singleTrailingDot = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.");
        Pattern noTrailingDot = Pattern.compile("\\d+\\.\\d+\\.\\d+");
        // find() matches substrings, so the order of these tests matters. The three-part patterns
        // also match inside a full address, which is why the full form is tested first.
        if (fullIp.matcher(defaultIp).find()) {
            String ip = defaultIp.substring(0, defaultIp.lastIndexOf("."));
            String hostNumber = defaultIp.substring(defaultIp.lastIndexOf(".") + 1);
            return new String[] {
                    ip + ".", hostNumber
            };
        } else if (singleTrailingDot.matcher(defaultIp).find()) {
            return new String[] {
                    defaultIp, "1"
            };
        } else if (noTrailingDot.matcher(defaultIp).find()) {
            return new String[] {
                    defaultIp + ".", "1"
            };
        } else {
            return new String[] {
                    "192.168.1.", "1"
            };
        }
    }

    /**
     * Applies a theme to the activity
     * 
     * @param fallback
     *            Not used; the theme is chosen from the preferences
     */
    public void applyTheme(String fallback) {
        String theme = "default";
        if (DeviceUtils.isPackageAvailable(this, "com.ixrobex.mpcremotepro", true)
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_theme_amoled", false)) {
            theme = "amoled";
        }
        if (this.theme != null && this.theme.getThemeName().equals(theme)) {
            // Only change theme if something changed
            return;
        }
        this.theme = new ThemeLoader();
        this.theme.loadTheme(this, theme);

        findViewById(R.id.root).setBackgroundColor(this.theme.getColor("background"));
        findViewById(R.id.root).setBackground(new ColorDrawable(this.theme.getColor("background")));

        // Apply theme on images
        ((ImageView) findViewById(R.id.btn_connect_settings)).setImageBitmap(this.theme
                .getBitmap("ic_settings"));
    }

    /**
     * Starts a new scan to find the address and port for the remote server
     */
    public void startScan() {
        // Returning early here makes repeated calls from onResume or the retry button harmless
        // while a scan runs.
        if (scanning)
            return;
        scanning = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation rotate = AnimationUtils.loadAnimation(ConnectActivity.this,
                        R.anim.anim_rotate);
                findViewById(R.id.iv_connecting_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_connecting_icon).startAnimation(rotate);
                ((TextView) findViewById(R.id.tv_connect_status)).setText(getResources().getText(
                        R.string.connect_status_searching));
                findViewById(R.id.cont_connect_retry_and_help).setVisibility(View.INVISIBLE);
            }
        });

        // Both scanners share this listener. The first host found by either one stops all of them.
        HostScanListener l = new HostScanListener() {
            @Override
            public void onHostFound(HostTarget t) {
                // 1. Stop tasks
                stopScan();
                // 2. Connect to remote server
                ConnectActivity.this.onHostFound(t);

            }

            @Override
            public void onScanFinished(PortScanner scanner) {
                // Check for alive scanners
                for (PortScanner s : scanners) {
                    if (s != null)
                        if (s.running) {
                            // End here if process is still running
                            return;
                        }
                }
                // Apparently we are finished to this point
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.iv_connecting_icon).clearAnimation();
                        findViewById(R.id.iv_connecting_icon).setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.tv_connect_status)).setText(getResources()
                                .getText(R.string.connect_status_retry));
                        findViewById(R.id.cont_connect_retry_and_help).setVisibility(View.VISIBLE);
                        Animation fadeIn = AnimationUtils.loadAnimation(ConnectActivity.this,
                                R.anim.slide_in_fade_in);
                        findViewById(R.id.btn_connect_retry).startAnimation(fadeIn);
                        findViewById(R.id.btn_connect_help).startAnimation(AnimationUtils.loadAnimation(ConnectActivity.this,
                                R.anim.slide_in_fade_in));
                    }
                });
                scanning = false;
            }
        };

        String password = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_password", null);
        String[] ipSplit = getIpRange();
        String base = ipSplit[0];
        // The range starts one below the saved host number. For example, "20" gives 19, and the
        // default "1" gives 0, which is raised to 1.
        int start = Integer.parseInt(ipSplit[1]) - 1;
        // Keep the start of the range within 1..254
        start = start < 1 ? 1 : start;
        start = start > 254 ? 254 : start;
        // Both scanners cover the same address range, from start up to 254.
        scanners[0] = new PortScanner(l, new HostTarget(base, start, 254, "MPC", 13579, 50, password));
        scanners[1] = new PortScanner(l, new HostTarget(base, start, 254, "VLC", 8080, 100, password));
        // Start all!
        for (Thread t : scanners) {
            if (t != null)
                t.start();
        }
    }

    /**
     * Terminates all scan tasks
     */
    public void stopScan() {
        for (PortScanner s : scanners) {
            if (s != null)
                s.stopScan();
        }
        // Clearing the flag lets the next startScan, for example from onResume, launch a fresh
        // set.
        scanning = false;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Settings and help open another activity. Retry starts a scan and returns without
        // starting one.
        switch (v.getId()) {
            case R.id.btn_connect_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.btn_connect_help:
                intent = new Intent(this, ConnectHelpActivity.class);
                break;
            case R.id.btn_connect_retry:
                startScan();
                return;
        }
        if (intent != null)
            startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When MainActivity is already running, it is brought to the front and this screen closes.
        if (MainActivity.running) {
            Log.d("Connect", "Main Activity already running");
            startActivity(new Intent(ConnectActivity.this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return;
        }
        Log.d("CONNECT", "MA RUNNING ? " + MainActivity.running);
        setContentView(R.layout.activity_connect);

        applyTheme("default");
        findViewById(R.id.btn_connect_settings).setOnClickListener(this);
        findViewById(R.id.btn_connect_retry).setOnClickListener(this);
        findViewById(R.id.btn_connect_help).setOnClickListener(this);
        // Close right away when started with the disconnect flag
        boolean disconnect = getIntent().getBooleanExtra("dc", false);
        if (disconnect) {
            finish();
            return;
        }
        boolean instantConnect = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("reconnect_on_start", false);
        if (instantConnect) {
            // Reconnect to the previously used server. It counts as the running scan, so onResume
            // starts none while it is tried.
            scanning = true;
            reconnectFromPrefs();
        } else {
            // Scan the network for a server
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanners stop when the screen is left and are started again in onResume.
        stopScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a scan or the reconnect is already running, this call returns early without starting
        // another set.
        startScan();
        // Reapplying the theme picks up a theme preference changed in settings. Nothing is
        // reloaded if the theme name is unchanged.
        applyTheme("default");
    }
}
