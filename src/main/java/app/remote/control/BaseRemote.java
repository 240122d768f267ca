/*
 * Abstract HTTP remote for a media player. Each public action first stores its argument in a
 * shared field (volume, position or path) and then calls dispatch. dispatch has the subclass
 * append to baseUrl in buildUrl and fill pendingCommand in buildCommand, sends both through an
 * HttpRequestTask, and then restores baseUrl. Replies come back through onResponse. An INFO reply
 * refreshes status, and a BROWSE reply is parsed into entries for the callback.
 */
package app.remote.control;

import java.io.InputStream;
import java.io.Serializable;

import app.player.PlayerState;
import app.request.HttpRequestTask;

public abstract class BaseRemote implements RemoteProtocol, HttpRequestTask.RequestListener, Serializable {
    /**
     * The callback and displayName are transient, so a deserialized remote has no callback until
     * setCallback is called, and onResponse drops every reply until then.
     */
    private transient ControlCallback callback;
    protected String baseUrl;
    private String password;
    private transient String displayName = "";

    PlayerState status;
    int volume;
    int position;

    String pendingCommand;
    String path = "";

    private float volumeScale = 100;
    private int timeout = 0;

    /**
     * baseUrl is only borrowed while the request is built, and setBaseUrl puts back the bare
     * address so the next command does not stack suffixes. Clearing pendingCommand means a command
     * whose buildCommand sets nothing is sent with a null body rather than the previous one.
     */
    private void dispatch(RemoteProtocol.RemoteCommand command) {
        String previousUrl = baseUrl;
        buildUrl(command);
        buildCommand(command);
        HttpRequestTask task = new HttpRequestTask();
        task.setUrl(baseUrl);
        task.setBody(pendingCommand);
        task.setListener(this);
        task.setTimeout(timeout);
        task.setType(command);
        task.execute();
        setBaseUrl(previousUrl);
        pendingCommand = null;
    }

    public void setVolume(float volume) {
        // The fraction is scaled into the subclass's units. With the default scale of 100, 0.5
        // gives 50, and with a scale of 320 it gives 160.
        this.volume = (int) (volume * getVolumeScale());
        dispatch(RemoteProtocol.RemoteCommand.VOLUME);
    }

    public void seekForward(int offset) {
        // The target is clamped at the duration. Position 100, offset 30 and duration 120 give
        // 120.
        if (status.getPosition() + offset > status.getDuration()) {
            position = status.getDuration();
        } else {
            position = status.getPosition() + offset;
        }
        dispatch(RemoteProtocol.RemoteCommand.POSITION);
    }

    public void toggleFullscreen() {
        dispatch(RemoteProtocol.RemoteCommand.FULLSCREEN);
    }

    public void toggleMute() {
        dispatch(RemoteProtocol.RemoteCommand.TOGGLE_MUTE);
    }

    /**
     * status is switched to the new state before the server confirms it. The method returns null
     * when there is no status, or when the state is neither playing, paused nor stopped.
     */
    public PlayerState.PlayStatus togglePlayPause() {
        if (status == null || status.getStatus() == null)
            return null;
        switch (status.getStatus()) {
            case PAUSED:
            case STOPPED:
                play();
                status.setStatus(PlayerState.PlayStatus.PLAYING);
                return PlayerState.PlayStatus.PLAYING;
            case PLAYING:
                pause();
                status.setStatus(PlayerState.PlayStatus.PAUSED);
                return PlayerState.PlayStatus.PAUSED;
            default:
                return null;
        }
    }

    public void volumeDown() {
        // The reported volume is turned back into a fraction before stepping. With scale 100 and
        // volume 50, the fraction is 0.5, the step gives 0.4, and 40 is sent.
        setVolume((getStatus().getVolume() / getVolumeScale()) - 0.1f);
    }

    public void volumeUp() {
        setVolume((getStatus().getVolume() / getVolumeScale()) + 0.1f);
    }

    @Override
    public void onScanFinished(String data, boolean success) {
    }

    @Override
    public void onResponse(String data, RemoteProtocol.RemoteCommand command) {
        // Without a callback the reply is discarded, and status is not updated even for INFO.
        if (callback == null)
            return;
        if (command == RemoteProtocol.RemoteCommand.INFO) {
            updateStatus(data);
            callback.onStatusChanged();
        }
        if (command == RemoteProtocol.RemoteCommand.BROWSE) {
            callback.onBrowseResult(parseEntries(data), displayName);
        }
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void seekBackward(int offset) {
        // The target is clamped at zero. Position 20 and offset 30 give 0.
        if (status.getPosition() > offset) {
            position = status.getPosition() - offset;
        } else {
            position = 0;
        }
        dispatch(RemoteProtocol.RemoteCommand.POSITION);
    }

    public void browse(String path) {
        if (path == null) {
            if (this instanceof JsonRemote)
                path = "file:///";
            else
                path = "";
        }
        this.path = path;
        // Named before sending, since the answer can arrive before dispatch returns.
        displayName = path.equals("file:///") || path.equals("") ? "Root" : path;
        if (displayName.contains("file:///"))
            displayName = displayName.split("file:///")[1];
        dispatch(RemoteProtocol.RemoteCommand.BROWSE);
        // path is cleared only after sending, because buildUrl reads it. open leaves its path in
        // place.
        this.path = "";
    }

    public void close() {
        dispatch(RemoteProtocol.RemoteCommand.CLOSE);
    }

    public void requestInfo() {
        dispatch(RemoteProtocol.RemoteCommand.INFO);
    }

    public float getVolumeScale() {
        return volumeScale;
    }

    public PlayerState getStatus() {
        return status;
    }

    public void next() {
        dispatch(RemoteProtocol.RemoteCommand.NEXT);
    }

    public void nextAudio() {
        dispatch(RemoteProtocol.RemoteCommand.NEXT_AUDIO);
    }

    public void nextSubtitles() {
        dispatch(RemoteProtocol.RemoteCommand.NEXT_SUBTITLES);
    }

    public void loadPreview(InputStream is) {
        if (callback == null) return;
        // A null stream, or an exception thrown by the callback while handling the stream, is
        // reported as onPreview(null).
        if (is == null) {
            callback.onPreview(null);
            return;
        }
        try {
            callback.onPreview(is);
        } catch (Exception e) {
            callback.onPreview(null);
        }
    }

    public void pause() {
        dispatch(RemoteProtocol.RemoteCommand.PAUSE);
    }

    public void play() {
        dispatch(RemoteProtocol.RemoteCommand.PLAY);
    }

    public void open(String path) {
        this.path = path;
        dispatch(RemoteProtocol.RemoteCommand.OPEN);
    }

    public void previous() {
        dispatch(RemoteProtocol.RemoteCommand.PREVIOUS);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void seekToFraction(float fraction) {
        // A fraction of the duration gives the position. 0.25 of a 400 duration gives 100.
        position = (int) (fraction * status.getDuration());
        dispatch(RemoteProtocol.RemoteCommand.POSITION);
    }

    public void setCallback(ControlCallback callback) {
        this.callback = callback;
    }
}
