/*
 * Tests Remote-screen actions that only the MPC remote sends, through RemoteScreen set up with the
 * type "MPC". Each test presses a view on the screen, then polls with until until the player's own
 * reported value or its command log from Host.log changes. Taking the log's length before a click
 * isolates the commands that click sent.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixrobex.mpcremote.activities.MainActivity;
import com.ixrobex.mpcremote.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Remote screen's jobs that only the MPC remote sends, and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MpcRemoteTest extends RemoteScreen {
    public MpcRemoteTest() {
        super("MPC");
    }

    @Test
    public void muteAudioSubtitlesAndFullscreenReachThePlayer() {
        // Keys and buttons pair by index; comparing with the value read before the click works
        // whichever way each one toggles.
        String[] keys = {"muted", "audiotrack", "subtitletrack", "fullscreen"};
        int[] buttons = {R.id.btn_remote_volume, R.id.btn_remote_audio, R.id.btn_remote_subtitles, R.id.btn_remote_fullscreen};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            int before = player(key);
            view(buttons[i]).performClick();
            assertTrue(key, until(() -> player(key) != before));
        }
    }

    @Test
    public void seekingStaysWithinTheFile() throws Exception {
        // Moves the player to 95 s directly, and waits until the screen shows that time so the
        // skip starts from it.
        Host.http(type, "/command.html?wm_command=-1&position=00:01:35");
        assertTrue(until(() -> seconds(text(R.id.tv_current_time)) >= 95));
        // The log's length before the click marks where the click's commands begin.
        int sent = Host.log().length();
        view(R.id.btn_remote_skip).performClick();
        // Skipping from 95 s must send exactly 00:01:40, and going back from under 5 s must send
        // 00:00:00, so both seeks stay within the file.
        assertTrue(until(() -> log(sent).contains("position=00:01:40")));

        Host.http(type, "/command.html?wm_command=-1&position=00:00:03");
        assertTrue(until(() -> seconds(text(R.id.tv_current_time)) < 5));
        int sentBack = Host.log().length();
        view(R.id.btn_remote_back).performClick();
        assertTrue(until(() -> log(sentBack).contains("position=00:00:00")));
    }

    /**
     * An unreadable log counts as empty, so until keeps polling instead of throwing.
     */
    private static String log(int from) {
        try {
            return Host.log().substring(from);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void afterARotationTheKeysReachThePlayer() {
        // recreate rebuilds the activity as a rotation does; one fragment afterwards shows the
        // remote fragment is not added twice.
        controller.recreate();
        main = controller.get();
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        // The volume text matching the player shows the new activity is polling before the key is
        // sent.
        assertTrue(until(() -> text(R.id.tv_remote_volume).equals(player("volume") + "%")));
        int before = player("volume");
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // One volume-down key lowers the player's volume by 10.
        assertTrue(until(() -> player("volume") == before - 10));
    }

    @Test
    public void thePositionBarTakesADragBeforeTheFirstStatus() {
        // a player that has not answered
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("host", "http://127.0.0.62:13579")
                .putExtra("type", type)).setup().get();
        drawTheBars();
        // A press and release at half the bar, before any status from the unanswering host, must
        // leave the set-position label hidden.
        touch(view(R.id.sb_remote_position), MotionEvent.ACTION_DOWN, 0.5f);
        touch(view(R.id.sb_remote_position), MotionEvent.ACTION_UP, 0.5f);
        assertEquals(View.INVISIBLE, view(R.id.tv_remote_set_position).getVisibility());
    }

    @Test
    public void exitTakesTheSameKeyTwiceWithinFiveSeconds() throws Exception {
        view(R.id.btn_remote_power).performClick();
        Thread.sleep(5100); // the app reads the wall clock
        // Expects three toasts: the first power press, the second after its five seconds ran out,
        // and the first back press, which does not pair with the power key; only the second back
        // press finishes.
        view(R.id.btn_remote_power).performClick();
        main.onBackPressed();
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsOpenAndWithoutProTheDefaultsStay() {
        view(R.id.btn_remote_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Host.prefs().edit().putString("pref_key_skip_amount", "30").putBoolean("pref_key_theme_amoled", true)
                .putBoolean("pref_key_theme_keep_alive", true).commit();
        // The restart cycle makes the resumed screen read the changed skip, amoled and keep-alive
        // preferences, which must not take effect here.
        controller.pause().stop().restart().start().resume();

        View root = main.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(Color.parseColor("#202124"), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        until(() -> player("position") >= 1);
        int start = player("position");
        view(R.id.btn_remote_skip).performClick();
        // The skip moves the position by about 10 s, not the saved 30, with 2 s slack for playback
        // during polling.
        assertTrue(until(() -> Math.abs(player("position") - (start + 10)) <= 2));
    }
}
