/*
 * Android fragment that shows a media player remote and sends each button press or seek bar
 * release to a BaseRemote, which configure builds from a player type string. The remote reports
 * back through ControlCallback: onStatusChanged posts the "status" Runnable from the actions map
 * to the UI thread, and that Runnable calls refreshStatus to update labels, seek bars and the play
 * sprite. onResume applies preferences and starts a 500 ms CountDownTimer that keeps restarting
 * itself and calls requestInfo on each round. Per-control touch timestamps stop a status update
 * from moving a control the user changed less than a second earlier.
 */
package app.remote.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.player.MediaInfo;
import app.player.PlayerState;
import app.player.ThemeLoader;
import app.remote.control.BaseRemote;
import app.remote.control.ControlCallback;
import app.remote.control.HtmlRemote;
import app.remote.control.JsonRemote;
import app.util.DeviceUtils;

import com.ixrobex.mpcremote.R;
import com.ixrobex.mpcremote.activities.MainActivity;
import com.ixrobex.mpcremote.views.DaisySeekBar;
import com.ixrobex.mpcremote.views.MaskedButton;
import com.ixrobex.mpcremote.views.SpriteSheet;
import com.ixrobex.mpcremote.views.SpriteView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RemoteFragment extends Fragment implements View.OnClickListener, DaisySeekBar.ProgressListener, ControlCallback {

    /**
     * Stays null until configure gets "MPC" or "VLC", and while it is null both clicks and user
     * drags are ignored.
     */
    private BaseRemote player;

    private ThemeLoader theme;

    /**
     * Created once in onResume and reused after that. onDestroyView and closePlayer cancel it
     * through stopPollTimer, but the field is never cleared.
     */
    private CountDownTimer pollTimer;
    /**
     * Set to one second before each status refresh and compared against the three touch times
     * below.
     */
    private long lastStatusTime;
    /**
     * Cleared in onPause and set again in onResume. The poll timer keeps running while this is
     * false; only refreshStatus stops drawing.
     */
    private boolean isVisible = true;
    private View rootView;
    /**
     * A value of 0 means the control has never been touched, so any refresh that comes after it
     * may update that control.
     */
    private long volumeTouchTime = 0;
    private long positionTouchTime = 0;
    private long playTouchTime = 0;

    /**
     * Holds the short file name from the last refresh, so the now-playing label is rewritten only
     * when that name changes.
     */
    private String nowPlayingTitle = "";
    /**
     * Passed to seekForward and seekBackward. applyPreferences resets both values on every resume.
     */
    private int skipAmount = 10;
    private int rewindAmount = 10;
    private boolean vibrateEnabled = false;
    /**
     * Written by showPositionText and read by the "time" Runnable on the UI thread.
     */
    private boolean isSettingPosition;
    private String positionText;
    /**
     * Holds the "status" and "time" Runnables, which registerActions adds in onCreateView; the
     * callbacks post them by key.
     */
    private HashMap<String, Runnable> actions = new HashMap<>();

    /**
     * Saves the label text and its visibility, then posts the "time" Runnable. Any exception is
     * swallowed, for example when getActivity() returns null after the fragment is detached.
     */
    private void showPositionText( String text, boolean visible)
    {
        isSettingPosition = visible;
        positionText = text;
        try{
            getActivity().runOnUiThread(actions.get("time"));
        }catch (Exception e){}
    }

    /**
     * The fragment itself listens to every button, and onClick dispatches on the view id. Both
     * seek bars report back to onProgressChanged.
     */
    private void setupListeners() {
        rootView.findViewById(R.id.btn_remote_power).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_browse).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_play).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_previous).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_skip).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_next).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_volume).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_subtitles).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_audio).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_settings).setOnClickListener(this);
        rootView.findViewById(R.id.btn_remote_fullscreen).setOnClickListener(this);

        ((DaisySeekBar) rootView.findViewById(R.id.sb_remote_volume)).setProgressListener(this);
        ((DaisySeekBar) rootView.findViewById(R.id.sb_remote_position)).setProgressListener(this);

        ((SpriteView) rootView.findViewById(R.id.sv_remote_play)).setSprites(
                SpriteSheet.loadSpriteSheet(getContext(), "spr_play_toggle.png")
        );

        // The seek position label stays hidden until the first drag on the position bar.
        rootView.findViewById(R.id.tv_remote_set_position).setVisibility(View.INVISIBLE);
    }

    /**
     * Returns without doing anything if there is no player, no status yet, or the fragment is
     * paused.
     */
    private void refreshStatus() {
        if (player == null) return;
        if (player.getStatus() == null) return;
        if (!isVisible) return;

        // Subtracting a second gives a grace period. With a touch at 5000 ms, a refresh at 5800
        // gives 4800, which skips the control; a refresh at 6100 gives 5100, which updates it.
        lastStatusTime = System.currentTimeMillis() - 1000;

        ((TextView) rootView.findViewById(R.id.tv_total_time)).setText(player.getStatus().getFormattedDuration());
        ((TextView) rootView.findViewById(R.id.tv_current_time)).setText(player.getStatus().getFormattedPosition());
        ((TextView) rootView.findViewById(R.id.tv_remote_volume)).setText(String.format("%s%%", player.getStatus().getVolume()));

        // Divides the status volume by the player's volume scale before setting the seek bar
        // progress.
        if (lastStatusTime > volumeTouchTime) {

            ((DaisySeekBar) rootView.findViewById(R.id.sb_remote_volume)).setProgress(
                    player.getStatus().getVolume() / player.getVolumeScale()
            );
        }

        if (lastStatusTime > positionTouchTime) {

            ((DaisySeekBar) rootView.findViewById(R.id.sb_remote_position)).setProgress(
                    player.getStatus().getProgress());
        }

        if (lastStatusTime > playTouchTime) {

            // Frame 19 is shown while playing and frame 0 otherwise. This is skipped for a second
            // after a play tap, so the toggle animation is not cut short.
            if (player.getStatus().getStatus() == PlayerState.PlayStatus.PLAYING) {

                ((SpriteView) rootView.findViewById(R.id.sv_remote_play)).setCurrentFrame(19);
            } else {
                ((SpriteView) rootView.findViewById(R.id.sv_remote_play)).setCurrentFrame(0);
            }
        }

        // The check compares the short name, getFileName(false), but the label shows
        // getFileName(true).
        if (!nowPlayingTitle.equals(player.getStatus().getFileName(false))) {

            nowPlayingTitle = player.getStatus().getFileName(false);

            ((TextView) rootView.findViewById(R.id.tv_remote_now_playing)).setText(
                    player.getStatus().getFileName(true)
            );
        }
    }

    private void registerActions(){
        actions.put("status", new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });
        actions.put("time", new Runnable() {
            @Override
            public void run() {

                // The two checks on the same flag act as an if/else. Showing sets the text at
                // once, while hiding starts the fade_out_delayed animation before setting
                // INVISIBLE.
                if(isSettingPosition) {
                    rootView.findViewById(R.id.tv_remote_set_position).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.tv_remote_set_position)).setText(positionText);
                }

                if (!isSettingPosition) {
                    rootView.findViewById(R.id.tv_remote_set_position).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_delayed));
                    rootView.findViewById(R.id.tv_remote_set_position).setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * If onResume has never run, pollTimer is null; the resulting exception is caught, so this is
     * harmless to call at any time.
     */
    private void stopPollTimer(){
        try{
            pollTimer.cancel();
        }
        catch (Exception e){}
    }

    public void applyTheme(String themeName){

        // Returns early when the requested theme is already loaded, so the calls from every
        // onResume do not reload bitmaps.
        if(theme != null) {if(theme.getThemeName().equals(themeName)) {return;}}

        theme = new ThemeLoader();
        theme.loadTheme(getContext(), themeName);

        // Both calls use the theme's "background" color; the ColorDrawable ends up as the view's
        // background.
        rootView.setBackgroundColor(theme.getColor("background"));
        rootView.setBackground(new ColorDrawable(theme.getColor("background")));

        ((MaskedButton) rootView.findViewById(R.id.btn_remote_subtitles)).setMask(theme.getBitmap("ic_subtitles_mask"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_audio)).setMask(theme.getBitmap("ic_audio_mask"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_power)).setMask(theme.getBitmap("ic_power_mask_default"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_fullscreen)).setMask(theme.getBitmap("ic_fullscreen_mask"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_settings)).setMask(theme.getBitmap("ic_settings_mask"));

        ((ImageView) rootView.findViewById(R.id.iv_remote_power_active)).setImageBitmap(theme.getBitmap("ic_power_mask_active"));

        ((MaskedButton) rootView.findViewById(R.id.btn_remote_subtitles)).setClrBackground(theme.getColor("buttonBackground"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_audio)).setClrBackground(theme.getColor("buttonBackground"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_power)).setClrBackground(theme.getColor("buttonBackground"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_fullscreen)).setClrBackground(theme.getColor("buttonBackground"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_settings)).setClrBackground(theme.getColor("buttonBackground"));

        ((MaskedButton) rootView.findViewById(R.id.btn_remote_subtitles)).setClrInteractAnimation(theme.getColor("interactionAnimation"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_audio)).setClrInteractAnimation(theme.getColor("interactionAnimation"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_power)).setClrInteractAnimation(theme.getColor("interactionAnimation"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_fullscreen)).setClrInteractAnimation(theme.getColor("interactionAnimation"));
        ((MaskedButton) rootView.findViewById(R.id.btn_remote_settings)).setClrInteractAnimation(theme.getColor("interactionAnimation"));
    }

    // +++++ PLAYER INTERFACE
    @Override
    public void onStatusChanged() {
        // Posts the refresh to the UI thread. If there is no activity, the exception is swallowed
        // and that status is dropped.
        try {
            getActivity().runOnUiThread(actions.get("status"));
        } catch (Exception e) {

        }
    }


    @Override
    @Deprecated
    public void onPreview(InputStream inputStream) {
        // does nothing
    }

    @Override
    public void onBrowseResult(ArrayList<MediaInfo> browseResult, String currDir) {
        // does nothing; required by the interface
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners and actions must be set up before any callback arrives, because refreshStatus
        // and the "time" Runnable both read rootView.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        setupListeners();
        registerActions();
        return rootView;
    }


    @Override
    public void onProgressChanged(DaisySeekBar seekBar, float progress, boolean fromUser, boolean dragging) {
        if (!fromUser) return;
        // Drags are ignored until configure has created a player, as clicks are.
        if (player == null) return;

        // Volume is sent only when the user releases the bar. The touch time then holds back
        // status updates of the bar for about a second.
        if (seekBar.getId() == R.id.sb_remote_volume) {
            if (!dragging) {
                volumeTouchTime = System.currentTimeMillis();
                player.setVolume(progress);
            }
        }

        if (seekBar.getId() == R.id.sb_remote_position) {
            // There is no duration to seek in before the first status.
            if (player.getStatus() == null) return;

            // Seeking is sent only once the drag ends.
            if (!dragging) {
                positionTouchTime = System.currentTimeMillis();
                player.seekToFraction(progress);
            }

            // The label is shown while dragging and faded out otherwise. The product is
            // truncated before multiplying by 1000. For example, 0.25 × 3601 gives 900, which
            // becomes 900000.
            showPositionText(player.getStatus().formatTime((long) (progress * player.getStatus().getDuration()) * 1000), dragging);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops polling when the view goes away. The timer object is kept, so the next onResume
        // starts the same instance again.
        stopPollTimer();
    }


    @Override
    public void onClick(View v) {
        // Without a player, every button does nothing, including browse and settings.
        if (player == null) return;
        int id = v.getId();

        switch (id) {
            // Shows the active power overlay at full opacity and starts the power_fade_out
            // animation, then hands the "POWER" key to MainActivity.
            case R.id.btn_remote_power: {
                rootView.findViewById(R.id.iv_remote_power_active).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.iv_remote_power_active).setAlpha(1.0f);
                rootView.findViewById(R.id.iv_remote_power_active).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.power_fade_out));
                ((MainActivity)getActivity()).handleExitKey("POWER");
                break;
            }
            case R.id.btn_remote_browse: {
                ((MainActivity)getActivity()).openBrowser();
                break;
            }
            case R.id.btn_remote_settings: {
                ((MainActivity)getActivity()).openSettings();
                break;
            }
            case R.id.btn_remote_play: {
                // The return value is stored as lastStatus and chooses which way the sprite
                // animates. playTouchTime stops refreshStatus from resetting the frame for about a
                // second.
                PlayerState.PlayStatus lastStatus = player.togglePlayPause();

                playTouchTime = System.currentTimeMillis();

                if (lastStatus == PlayerState.PlayStatus.PLAYING) {

                    ((SpriteView) rootView.findViewById(R.id.sv_remote_play)).animateForward(16, true);
                } else {

                    ((SpriteView) rootView.findViewById(R.id.sv_remote_play)).animateBackward(16, true);
                }

                break;
            }
            case R.id.btn_remote_subtitles: {

                player.nextSubtitles();
                break;
            }
            case R.id.btn_remote_fullscreen: {
                player.toggleFullscreen();
                break;
            }
            case R.id.btn_remote_audio: {

                player.nextAudio();
                break;
            }
            case R.id.btn_remote_volume: {
                player.toggleMute();
                break;
            }
            case R.id.btn_remote_previous: {
                player.previous();
                break;
            }
            case R.id.btn_remote_skip: {
                player.seekForward(skipAmount);
                break;
            }
            case R.id.btn_remote_back: {
                player.seekBackward(rewindAmount);
                break;
            }
            case R.id.btn_remote_next: {
                player.next();
                break;
            }

        }

        // Vibrates for 15 ms for the ten listed buttons; browse and settings give no vibration.
        if (vibrateEnabled) {
            switch (v.getId()) {
                case R.id.btn_remote_play:
                case R.id.btn_remote_back:
                case R.id.btn_remote_power:
                case R.id.btn_remote_subtitles:
                case R.id.btn_remote_fullscreen:
                case R.id.btn_remote_skip:
                case R.id.btn_remote_volume:
                case R.id.btn_remote_audio:
                case R.id.btn_remote_previous:
                case R.id.btn_remote_next:{
                    if (getActivity() != null) DeviceUtils.vibrate(getActivity(), 15);
                }
                break;

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Returns this so calls can be chained. Types are matched case-sensitively, and any other
     * string leaves the player field as it was.
     */
    public RemoteFragment configure(String address, String playerType, String password) {
        if (playerType == null) return this;

        if (playerType.equals("MPC"))
            player = new HtmlRemote();

        if (playerType.equals("VLC"))
            player = new JsonRemote();

        // A null player is returned early without setting the URL, password or callback.
        if (player == null) return this;

        player.setBaseUrl(address);
        player.setPassword(password);
        player.setCallback(this);
        return this;
    }

    public void closePlayer() {
        // Polling is stopped before the remote is closed, so no requestInfo runs after close. The
        // activity is then finished.
        stopPollTimer();
        player.close();
        if (getActivity() != null)
            getActivity().finish();
    }

    public BaseRemote getPlayer() {
        return player;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyPreferences();
        isVisible = true;

        // onFinish calls requestInfo and then restarts the timer, so a request goes out about
        // every 500 ms until the timer is cancelled.
        if (pollTimer == null)


            pollTimer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {

                    if (player != null) player.requestInfo();
                    start();
                }
            };
        // Runs on every resume, including after onDestroyView has cancelled the timer.
        pollTimer.start();
    }

    private void applyPreferences() {
        // When the checked package is missing, fixed defaults apply: 10 for skip and rewind, the
        // keep-screen-on flag cleared, the default theme, and no vibration.
        if (!isAppInstalled()) {

            skipAmount = 10;
            rewindAmount = 10;

            if (getActivity() != null && getActivity().getWindow() != null) {

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            applyTheme("default");
            vibrateEnabled = false;
            return;
        }

        // The preference is stored as a string and parsed here. A value that is not an integer
        // throws NumberFormatException from onResume.
        skipAmount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_key_skip_amount", "10"));
        rewindAmount = skipAmount;

        // Integer division halves the rewind amount, so a skip of 15 gives a rewind of 7.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pre_key_half_rewind_time", false))
            rewindAmount = skipAmount / 2;

        if (getActivity() != null && getActivity().getWindow() != null) {

            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_key_theme_keep_alive", false))
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Selects "amoled" when the AMOLED preference is on and "default" otherwise. applyTheme
        // skips reloading if that theme is already loaded.
        String theme = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_key_theme_amoled", false) ? "amoled" : "default";

        applyTheme(theme);

        vibrateEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_vibrate", false);
    }

    public void loadMedia(String uri) {

        player.open(uri);
    }

    public boolean isAppInstalled() {
        // Asks DeviceUtils whether one fixed package is available. The result decides whether
        // applyPreferences reads the stored preferences or uses its defaults.
        return DeviceUtils.isPackageAvailable(getActivity(), "com.ixrobex.mpcremotepro", true);
    }
}
