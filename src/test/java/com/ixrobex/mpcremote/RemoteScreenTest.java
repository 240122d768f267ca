/*
 * Runs every test twice, once with "MPC" and once with "VLC", each time on the remote that
 * RemoteScreen's setup opened. Each test drives the screen with clicks, touches, key events or
 * back presses. It then polls the player's state through Host until it matches. Several tests also
 * poll the screen until it shows the player's new state. The shared file lasts 100 seconds.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixrobex.mpcremote.views.SpriteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The Remote screen's jobs on both players, where HtmlRemote and JsonRemote differ. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RemoteScreenTest extends RemoteScreen {
    public RemoteScreenTest(String type) {
        super(type);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // With "{0}" in the name, each run is listed under its type.
        return Arrays.asList(new Object[] {"MPC"}, new Object[] {"VLC"});
    }

    @Test
    public void showsTheLiveStatus() throws Exception {
        // The volume level at a full bar is 100 for MPC and 320 for VLC, so a VLC volume of 160
        // puts the thumb at 0.5.
        float scale = type.equals("MPC") ? 100 : 320;
        // The current time may lag the player by 1 second. The volume label is the player's number
        // followed by "%".
        assertTrue(until(() -> text(R.id.tv_total_time).equals("00:01:40")
                && Math.abs(seconds(text(R.id.tv_current_time)) - player("position")) <= 1
                && text(R.id.tv_remote_volume).equals(player("volume") + "%")));
        // Frame 19 is the playing frame here; frame 0 is expected after a pause.
        assertEquals(19, ((SpriteView) view(R.id.sv_remote_play)).getCurrentFrame());
        // Over a 100-second file, position / 100 is the thumb's fraction, so 0.03 allows 3
        // seconds.
        assertEquals(player("position") / 100f, thumb(view(R.id.sb_remote_position)), 0.03);
        assertEquals(player("volume") / scale, thumb(view(R.id.sb_remote_volume)), 0.03);
    }

    @Test
    public void playPauseToggles() {
        view(R.id.btn_remote_play).performClick();
        assertTrue(until(() -> Host.state(type).get("state").equals("paused")));
        assertTrue(until(() -> ((SpriteView) view(R.id.sv_remote_play)).getCurrentFrame() == 0));
        view(R.id.btn_remote_play).performClick();
        assertTrue(until(() -> Host.state(type).get("state").equals("playing")));
    }

    @Test
    public void skipAndBackMoveTenSeconds() {
        // The result is ignored: this call only waits for the first second to pass before the
        // start is read.
        until(() -> player("position") >= 1);
        int start = player("position");
        view(R.id.btn_remote_skip).performClick();
        // 2 seconds of slack covers the playing time between reading start and the seek.
        assertTrue(until(() -> Math.abs(player("position") - (start + 10)) <= 2));
        // Waits, without asserting, until the screen's time agrees with the player, so the back
        // press starts from a position the screen has shown. For example, start 3 skips to about
        // 13, and back returns to about 3.
        until(() -> Math.abs(seconds(text(R.id.tv_current_time)) - player("position")) <= 1);
        int skipped = player("position");
        view(R.id.btn_remote_back).performClick();
        assertTrue(until(() -> Math.abs(player("position") - (skipped - 10)) <= 2));
    }

    @Test
    public void draggingThePositionBarShowsTheLabelAndSeeks() {
        View bar = view(R.id.sb_remote_position);
        touch(bar, MotionEvent.ACTION_DOWN, 0.5f);
        assertEquals(View.VISIBLE, view(R.id.tv_remote_set_position).getVisibility());
        assertEquals("00:00:50", text(R.id.tv_remote_set_position));
        touch(bar, MotionEvent.ACTION_UP, 0.5f);
        assertTrue(until(() -> Math.abs(player("position") - 50) <= 2));
        assertEquals(View.INVISIBLE, view(R.id.tv_remote_set_position).getVisibility());
    }

    @Test
    public void volumeBarAndVolumeKeysSetTheVolume() {
        // a touch lands on a whole pixel: within a quarter step of the exact value
        int half = type.equals("MPC") ? 50 : 160, step = type.equals("MPC") ? 10 : 32;
        View bar = view(R.id.sb_remote_volume);
        touch(bar, MotionEvent.ACTION_DOWN, 0.5f);
        touch(bar, MotionEvent.ACTION_UP, 0.5f);
        // Integer division makes the slack 2 for MPC (48 to 52) and 8 for VLC (152 to 168).
        assertTrue(until(() -> Math.abs(player("volume") - half) <= step / 4));
        int dragged = player("volume");
        assertTrue(until(() -> text(R.id.tv_remote_volume).equals(dragged + "%")));
        // onKeyDown must return true for the volume keys. Each press moves the volume by one step,
        // 10 on MPC or 32 on VLC.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(until(() -> Math.abs(player("volume") - (dragged + step)) <= 1));
        assertTrue(until(() -> text(R.id.tv_remote_volume).equals(player("volume") + "%")));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Volume down must bring the player back to the dragged value, within 1.
        assertTrue(until(() -> Math.abs(player("volume") - dragged) <= 1));
    }

    @Test
    public void nextAndPreviousChangeTheFile() {
        view(R.id.btn_remote_next).performClick();
        // The next click moves from a.wav to b.wav, and the previous click moves back.
        assertTrue(until(() -> Host.state(type).get("file").equals("b.wav")));
        view(R.id.btn_remote_previous).performClick();
        assertTrue(until(() -> Host.state(type).get("file").equals("a.wav")));
    }

    @Test
    public void powerAndBackCloseThePlayerOnTheSecondPress() throws Exception {
        view(R.id.btn_remote_power).performClick();
        // A first press only shows a toast and leaves the activity open.
        assertEquals(main.getString(R.string.press_power_again_to_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After power, back and then power, the screen is finishing and the player is stopped.
        view(R.id.btn_remote_power).performClick();
        assertTrue(main.isFinishing());
        assertTrue(until(() -> Host.state(type).get("state").equals("stopped")));

        // Setup runs again to get a new activity on a playing player; then two back presses must
        // close it.
        openTheRemoteOnAPlayingFile();
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(until(() -> Host.state(type).get("state").equals("stopped")));
    }

    @Test
    public void browsePicksAFileThatThePlayerOpens() throws Exception {
        Host.history(type, "");
        String file = type.equals("MPC") ? "movie.mp4" : "b.wav";
        view(R.id.btn_remote_browse).performClick();
        Activity browser = Host.next(main, 1000);
        Host.row(browser.findViewById(R.id.list_files), file).performClick();
        assertTrue(browser.isFinishing());
        // Robolectric doesn't carry the browser's result back to main, so the test delivers its
        // result code and intent through receiveResult.
        shadowOf(main).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertTrue(until(() -> Host.state(type).get("file").equals(file)));
    }
}
