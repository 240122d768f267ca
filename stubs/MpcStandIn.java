/*
 * Stand-in for the Windows player's HTML web interface (type "MPC", port 13579), which can't run
 * here. It decodes and shows nothing: it keeps a player's state (open file, play state, position,
 * volume, mute, fullscreen, audio and subtitle track) that the commands change, and the position
 * runs with the clock while playing. A file lasts its size at 16000 bytes a second (a 16-bit 8 kHz
 * mono WAV). Paths are relative to the media folder; the open file is reported Windows-style.
 *
 * Start: java stubs/MpcStandIn.java <media folder> <address>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MpcStandIn {
    static File media;
    static String file;
    static int state, volume = 100, muted, fullscreen, audioTrack, subtitleTrack;
    static long position, since;

    public static void main(String[] args) throws IOException {
        media = new File(args[0]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(args[1], 13579), 0);
        server.createContext("/", MpcStandIn::handle);
        server.start();
        // Answered once here, so that a scan's first probe (50 ms) doesn't wait for a cold start.
        new URL("http://" + args[1] + ":13579/").openStream().close();
        System.out.println("listening on " + args[1] + ":13579, media folder " + media);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String page = "";
        int code = 200;
        switch (path) {
            case "/":
                // The root answers a fixed placeholder page in this stub, while the real web
                // interface serves its own control page.
                page = "<html><body>web interface</body></html>";
                break;
            case "/variables.html":
                page = variables();
                break;
            case "/command.html":
                command(Integer.parseInt(params.getOrDefault("wm_command", "0")), params);
                System.out.println("command " + params + " -> " + variables().replace("\n", " "));
                break;
            case "/browser.html":
                page = browse(params.getOrDefault("path", ""));
                System.out.println("browse " + params + (page.isEmpty() ? " -> " + variables().replace("\n", " ") : ""));
                break;
            default:
                code = 404;
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String data) {
        Map<String, String> map = new HashMap<>();
        if (data == null) return map;
        for (String pair : data.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) map.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Duration comes from the file size in this stub, for example 1,600,000 bytes gives 100000 ms,
     * while the real player reports the media's own length.
     */
    static long duration() {
        return file == null ? 0 : new File(media, file).length() / 16;
    }

    static long position() {
        return state == 2 ? Math.min(duration(), position + System.currentTimeMillis() - since) : position;
    }

    static void seek(long millis, int newState) {
        position = Math.max(0, Math.min(duration(), millis));
        since = System.currentTimeMillis();
        state = newState;
    }

    static String variables() {
        String lines = "<p id=\"state\">" + state + "</p>\n"
                + "<p id=\"position\">" + position() + "</p>\n"
                + "<p id=\"duration\">" + duration() + "</p>\n"
                + "<p id=\"volumelevel\">" + volume + "</p>\n"
                + "<p id=\"muted\">" + muted + "</p>\n"
                + "<p id=\"fullscreen\">" + fullscreen + "</p>\n"
                + "<p id=\"audiotrack\">" + audioTrack + "</p>\n"
                + "<p id=\"subtitletrack\">" + subtitleTrack + "</p>\n";
        // Left out while no file is open: the remote keeps the tags it has seen.
        return file == null ? lines
                : lines + "<p id=\"filepath\">" + new File(media, file).getPath().replace('/', '\\') + "</p>\n";
    }

    static void command(int command, Map<String, String> params) {
        // Command numbers not listed here are ignored in this stub, while the real player acts on
        // many more.
        switch (command) {
            case 889:
                if (file != null) seek(position(), state == 2 ? 1 : 2);
                break;
            case 922:
            case 921:
                if (file == null) break;
                File current = new File(media, file);
                String[] siblings = current.getParentFile().list((dir, name) -> new File(dir, name).isFile());
                Arrays.sort(siblings);
                int index = Arrays.asList(siblings).indexOf(current.getName()) + (command == 922 ? 1 : -1);
                String folder = new File(file).getParent();
                if (index >= 0 && index < siblings.length) open(folder == null ? siblings[index] : folder + "/" + siblings[index]);
                break;
            case 909:
                muted = 1 - muted;
                break;
            case 830:
                fullscreen = 1 - fullscreen;
                break;
            case 952:
                audioTrack++;
                break;
            case 954:
                subtitleTrack++;
                break;
            case 816:
                seek(0, 0);
                break;
            case -2:
                volume = Math.max(0, Math.min(100, Integer.parseInt(params.get("volume"))));
                break;
            case -1:
                long seconds = 0;
                for (String part : params.get("position").split(":")) seconds = seconds * 60 + Integer.parseInt(part);
                seek(seconds * 1000, state);
                break;
        }
    }

    static void open(String relative) {
        file = relative;
        seek(0, 2);
    }

    static String link(String relative, String name) {
        String encoded = URLEncoder.encode(relative, StandardCharsets.UTF_8).replace("+", "%20");
        return "<a href=\"/browser.html?path=" + encoded + "\">" + name + "</a>";
    }

    /** A folder answers its listing, a file is opened and played from the start, else nothing. */
    static String browse(String relative) throws IOException {
        File target = new File(media, relative).getCanonicalFile();
        if (!target.getPath().startsWith(media.getPath())) return "";
        String self = media.toPath().relativize(target.toPath()).toString();
        if (target.isFile()) {
            open(self);
            return "";
        }
        File[] children = target.listFiles((dir, name) -> !name.startsWith("."));
        if (children == null) return "";
        StringBuilder page = new StringBuilder("<html><body><table>\n");
        if (!self.isEmpty()) {
            String parent = new File(self).getParent();
            page.append("<tr><td class=\"dirname\">").append(link(parent == null ? "" : parent, "..")).append("</td></tr>\n");
        }
        Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
        for (File child : children) {
            String path = self.isEmpty() ? child.getName() : self + "/" + child.getName();
            String name = child.getName();
            if (child.isDirectory()) {
                page.append("<tr><td class=\"dirname\">").append(link(path, name)).append("</td></tr>\n");
            } else {
                String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
                page.append("<tr class=\"").append(extension).append("\"><td class=\"filename\">")
                        .append(link(path, name)).append("</td></tr>\n");
            }
        }
        return page.append("</table></body></html>\n").toString();
    }
}
