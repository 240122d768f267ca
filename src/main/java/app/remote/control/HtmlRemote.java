/*
 * Controls the player through HTML pages. Status is read from an XML page, folders are listed by
 * scraping a browser page, and commands are sent as form bodies to a command page. buildUrl picks
 * the page and buildCommand sets the body.
 */
package app.remote.control;

import java.io.Serializable;
import java.util.ArrayList;

import app.player.MediaInfo;
import app.player.PlayerState;

public class HtmlRemote extends BaseRemote implements Serializable {
    private String formatTime(int seconds) {
        // The position is held in seconds, while status.formatTime takes milliseconds.
        return status.formatTime(seconds * 1000);
    }

    private MediaInfo parseEntry(String data, boolean folder) {
        // The text between the first anchor's start and its closing tag is kept. For `<a
        // href="X">name</a>`, all is `X">name`.
        String all = data.split("<a href=\"")[1].split("</a>")[0];
        // The href is cut at `">`, its first 19 characters are dropped, and spaces become %20.
        String path = all.split("\">")[0].substring(19).replaceAll(" ", "%20");
        String name = all.split(">")[1];
        MediaInfo info = MediaInfo.create();
        info.setPath(path);
        info.setFileName(name);
        info.setFolder(folder);
        return info;
    }

    @Override
    public void updateStatus(String data) {
        status = PlayerState.fromXml(status, data);
    }

    @Override
    public ArrayList<MediaInfo> parseEntries(String data) {
        ArrayList<MediaInfo> entries = new ArrayList<>();
        // A newline is added after every '>', so each tag starts its own row and an entry can be
        // rebuilt from a fixed run of rows: three for a folder and five for a file.
        String[] rows = data.replaceAll(">", ">\n").split("\n");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].startsWith("<td class=\"dirname\">"))
                entries.add(parseEntry(rows[i] + rows[i + 1] + rows[i + 2], true));
            // Only rows whose class is one of these extensions count as files. Other rows are
            // skipped.
            if (rows[i].startsWith("<tr class=\"mp4\">") || rows[i].startsWith("<tr class=\"mp3\">")
                    || rows[i].startsWith("<tr class=\"avi\">") || rows[i].startsWith("<tr class=\"mkv\">")
                    || rows[i].startsWith("<tr class=\"webm\">") || rows[i].startsWith("<tr class=\"mov\">")
                    || rows[i].startsWith("<tr class=\"3gp\">") || rows[i].startsWith("<tr class=\"flv\">")
                    || rows[i].startsWith("<tr class=\"wmv\">") || rows[i].startsWith("<tr class=\"divx\">")
                    || rows[i].startsWith("<tr class=\"swf\">") || rows[i].startsWith("<tr class=\"bik\">")) {
                entries.add(parseEntry(rows[i] + rows[i + 1] + rows[i + 2] + rows[i + 3] + rows[i + 4], false));
            }
        }
        return entries;
    }

    @Override
    public void buildUrl(RemoteProtocol.RemoteCommand command) {
        switch (command) {
            case INFO:
                baseUrl += "/variables.html";
                break;
            case PREVIEW:
                baseUrl += "/snapshot.jpg";
                break;
            case OPEN:
            case BROWSE:
                // OPEN and BROWSE both load the browser page with the raw path appended.
                baseUrl += "/browser.html?path=" + path;
                break;
            case SCAN:
                break;
            default:
                baseUrl += "/command.html";
                break;
        }
    }

    @Override
    public void buildCommand(RemoteProtocol.RemoteCommand command) {
        // Commands not listed here, such as INFO, BROWSE or OPEN, keep the null body that dispatch
        // left. PAUSE and PLAY send the same value.
        switch (command) {
            case VOLUME:
                pendingCommand = "wm_command=-2&volume=" + volume;
                break;
            case POSITION:
                pendingCommand = "wm_command=-1&position=" + formatTime(position);
                break;
            case FULLSCREEN:
                pendingCommand = "wm_command=830";
                break;
            case TOGGLE_MUTE:
                pendingCommand = "wm_command=909";
                break;
            case PAUSE:
            case PLAY:
                pendingCommand = "wm_command=889";
                break;
            case NEXT:
                pendingCommand = "wm_command=922";
                break;
            case PREVIOUS:
                pendingCommand = "wm_command=921";
                break;
            case NEXT_AUDIO:
                pendingCommand = "wm_command=952";
                break;
            case NEXT_SUBTITLES:
                pendingCommand = "wm_command=954";
                break;
            case CLOSE:
                pendingCommand = "wm_command=816";
                break;
        }
    }
}
