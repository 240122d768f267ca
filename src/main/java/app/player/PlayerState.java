/*
 * Keeps a snapshot of a media player's playback (file, position, duration, volume, mute flag and
 * status) and fills it from either an XML-like or a JSON status response. Both parsers take an
 * existing state or null; null makes a fresh one, and an existing one keeps any field the response
 * does not mention. Position and duration are held in seconds, and the getters turn them into
 * progress fractions, formatted "HH:MM:SS" strings and a title cut from the file path.
 */
package app.player;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PlayerState implements Serializable {
    private String fileName = "";
    /**
     * Seconds, as is duration: fromXml divides the millisecond values by 1000, and the formatting
     * getters multiply by 1000 again.
     */
    private int position;
    private int duration;
    private int volume;

    /**
     * Stays null until a status code or name is recognised.
     */
    private PlayStatus status;

    private boolean muted;

    public enum PlayStatus {PLAYING, PAUSED, STOPPED}

    @Override
    public String toString() {
        return "PlayerState{" +
                "fileName='" + fileName + '\'' +
                ", position=" + position +
                ", duration=" + duration +
                ", volume=" + volume +
                ", muted=" + muted +
                ", playStatus=" + status +
                '}';
    }

    private PlayerState() {
    }

    /**
     * Scans the response line by line, and a line is used only if it contains one of the known
     * paragraph tags; the text between that tag and the next "</p>" becomes the value. For example
     * the line <p id="position">90500</p> yields 90500, stored as 90 seconds. A non-numeric value
     * makes Integer.parseInt throw, and nothing here catches it.
     */
    public static PlayerState fromXml(PlayerState state, String xmlResponse) {
        if (state == null) {
            state = new PlayerState();
        }

        for (String line : xmlResponse.split("\n")) {
            if (line.contains("<p id=\"state\">")) {
                state.setStatusCode(Integer.parseInt(line.split("<p id=\"state\">")[1].split("</p>")[0]));
            } else if (line.contains("<p id=\"filepath\">")) {
                state.setFileName(line.split("<p id=\"filepath\">")[1].split("</p>")[0]);
            } else if (line.contains("<p id=\"position\">")) {
                state.setPosition(Integer.parseInt(line.split("<p id=\"position\">")[1].split("</p>")[0]) / 1000);
            } else if (line.contains("<p id=\"duration\">")) {
                state.setDuration(Integer.parseInt(line.split("<p id=\"duration\">")[1].split("</p>")[0]) / 1000);
            } else if (line.contains("<p id=\"volumelevel\">")) {
                state.setVolume(Integer.parseInt(line.split("<p id=\"volumelevel\">")[1].split("</p>")[0]));
            } else if (line.contains("<p id=\"muted\">")) {
                // Only the value 1 counts as muted; any other number clears the flag.
                state.setMuted(Integer.parseInt(line.split("<p id=\"muted\">")[1].split("</p>")[0]) == 1);
            }
        }

        return state;
    }

    /**
     * "time" and "length" are stored unchanged, and the file name is read from the nested
     * information.category.meta.filename path. Any exception is swallowed, so fields set before
     * the failing key keep their new values and the rest keep their old ones.
     */
    public static PlayerState fromJson(PlayerState state, String jsonResponse) {
        if (state == null) {
            state = new PlayerState();
        }

        try {
            JSONObject json = new JSONObject(jsonResponse);
            if (json.has("time")) {
                state.setPosition(json.getInt("time"));
            }
            if (json.has("volume")) {
                state.setVolume(json.getInt("volume"));
            }
            if (json.has("length")) {
                state.setDuration(json.getInt("length"));
            }
            if (json.has("state")) {
                state.setStatusName(json.getString("state"));
            }
            if (json.has("information")) {
                JSONObject information = json.getJSONObject("information");
                if (information.has("category")) {
                    JSONObject category = information.getJSONObject("category");
                    if (category.has("meta")) {
                        JSONObject meta = category.getJSONObject("meta");
                        if (meta.has("filename")) {
                            state.setFileName(meta.getString("filename"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unparsable responses are ignored
        }

        return state;
    }

    public float getProgress() {
        // Float division, so 45 of 180 seconds gives 0.25; a zero duration gives NaN when position
        // is also zero, and Infinity otherwise.
        return (float) position / duration;
    }

    public int getDuration() {
        return duration;
    }

    public String getFormattedDuration() {
        return formatTime(duration * 1000);
    }

    /**
     * With onlyTitle the text after the last backslash is kept and its last extension is removed,
     * so "C:\Videos\show.s01.mkv" becomes "show.s01"; a name without a dot is returned whole.
     */
    public String getFileName(boolean onlyTitle) {
        if (!onlyTitle) {
            return fileName;
        }

        String title = fileName;

        if (title.contains("\\")) {
            title = title.substring(title.lastIndexOf("\\") + 1);
        }

        return title.contains(".") ? title.substring(0, title.lastIndexOf(".")) : title;
    }

    public PlayStatus getStatus() {
        return status;
    }

    public int getPosition() {
        return position;
    }

    public String getFormattedPosition() {
        return formatTime(position * 1000);
    }

    /**
     * Hours are not wrapped at 24, while minutes and seconds are reduced modulo 60; for example
     * 3725000 ms gives "01:02:05".
     */
    public String formatTime(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    public int getVolume() {
        return volume;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Maps 2 to PLAYING, 1 to PAUSED and 0 to STOPPED, and leaves the status unchanged for any
     * other code.
     */
    public void setStatusCode(int statusCode) {
        switch (statusCode) {
            case 2:
                this.status = PlayStatus.PLAYING;
                break;
            case 1:
                this.status = PlayStatus.PAUSED;
                break;
            case 0:
                this.status = PlayStatus.STOPPED;
                break;
        }

    }

    public void setStatus(PlayStatus status) {
        this.status = status;
    }

    /**
     * Only the lower-case names "playing", "paused" and "stopped" are matched; any other name
     * leaves the status as it was.
     */
    public void setStatusName(String statusName) {
        switch (statusName) {
            case "playing":
                this.status = PlayStatus.PLAYING;
                break;
            case "paused":
                this.status = PlayStatus.PAUSED;
                break;
            case "stopped":
                this.status = PlayStatus.STOPPED;
                break;
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
