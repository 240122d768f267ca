/*
 * Runs the file Browser against each player, MPC and VLC, through a parameterized Robolectric
 * runner that builds one test instance for each name from players(). Before each test the player
 * process is started, the settings are saved, the folder history is reset to the media folder
 * itself, and a Browser is built with the player's host, password and type as intent extras. Rows
 * are looked up by file name through Host.row, which waits for the listing to fill. Icons are
 * compared by the resource id their drawable was loaded from.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrobex.mpcremote.activities.BrowserActivity;
import com.ixrobex.mpcremote.views.SpriteView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Browser on both players, opened on the media folder as the last folder of its history. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * The player name from players(); it picks the URL, the history format and which entry marks
     * the root listing.
     */
    private final String type;
    /**
     * Replaced on every reopen, so later steps always drive the newest Browser.
     */
    private ActivityController<BrowserActivity> controller;
    private ListView list;

    public BrowserActivityTest(String type) {
        this.type = type;
    }

    /**
     * The name pattern puts the player into each test's display name, e.g.
     * "listsWithIconsAndWalksTheFolders[VLC]".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[] {"MPC"}, new Object[] {"VLC"});
    }

    @Before
    public void open() throws Exception {
        Host.settings("127.0.0.250", Host.PASSWORD);
        Host.start(type);
        // The history is written before reopen because the new activity reads it when it is set
        // up.
        Host.history(type, "");
        reopen(Host.url(type));
    }

    /**
     * Callers pause the old controller before reopening, and the reopened screen then shows the
     * folder reached before the pause.
     */
    private void reopen(String host) {
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("host", host)
                .putExtra("password", Host.PASSWORD).putExtra("type", type)).setup();
        list = controller.get().findViewById(R.id.list_files);
    }

    private View row(String name) {
        return Host.row(list, name);
    }

    /**
     * Robolectric's shadow records the mipmap id the row icon's drawable was created from, which
     * is what the assertions compare.
     */
    private int icon(String name) {
        return shadowOf(((ImageView) row(name).findViewById(R.id.iv_file_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * For MPC a file of the media folder marks the top listing; for VLC it is the first segment of
     * the media path, e.g. "tmp" for "/tmp/media".
     */
    private String root() throws Exception {
        return type.equals("MPC") ? "movie.mp4" : Host.media().getPath().split("/")[1];
    }

    @Test
    public void listsWithIconsAndWalksTheFolders() throws Exception {
        assertEquals(R.mipmap.ic_file_folder, icon("sub dir"));
        assertEquals(R.mipmap.ic_file_movie, icon("movie.mp4"));
        assertEquals(R.mipmap.ic_file_music, icon("song.mp3"));
        assertEquals(R.mipmap.ic_file_unknown, icon("other.webm"));

        // The two row lookups wait until the sub dir listing holds both the up entry and its file.
        row("sub dir").performClick();
        View up = row("..");
        row("clip.mp4");
        TextView folder = controller.get().findViewById(R.id.tv_browser_current_folder);
        assertTrue(folder.getText().toString().endsWith("sub dir"));
        assertEquals(".. (up one folder)", ((TextView) up.findViewById(R.id.tv_file_name)).getText());
        assertEquals(R.mipmap.ic_file_up, icon(".."));
        up.performClick();
        row("movie.mp4");

        row("sub dir").performClick();
        row("clip.mp4");
        // The root button leaves the media folder; pausing and reopening then shows that root
        // again, so the root is saved as the last folder.
        controller.get().findViewById(R.id.btn_toolbar_browser_root).performClick();
        row(root());
        controller.pause();
        reopen(Host.url(type));
        row(root());
        // At the root the up button closes the Browser instead of listing a higher folder.
        controller.get().findViewById(R.id.btn_nav_up).performClick();
        assertTrue(controller.get().isFinishing());

        // the closed screen's spinner stops
        SpriteView spinner = controller.get().findViewById(R.id.sv_browser);
        controller.pause().stop().destroy();
        int frame = spinner.getCurrentFrame();
        // With a condition that never holds, until just runs the looper for the whole half second.
        Host.until(() -> false, 500);
        assertEquals(frame, spinner.getCurrentFrame());
    }

    @Test
    public void theLastFolderReopensAndAMissingOneFallsBackToTheRoot() throws Exception {
        row("sub dir").performClick();
        row("clip.mp4");
        controller.pause();
        reopen(Host.url(type));
        row("clip.mp4");

        // A folder the player does not have makes the Browser fall back to the root listing.
        Host.history(type, "gone");
        reopen(Host.url(type));
        row(root());

        // a player whose root lists nothing: the missing folder, then the root, each asked once
        AtomicInteger asked = new AtomicInteger();
        // Answers every request with status 200 and no body (length -1), counting each request.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.60", 8080), 0);
        empty.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            Host.history(type, "gone");
            reopen("http://127.0.0.60:8080");
            // Loading ends within 5 s; the extra second shows no further request comes after the
            // missing folder and the root.
            assertTrue(Host.until(() -> controller.get().findViewById(R.id.cont_browser_loading).getVisibility() == View.GONE, 5000));
            Host.until(() -> false, 1000);
            assertEquals(2, asked.get());
            controller.pause();
            // After the fallback the saved folder is the root, so the reopened Browser makes just
            // one request.
            reopen("http://127.0.0.60:8080");
            assertTrue(Host.until(() -> asked.get() == 3, 5000));
            Host.until(() -> false, 1000);
            assertEquals(3, asked.get());
        } finally {
            // Stopped with no delay even when an assertion fails, so the address is free again.
            empty.stop(0);
        }
    }
}
