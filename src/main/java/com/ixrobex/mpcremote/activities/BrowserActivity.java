package com.ixrobex.mpcremote.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.remote.control.BaseRemote;
import app.remote.control.ControlCallback;
import app.remote.control.HtmlRemote;
import app.remote.control.JsonRemote;
import app.player.MediaInfo;
import app.player.ThemeLoader;
import app.util.DeviceUtils;

import com.ixrobex.mpcremote.R;
import com.ixrobex.mpcremote.views.SpriteSheet;
import com.ixrobex.mpcremote.views.SpriteView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Lets the user walk the remote server's folders. A picked file is returned to the caller as the
 * "path" extra with RESULT_OK.
 */
public class BrowserActivity extends AppCompatActivity {

    /**
     * Stack of folder paths entered, deepest last. An empty list means the root folder. It is
     * carried across sessions through history.stack.
     */
    private ArrayList<String> history = new ArrayList<>();
    private BaseRemote remote;
    private ThemeLoader theme;
    private FileAdapter adapter;

    /**
     * Starts true because onCreate issues a browse request right away. While true, taps on list
     * rows are ignored.
     */
    private boolean loading = true;

    private Drawable upIcon, folderIcon, movieIcon, musicIcon, unknownIcon;

    /**
     * Load the previous browsing history stored in a file
     * 
     * @return whether there was a file to load or not
     */
    private boolean loadHistory() {
        // Any failure, such as no file yet or unreadable content, returns false and leaves the
        // in-memory history as it was. The caller then browses the root.
        try {
            File history = new File(getFilesDir(), "history.stack");
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(history));
            // Unchecked cast. The file holds whatever saveHistory last wrote, which is this same
            // list type.
            this.history = (ArrayList<String>) in.readObject();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the current browsing history and jumps back
     * 
     * @return false if there was no history to go back in, true otherwise
     */
    private boolean goBack() {
        // If there is no history
        if (history.size() == 0) {
            return false;
        }
        // Leaving the last subfolder goes back to the root
        if (history.size() == 1) {
            history.clear();
            remote.browse(null);
        } else {
            // Example: with [A, B], B is dropped and A is requested. With only [A], the branch
            // above empties the list and requests the root (null).
            history.remove(history.size() - 1);
            remote.browse(history.get(history.size() - 1));
        }
        // The spinner shows until showFolder shows a listing.
        setLoading(true);
        return true;
    }

    /**
     * Store the temporary browsing history in a file to load it in the next
     * session
     */
    private void saveHistory() {
        // Write failures are dropped. The next session then starts from the previous file or from
        // the root.
        try {
            File history = new File(getFilesDir(), "history.stack");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(history));
            out.writeObject(this.history);
            out.close();
        } catch (IOException e) {
            // Not like I care
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // Must run after setContentView because it recolors R.id.root.
        applyTheme("default");

        // Preload the file icons
        folderIcon = ContextCompat.getDrawable(this, R.mipmap.ic_file_folder);
        upIcon = ContextCompat.getDrawable(this, R.mipmap.ic_file_up);
        movieIcon = ContextCompat.getDrawable(this, R.mipmap.ic_file_movie);
        musicIcon = ContextCompat.getDrawable(this, R.mipmap.ic_file_music);
        unknownIcon = ContextCompat.getDrawable(this, R.mipmap.ic_file_unknown);

        // The adapter stays empty until the first browse result arrives.
        adapter = new FileAdapter();
        ((ListView) findViewById(R.id.list_files)).setAdapter(adapter);

        SpriteView spinner = findViewById(R.id.sv_browser);
        spinner.setSprites(SpriteSheet.loadSpriteSheet(this, "spr_loading_white.png"));
        spinner.loopAnimation(32);

        findViewById(R.id.btn_nav_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Jump back to the root folder
        findViewById(R.id.btn_toolbar_browser_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    history.clear();
                    remote.browse(null);
                } catch (Exception e) {
                    // Ignored
                }
            }
        });
        // A missing or unrecognised type leaves remote null. The activity then stays on an empty
        // list with the spinner running.
        String host = getIntent().getStringExtra("host");
        String pw = getIntent().getStringExtra("password");
        String type = getIntent().getStringExtra("type");

        // Init remote
        if (type != null) {
            switch (type) {
                case "MPC":
                    remote = new HtmlRemote();
                    break;
                case "VLC":
                    remote = new JsonRemote();
                    break;
                default:
                    Log.e("ERROR", "Remote is not null but not identified");
                    break;
            }
        }
        if (remote == null) {
            Log.e("ERROR", "Remote is null -- cannot continue like this");
            // Setup stops here because every later step calls into remote.
            return;
        }
        remote.setBaseUrl(host);
        remote.setPassword(pw);

        // The callback is set before the first browse so that the result reaches showFolder.
        remote.setCallback(new ControlCallback() {
            @Override
            public void onBrowseResult(ArrayList<MediaInfo> files, String path) {
                showFolder(files, path);
            }

            @Override
            public void onStatusChanged() {
            }

            @Override
            public void onPreview(InputStream preview) {
                // Not needed in browser
            }
        });
        // Resumes in the deepest saved folder. An empty saved list makes get(-1) throw, which
        // lands in the root fallback.
        if (loadHistory()) {
            try {
                remote.browse(history.get(history.size() - 1));
            } catch (Exception e) {
                // Probably because history was empty / invalid. Just go to the
                // root folder.
                remote.browse(null);
            }
        } else {
            remote.browse(null);
        }
    }

    /**
     * Set the loading icon in the breadcrumb bar to be shown or hidden
     * 
     * @param isLoading
     *            true for visible icon, false for hidden icon
     */
    private void setLoading(final boolean isLoading) {
        // Only touch the views when the visibility actually changes
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding fades the bar out before setting it GONE. Showing is immediate.
                if (loading && !isLoading) {
                    Animation hide = AnimationUtils.loadAnimation(BrowserActivity.this,
                            R.anim.fade_out_quick);
                    findViewById(R.id.cont_browser_loading).startAnimation(hide);
                    findViewById(R.id.cont_browser_loading).setVisibility(View.GONE);
                    loading = false;
                } else if (!loading && isLoading) {
                    findViewById(R.id.cont_browser_loading).setVisibility(View.VISIBLE);
                    loading = true;
                }
            }
        });
    }

    /**
     * Update adapter and show a folder which the filemanager browsing code from
     * the remote has responded with
     * 
     * @param files
     *            The files in the folder
     * @param path
     *            The current path
     */
    private void showFolder(final ArrayList<MediaInfo> files, final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Paths arrive URL-encoded, for example "My%20Music" is shown as "My Music".
                    // If decoding throws, the label is hidden instead.
                    String parsed = URLDecoder.decode(path, "UTF-8");
                    ((TextView) findViewById(R.id.tv_browser_current_folder)).setText(parsed);
                } catch (Exception e) {
                    // Hide the path label if the path can't be decoded
                    findViewById(R.id.tv_browser_current_folder).setVisibility(View.GONE);
                }
                // An empty listing of a subfolder is answered with a root request. The spinner
                // stays visible until that result arrives. An empty root is shown as it is.
                if (files.size() == 0 && !history.isEmpty()) {
                    // Empty result: go back to the root folder
                    history.clear();
                    remote.browse(null);
                } else {
                    adapter.setItems(files);
                    setLoading(false);
                    ((ListView) findViewById(R.id.list_files)).startLayoutAnimation();
                }
            }
        });

    }

    private class FileAdapter extends BaseAdapter {

        private ArrayList<MediaInfo> items = new ArrayList<>();

        private void setItems(ArrayList<MediaInfo> items) {
            // Keeps the given list itself, so later changes to that list show up on the next
            // redraw.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable from one listing to the next.
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {

            ViewHolder h;
            // Child views are looked up once per inflated row, then reached through the tag when
            // the row is recycled.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_file, parent, false);
                h = new ViewHolder();
                h.nameView = v.findViewById(R.id.tv_file_name);
                h.iconView = v.findViewById(R.id.iv_file_icon);
                h.container = v.findViewById(R.id.cont_file);
                v.setTag(h);
            } else {
                h = (ViewHolder) v.getTag();
            }
            final MediaInfo item = items.get(position);
            h.nameView.setText(item.getFileName());
            // The color is reset on every bind because a recycled row may still carry the ".."
            // color.
            h.nameView.setTextColor(ContextCompat.getColor(BrowserActivity.this, R.color.browser_file_default));
            // The parent link is tested before the folder test so it gets the up icon and label
            // even though it is also a folder entry.
            if (item.getFileName().equals("..")) {
                h.nameView.setText(".. (up one folder)");
                h.nameView.setTextColor(ContextCompat.getColor(BrowserActivity.this,
                        R.color.browser_file_unimportant));
                h.iconView.setImageDrawable(upIcon);
            } else if (item.isFolder()) {
                // Folder
                h.iconView.setImageDrawable(folderIcon);
            } else if (item.getExtension().equals("mp4") || item.getExtension().equals("mkv")
                    || item.getExtension().equals("avi") || item.getExtension().equals("mov")
                    || item.getExtension().equals("3gp") || item.getExtension().equals("flv")
                    || item.getExtension().equals("wmv") || item.getExtension().equals("divx")
                    || item.getExtension().equals("bik") || item.getExtension().equals("swf")) {
                h.iconView.setImageDrawable(movieIcon);
            } else if (item.getFileName().endsWith(".mp3")) {
                h.iconView.setImageDrawable(musicIcon);
            } else {
                h.iconView.setImageDrawable(unknownIcon);
            }
            // The listener is rebound on every bind so that a recycled row acts on its current
            // item.
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while loading. This keeps a second tap from pushing another
                    // history entry before the first result arrives.
                    if (!loading) {
                        // Folder
                        if (item.isFolder()) {
                            // Up one folder
                            if (item.getFileName().equals("..")) {
                                goBack();
                            } else {
                                // Explore subfolder
                                setLoading(true);
                                // The path is pushed before browsing so that goBack and the next
                                // session can request this folder again.
                                history.add(item.getPath());
                                remote.browse(item.getPath());
                            }
                        } else {
                            // Play it!
                            BrowserActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra(
                                    "path", item.getPath()));
                            finish();
                        }
                    }
                }
            });

            return v;
        }

        private class ViewHolder {
            TextView nameView;
            ImageView iconView;
            View container;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stack even if the process is killed afterwards.
        saveHistory();
    }

    /**
     * Applies a theme to the activity
     * 
     * @param fallback
     *            Not used; the theme is chosen from the preferences
     */
    public void applyTheme(String fallback) {
        // "amoled" is used only when the named package is installed with this app's signature and
        // the preference is on.
        String theme = "default";
        if (DeviceUtils.isPackageAvailable(this, "com.ixrobex.mpcremotepro", true)
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_theme_amoled", false)) {
            theme = "amoled";
        }
        if (this.theme != null && this.theme.getThemeName().equals(theme)) {
            // Only change theme if something changed
            return;
        }
        // Loading the theme happens only when the chosen theme name differs from the one already
        // loaded.
        this.theme = new ThemeLoader();
        this.theme.loadTheme(this, theme);

        findViewById(R.id.root).setBackgroundColor(this.theme.getColor("background"));
        findViewById(R.id.root).setBackground(new ColorDrawable(this.theme.getColor("background")));
    }
}
