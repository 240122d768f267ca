package com.ixrobex.mpcremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import app.player.MediaInfo;


import com.ixrobex.mpcremote.activities.ConnectActivity;
import com.ixrobex.mpcremote.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's part that Robolectric leaves out, and the two players on this machine. */
public final class Host {
    public static final String MPC_IP = "127.0.0.7", VLC_IP = "127.0.0.200", PASSWORD = "secret";
    private static File media;
    private static String playlistItem;
    private static final Map<String, Process> players = new HashMap<>();

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** What a user enters in the Settings screen. */
    public static void settings(String ip, String password) {
        prefs().edit().putString("pref_key_default_ip", ip).putString("pref_key_password", password).commit();
    }

    /** Starts the app from its launcher intent, as in a new process. */
    public static ConnectActivity launch() {
        MainActivity.running = false;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds or ms of real time pass. */
    public static boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the activity to start another, then starts that one as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from, long ms) throws Exception {
        Intent[] next = new Intent[1];
        if (!until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, ms)) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The row of the Browser's listing that shows the file, once it shows, as the list builds it. */
    public static View row(ListView list, String name) {
        int[] index = {-1};
        assertTrue(name, until(() -> {
            for (index[0] = list.getCount() - 1; index[0] >= 0; index[0]--) {
                if (((MediaInfo) list.getItemAtPosition(index[0])).getFileName().equals(name)) return true;
            }
            return false;
        }, 5000));
        return list.getAdapter().getView(index[0], null, list);
    }

    /** The folder both players serve: WAV files that play, and files that only list. */
    public static synchronized File media() throws Exception {
        if (media != null) return media;
        media = new File(System.getProperty("java.io.tmpdir"), "media");
        new File(media, "sub dir").mkdirs();
        wav(new File(media, "a.wav"), 100);
        wav(new File(media, "b.wav"), 20);
        for (String name : new String[] {"movie.mp4", "song.mp3", "other.webm", "sub dir/clip.mp4"}) {
            new RandomAccessFile(new File(media, name), "rw").setLength(160000);
        }
        for (File f : new File[] {media, new File(media, "sub dir")}) f.setExecutable(true, false);
        return media;
    }

    private static void wav(File file, int seconds) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            int data = 16000 * seconds;
            out.setLength(0);
            out.write("RIFF".getBytes());
            out.writeInt(Integer.reverseBytes(36 + data));
            out.write("WAVEfmt ".getBytes());
            for (int v : new int[] {16, 0x10001, 8000, 16000, 0x100002}) out.writeInt(Integer.reverseBytes(v));
            out.write("data".getBytes());
            out.writeInt(Integer.reverseBytes(data));
            out.setLength(44 + data);
        }
        file.setReadable(true, false);
    }

    /** Saves the Browser's folder history as the app does, the given folder of the media last. */
    public static void history(String type, String folder) throws Exception {
        if (type.equals("VLC")) folder = mediaUri() + folder;
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history.stack");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(List.of(folder)));
        }
    }

    /** What the stand-in printed: each command it took. */
    public static String log() throws Exception {
        return new String(Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "MPC.log").toPath()));
    }

    /** The address the app is given for the player: MPC is the stand-in, VLC the real one. */
    public static String url(String type) {
        return type.equals("MPC") ? "http://" + MPC_IP + ":13579" : "http://" + VLC_IP + ":8080";
    }

    /** Starts the player once for all tests, and waits until it answers. */
    public static synchronized void start(String type) throws Exception {
        if (players.containsKey(type) && players.get(type).isAlive()) return;
        if (type.equals("VLC")) playlistItem = null;
        List<String> command = new ArrayList<>();
        if (type.equals("MPC")) {
            command.addAll(List.of(System.getProperty("java.home") + "/bin/java", "stubs/MpcStandIn.java", media().getPath(), MPC_IP));
        } else {
            media();
            if (System.getProperty("user.name").equals("root")) command.addAll(List.of("runuser", "-u", "nobody", "--"));
            command.addAll(List.of("cvlc", "-I", "http", "--http-host", VLC_IP, "--http-port", "8080",
                    "--http-password", PASSWORD, "--aout", "alsa", "--alsa-audio-device", "null", "--vout", "dummy"));
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), type + ".log")).start();
        players.put(type, process);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }));
        for (int i = 0; i < 150 && http(type, "/") < 0; i++) Thread.sleep(100);
    }

    /** Whether the player that the tests started has ended since: only a crash ends it. */
    public static synchronized boolean died(String type) throws InterruptedException {
        return players.containsKey(type) && players.get(type).waitFor(1, TimeUnit.SECONDS);
    }

    /** Sends a request as a user at the player would, and returns the status code. */
    public static int http(String type, String path) {
        try {
            return connect(type, path).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String read(String type, String path) throws Exception {
        try (InputStream in = connect(type, path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection connect(String type, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url(type) + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((":" + PASSWORD).getBytes()));
        return c;
    }

    /** The media folder as VLC names it. */
    private static String mediaUri() throws Exception {
        return media().toURI().toString().replace("file:/", "file:///");
    }

    /**
     * Plays a.wav on the player itself, with b.wav next in its folder (MPC) or playlist (VLC). VLC
     * gets its playlist once: it crashes when inputs are stopped and started in quick succession.
     */
    public static void play(String type) throws Exception {
        if (type.equals("MPC")) {
            http(type, "/browser.html?path=a.wav");
        } else {
            if (playlistItem == null) {
                http(type, "/requests/status.json?command=in_play&input=" + mediaUri() + "a.wav");
                http(type, "/requests/status.json?command=in_enqueue&input=" + mediaUri() + "b.wav");
                JSONArray items = new JSONObject(read(type, "/requests/playlist.json"))
                        .getJSONArray("children").getJSONObject(0).getJSONArray("children");
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).getString("name").equals("a.wav")) playlistItem = items.getJSONObject(i).getString("id");
                }
            }
            http(type, "/requests/status.json?command=pl_play&id=" + playlistItem);
        }
        until(() -> "playing".equals(state(type).get("state")) && "a.wav".equals(state(type).get("file")), 5000);
    }

    /**
     * The player's own state, read by the test, not by the app: state (playing, paused or stopped),
     * position (s), volume, file, and on MPC muted, fullscreen, audiotrack, subtitletrack.
     */
    public static Map<String, String> state(String type) {
        Map<String, String> state = new HashMap<>();
        try {
            if (type.equals("MPC")) {
                Matcher m = Pattern.compile("<p id=\"(\\w+)\">(.*)</p>").matcher(read(type, "/variables.html"));
                while (m.find()) state.put(m.group(1), m.group(2));
                state.put("state", new String[] {"stopped", "paused", "playing"}[Integer.parseInt(state.get("state"))]);
                state.put("position", String.valueOf(Integer.parseInt(state.get("position")) / 1000));
                state.put("volume", state.get("volumelevel"));
                state.put("file", state.getOrDefault("filepath", "").replaceAll(".*\\\\", ""));
            } else {
                JSONObject json = new JSONObject(read(type, "/requests/status.json"));
                state.put("state", json.getString("state"));
                state.put("position", String.valueOf(json.getInt("time")));
                state.put("volume", String.valueOf(json.getInt("volume")));
                JSONObject info = json.optJSONObject("information");
                state.put("file", info == null ? "" : info.getJSONObject("category").getJSONObject("meta").optString("filename"));
            }
        } catch (Exception e) {
            // an empty state: the player does not answer
        }
        return state;
    }
}
