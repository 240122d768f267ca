/*
 * Loads one of two bundled themes from the app's assets into memory: a map of color values read
 * from a "colors" text file and a map of PNG bitmaps keyed by file name. loadTheme must run before
 * getBitmap or getColor return anything. Each call adds to the same maps without clearing them, so
 * later loads overwrite entries with equal keys.
 */
package app.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ThemeLoader {
    private String themeName;
    private HashMap<String, Bitmap> bitmaps = new HashMap<>();
    private HashMap<String, Integer> colors = new HashMap<>();

    /**
     * Returns null when the asset cannot be opened or read, and BitmapFactory also yields null for
     * data it cannot decode.
     */
    private Bitmap loadBitmap(Context context, String path) {
        Bitmap bitmap = null;

        try {
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Every ".png" file in the folder is stored under its name without the extension, so
     * "play_button.png" becomes the key "play_button". Other files are skipped, and an IOException
     * ends the listing quietly.
     */
    private void loadBitmaps(Context context, String assetsPath) {
        try {
            AssetManager assetManager = context.getAssets();
            String[] files = assetManager.list(assetsPath);
            for (String file : files) {
                Log.d("THEMES file: ", file);
                if (file.endsWith(".png")) {
                    String bitmapName = file.substring(0, file.lastIndexOf("."));
                    Log.d("KEY: ", bitmapName);
                    bitmaps.put(bitmapName, loadBitmap(context, assetsPath + File.separator + file));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line must be "name:color" with a color string that Color.parseColor accepts, such as
     * "accent:#FF4081". Lines starting with "#" and empty lines are skipped, and only IOException
     * is caught here.
     */
    private void loadColors(Context context, String assetsPath) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(assetsPath + File.separator + "colors")));

            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    String colorName = line.split(":")[0];
                    int hexValue = Color.parseColor(line.split(":")[1]);
                    colors.put(colorName, hexValue);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An unknown name returns null after logging every available key.
     */
    public Bitmap getBitmap(String bitmapName) {
        if (bitmaps.containsKey(bitmapName)) {
            return bitmaps.get(bitmapName);
        }

        Log.d("THEME", bitmapName + " is INVALID. Why not try one of these instead?");

        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
            Log.d("THEME", entry.getKey());
        }

        return null;
    }

    /**
     * Unboxing a missing key's null throws NullPointerException, so the key must exist in the
     * loaded colors file.
     */
    public int getColor(String key) {
        return colors.get(key);
    }

    public String getThemeName() {
        return themeName;
    }

    public void loadTheme(Context context, String themeName) {
        this.themeName = themeName;

        // Only the exact name "amoled" selects the amoled assets, and every other name falls back
        // to the default folder.
        String assetsPath = themeName.equals("amoled") ? "theme_amoled" : "theme_default";

        loadColors(context, assetsPath);
        loadBitmaps(context, assetsPath);
    }
}
