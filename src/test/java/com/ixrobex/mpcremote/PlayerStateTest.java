/*
 * Checks PlayerState's two parsers: fromXml reads paragraph-tagged variables with times in
 * milliseconds, and fromJson reads a JSON status with times in seconds. Each parser is given the
 * previous state, so fields absent from a later answer keep their old values.
 */
package com.ixrobex.mpcremote;

import static org.junit.Assert.assertEquals;

import app.player.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status parsing that the Remote screen shows, for both players' formats. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStateTest {
    @Test
    public void fromXmlTakesMillisecondsAndKeepsWhatIsAbsent() {
        // 83500 ms gives 83 s, cut down rather than rounded; 3725000 ms formats as 01:02:05, as
        // 3725 s is 1 h 2 min 5 s; getFileName(true) drops only the last extension, leaving
        // "film.part1".
        PlayerState state = PlayerState.fromXml(null, "\n<p id=\"state\">2</p>\n<p id=\"filepath\">C:\\Movies\\film.part1.mkv</p>"
                + "\n<p id=\"position\">83500</p>\n<p id=\"duration\">3725000</p>\n<p id=\"volumelevel\">40</p>");
        assertEquals(PlayerState.PlayStatus.PLAYING, state.getStatus());
        assertEquals(83, state.getPosition());
        assertEquals("01:02:05", state.getFormattedDuration());
        assertEquals("film.part1", state.getFileName(true));
        assertEquals(40, state.getVolume());

        // State code 7 leaves the status playing, and the absent duration stays 3725.
        state = PlayerState.fromXml(state, "\n<p id=\"state\">7</p>\n<p id=\"position\">90000</p>");
        assertEquals(PlayerState.PlayStatus.PLAYING, state.getStatus());
        assertEquals(90, state.getPosition());
        assertEquals(3725, state.getDuration());
        state = PlayerState.fromXml(state, "\n<p id=\"state\">1</p>");
        assertEquals(PlayerState.PlayStatus.PAUSED, state.getStatus());
    }

    @Test
    public void fromJsonTakesSecondsAndTheNestedFileName() {
        // Volume 256 is kept as given, not scaled.
        PlayerState state = PlayerState.fromJson(null, "{\"time\":12,\"length\":100,\"volume\":256,\"state\":\"paused\","
                + "\"information\":{\"category\":{\"meta\":{\"filename\":\"a.wav\"}}}}");
        assertEquals(12, state.getPosition());
        assertEquals(100, state.getDuration());
        assertEquals(256, state.getVolume());
        assertEquals(PlayerState.PlayStatus.PAUSED, state.getStatus());
        assertEquals("a", state.getFileName(true));

        // "opening" changes nothing, so paused remains.
        state = PlayerState.fromJson(state, "{\"state\":\"opening\"}");
        assertEquals(PlayerState.PlayStatus.PAUSED, state.getStatus());
        // a bad value stops the parse: what came before it stays
        state = PlayerState.fromJson(state, "{\"time\":13,\"volume\":\"loud\",\"length\":50}");
        assertEquals(13, state.getPosition());
        assertEquals(100, state.getDuration());
        // getFileName(false) keeps the extension.
        assertEquals("a.wav", state.getFileName(false));
    }
}
