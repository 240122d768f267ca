/*
 * Controls the player through JSON requests. Every command is encoded entirely in the query string
 * of a status or browse request, so buildCommand adds no body. Replies are parsed with org.json,
 * status through PlayerState.fromJson and listings from the "element" array.
 */
package app.remote.control;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player.MediaInfo;
import app.player.PlayerState;

public class JsonRemote extends BaseRemote implements Serializable {

    /**
     * getString throws JSONException when uri, name or type is missing.
     */
    private MediaInfo parseEntry(JSONObject data) throws JSONException {
        MediaInfo info = MediaInfo.create();
        info.setPath(data.getString("uri"));
        info.setFileName(data.getString("name"));
        // Entries of type "dir" are folders.
        info.setFolder(data.getString("type").equals("dir"));
        return info;
    }

    @Override
    public void updateStatus(String data) {
        status = PlayerState.fromJson(status, data);
    }

    @Override
    public ArrayList<MediaInfo> parseEntries(String data) {
        ArrayList<MediaInfo> entries = new ArrayList<>();
        try {
            // A reply without "element" gives an empty list. Any exception stops parsing, and the
            // entries already added are returned.
            JSONObject root = new JSONObject(data);
            if (root.has("element")) {
                JSONArray node = root.getJSONArray("element");
                for (int i = 0; i < node.length(); i++)
                    entries.add(parseEntry(node.getJSONObject(i)));
            }
        } catch (Exception exception) {
            // Intentionally empty
        }
        return entries;
    }

    @Override
    public void buildUrl(RemoteProtocol.RemoteCommand command) {
        // Commands not listed here, such as TOGGLE_MUTE, NEXT_AUDIO or SCAN, leave baseUrl
        // unchanged, so the request goes to the bare address.
        switch (command) {
            case INFO:
                baseUrl += "/requests/status.json";
                break;
            case FULLSCREEN:
                baseUrl += "/requests/status.json?command=fullscreen";
                break;
            case PAUSE:
                baseUrl += "/requests/status.json?command=pl_pause";
                break;
            case PLAY:
                baseUrl += "/requests/status.json?command=pl_play";
                break;
            case NEXT:
                baseUrl += "/requests/status.json?command=pl_next";
                break;
            case PREVIOUS:
                baseUrl += "/requests/status.json?command=pl_previous";
                break;
            case CLOSE:
                baseUrl += "/requests/status.json?command=pl_stop";
                break;
            case VOLUME:
                // volume was already scaled by getVolumeScale, so a fraction of 0.5 arrives here
                // as 160.
                baseUrl += "/requests/status.json?command=volume&val=" + volume;
                break;
            case POSITION:
                baseUrl += "/requests/status.json?command=seek&val=" + position;
                break;
            case PREVIEW:
                baseUrl += "/art";
                break;
            case OPEN:
                // The path is appended as is, with no encoding.
                baseUrl += "/requests/status.json?command=in_play&input=" + path;
                break;
            case BROWSE:
                baseUrl += "/requests/browse.json?uri=" + path;
                break;
        }
    }

    @Override
    public void buildCommand(RemoteProtocol.RemoteCommand command) {
    }

    @Override
    public float getVolumeScale() {
        // A fraction of 1.0 maps to 320, so each 0.1 step of volumeUp or volumeDown changes the
        // value by 32.
        return 320;
    }
}
