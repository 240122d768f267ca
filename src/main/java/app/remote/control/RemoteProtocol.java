/*
 * Hooks that BaseRemote calls on subclasses: parsing status and listings, and building each
 * command's URL and body before dispatch sends it.
 */
package app.remote.control;

import java.util.ArrayList;

import app.player.MediaInfo;

public interface RemoteProtocol {
    void updateStatus(String data);
    ArrayList<MediaInfo> parseEntries(String data);
    void buildUrl(RemoteCommand command);
    void buildCommand(RemoteCommand command);

    enum RemoteCommand {
        PLAY,
        PAUSE,
        FULLSCREEN,
        VOLUME,
        POSITION,
        BACK,
        SKIP,
        NEXT,
        PREVIOUS,
        INFO,
        PREVIEW,
        BROWSE,
        OPEN,
        TOGGLE_MUTE,
        SCAN,
        CLOSE,
        NEXT_AUDIO,
        NEXT_SUBTITLES
    }
}
