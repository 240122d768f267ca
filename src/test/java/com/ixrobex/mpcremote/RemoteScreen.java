/*
 * Base for the parameterized Robolectric tests of the remote screen, run against a live player
 * chosen by type. Before each test, the setup enters the host settings, starts the player and
 * plays a file. It then builds MainActivity with host, password and type extras, draws the two
 * bars, and waits for the now-playing label. The helpers read views and poll the player's state
 * through Host. The rule runs a test a second time when Host reports that this type's player died.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixrobex.mpcremote.activities.MainActivity;
import com.ixrobex.mpcremote.views.DaisySeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The Remote screen (MainActivity with RemoteFragment) on a playing file, checked on the player. */
public abstract class RemoteScreen {
    /**
     * Player type, either "MPC" or "VLC" as the subclass passes it; every Host call is keyed by
     * it.
     */
    protected final String type;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    protected RemoteScreen(String type) {
        this.type = type;
    }

    /**
     * VLC itself crashes now and then when its input stops or changes, most on a busy machine: a
     * test that it took down runs once more, whole, on a new VLC.
     */
    @Rule
    public final TestRule rerunAfterAPlayerCrash = (test, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            try {
                test.evaluate();
            } catch (Throwable failure) {
                // The wrapped statement includes the @Before and @After methods, so the rerun
                // opens the remote again from scratch. A failure after which Host.died(type) is
                // false is rethrown as it is, and so is any failure of the second run.
                if (!Host.died(type)) throw failure;
                test.evaluate();
            }
        }
    };

    @Before
    public void openTheRemoteOnAPlayingFile() throws Exception {
        Host.settings("127.0.0.250", Host.PASSWORD);
        Host.start(type);
        Host.play(type);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("host", Host.url(type))
                .putExtra("password", Host.PASSWORD).putExtra("type", type)).setup();
        main = controller.get();
        // The bars are drawn before the wait so that they take touches and progress while the
        // label is still loading.
        drawTheBars();
        // Holds every test back until the remote has shown the player's state at least once.
        assertTrue(until(() -> text(R.id.tv_remote_now_playing).equals("a")));
    }

    /** The first frame, as a display draws it: the bars take touches and progress from then on. */
    protected void drawTheBars() {
        for (int id : new int[] {R.id.sb_remote_position, R.id.sb_remote_volume}) {
            View bar = view(id);
            // The bitmap is sized to the laid-out bar; a width or height of 0 makes
            // Bitmap.createBitmap throw.
            bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    protected View view(int id) {
        return main.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected int player(String key) {
        // A key missing from the player's state reads as -1, so a comparison on it fails instead
        // of throwing.
        return Integer.parseInt(Host.state(type).getOrDefault(key, "-1"));
    }

    protected static boolean until(BooleanSupplier condition) {
        // Every wait in these tests is capped at 5000 ms through Host.until.
        return Host.until(condition, 5000);
    }

    protected static int seconds(String time) {
        String[] t = time.split(":");
        // Turns "hh:mm:ss" into seconds: "00:01:40" gives 0 + 60 + 40 = 100. A string with fewer
        // than three parts throws.
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    protected static float thumb(View bar) throws Exception {
        Field field = DaisySeekBar.class.getDeclaredField("destRects");
        field.setAccessible(true);
        RectF[] rects = (RectF[]) field.get(bar);
        // Reads DaisySeekBar's private destRects and measures the centre of rect 2 from the left
        // of rect 0, in widths of rect 0. With left 10, width 200 and centre 110, this gives 0.5.
        return (rects[2].centerX() - rects[0].left) / rects[0].width();
    }

    protected static void touch(View bar, int action, float fraction) {
        // The touch lands at the given fraction of the width, on the vertical middle, with times
        // and meta state 0. For example, 0.5 on a 400-pixel bar gives x = 200.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * fraction, bar.getHeight() / 2f, 0));
    }
}
