/*
 * Receives what BaseRemote produces: status refreshes, preview streams, and parsed browse listings
 * with their display name.
 */
package app.remote.control;

import java.io.InputStream;
import java.util.ArrayList;

import app.player.MediaInfo;

public interface ControlCallback {
    void onStatusChanged();

    void onPreview(InputStream stream);

    void onBrowseResult(ArrayList<MediaInfo> data, String path);
}
