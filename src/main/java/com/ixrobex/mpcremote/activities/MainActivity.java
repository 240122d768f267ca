/*
 * Hosts the remote-control screen for one connection. onCreate reads host, password and type from
 * the launching intent, hands them to a new RemoteFragment in the content container, and saves
 * them to default shared preferences. Back and power exits need a second press of the same key
 * within 5 seconds. Volume keys go to the fragment's player, and a path picked in BrowserActivity
 * goes to the fragment's loadMedia. Every fragment call takes the first entry of the fragment
 * manager's list as the RemoteFragment.
 */
package com.ixrobex.mpcremote.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.remote.ui.RemoteFragment;
import app.util.DeviceUtils;

import com.ixrobex.mpcremote.R;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by all instances: true from onStart until onDestroy, and left true
     * through onStop.
     */
    public static boolean running;
    private String host;
    private String password;
    private String type;
    /**
     * Holds the millisecond time of the press that opened the current exit window; starting at 0
     * makes the first press always open a window.
     */
    private long lastBackPressTime = 0;
    private long lastPowerPressTime = 0;

    /**
     * "BACK" and "POWER" each keep their own timestamp, and any other string does nothing. With
     * presses at 10000 and 13000 ms the gap is 3000 ≤ 5000, so the player closes; a press at 16000
     * instead would reopen the window.
     */
    public void handleExitKey(String k) {
        long now = System.currentTimeMillis();
        int dt = 5000;
        switch (k) {
            case "BACK":
                if (now - lastBackPressTime > dt) {
                    lastBackPressTime = now;

                    // The hint toast appears unless this preference is true, and the preference
                    // defaults to false.
                    if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_show_hint_before_exit", false)) {
                        DeviceUtils.showToastRes(this, R.string.press_back_again_to_exit);
                    }
                } else {
                    ((RemoteFragment) getSupportFragmentManager().getFragments().get(0)).closePlayer();
                }

                break;
            // A Back press followed by a Power press does not count as a second press, because the
            // two windows are tracked separately.
            case "POWER":
                if (now - lastPowerPressTime > dt) {

                    lastPowerPressTime = now;
                    if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_show_hint_before_exit", false)) {
                        DeviceUtils.showToastRes(this, R.string.press_power_again_to_exit);
                    }
                } else {
                    ((RemoteFragment) getSupportFragmentManager().getFragments().get(0)).closePlayer();
                }

                break;
        }
    }

    public void openBrowser(){
        // Request code 0 is the value onActivityResult checks, and the same connection values are
        // passed on.
        startActivityForResult(new Intent(this, BrowserActivity.class).putExtra("host", host).putExtra("password", password).putExtra("type", type), 0);
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Expects BrowserActivity to return an intent carrying "path" whenever the result is
        // RESULT_OK.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            ((RemoteFragment) getSupportFragmentManager().getFragments().get(0)).loadMedia(path);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so Back does not finish the activity on its own; only the
        // double-press logic acts on it.
        handleExitKey("BACK");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        host = getIntent().getStringExtra("host");
        password = getIntent().getStringExtra("password");
        type = getIntent().getStringExtra("type");

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        RemoteFragment fragment = new RemoteFragment();
        fragment.configure(host, type, password);
        // Replacing drops the fragment restored after a rotation, which has no player.
        t.replace(R.id.content_container, fragment);
        t.commit();

        // The password is written under both con_pw and pref_key_password, and this runs on every
        // onCreate, including recreations.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("con_host", host).putString("con_pw", password).putString("pref_key_password", password).putString("con_type", type).apply();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.running = false;
        Log.d("Connect", "RUNNING SET TO FALSE");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:

                // Both volume keys are consumed even when no player is present, so the system
                // volume does not change; the NullPointerException is only logged.
                try{
                    ((RemoteFragment)getSupportFragmentManager().getFragments().get(0)).getPlayer().volumeUp();

                }catch (NullPointerException e){
                    Log.e("MAIN ACTIVITY", e.getMessage());
                }


                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                try{
                    ((RemoteFragment)getSupportFragmentManager().getFragments().get(0)).getPlayer().volumeDown();

                }catch (NullPointerException e){
                    Log.e("MAIN ACTIVITY", e.getMessage());
                }

                return true;
        }

        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainActivity.running = true;
        Log.d("Connect", "RUNNING SET TO TRUE");
    }
}
