package app.remote.control;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player.MediaInfo;
import app.player.PlayerState;

/**
 * Remote for a player with a JSON HTTP interface. Every command is encoded in the query string of
 * the URL, so buildCommand adds no body.
 */
public class JsonRemote extends BaseRemote implements Serializable {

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
            // Returns an empty list when the response has no "element" array. Any parse error
            // stops the loop and keeps the entries read so far.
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
        switch (command) {
            case INFO:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json").toString();
                break;
            case FULLSCREEN:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=fullscreen").toString();
                break;
            case PAUSE:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=pl_pause").toString();
                break;
            case PLAY:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=pl_play").toString();
                break;
            case NEXT:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=pl_next").toString();
                break;
            case PREVIOUS:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=pl_previous").toString();
                break;
            case CLOSE:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=pl_stop").toString();
                break;
            case VOLUME:
                // volume is already scaled by getVolumeScale (320), e.g. 0.5 becomes 160.
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=volume&val=").append(volume).toString();
                break;
            case POSITION:
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=seek&val=").append(position).toString();
                break;
            case PREVIEW:
                baseUrl = new StringBuilder().append(baseUrl).append("/art").toString();
                break;
            case OPEN:
                // path is appended exactly as given, so the caller must supply it in URL-ready
                // form.
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/status.json?command=in_play&input=").append(path).toString();
                break;
            case BROWSE:
                // Commands with no case here (SCAN, NEXT_AUDIO and the others) leave baseUrl
                // unchanged.
                baseUrl = new StringBuilder().append(baseUrl).append("/requests/browse.json?uri=").append(path).toString();
                break;
        }
    }

    @Override
    public void buildCommand(RemoteProtocol.RemoteCommand command) {
    }

    @Override
    public float getVolumeScale() {
        // Full volume here maps to 320 instead of the base default of 100.
        return 320;
    }
}
