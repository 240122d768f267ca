package com.ixrobex.mpcremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Runs the app under Robolectric, its host, the way a user starts it; not a test. It enters the
 * settings (ip, password), starts the launcher screen and each screen that the app starts, keeps
 * the main looper running for the given seconds, then prints the text that the screen shows and
 * writes a PNG of it:
 *
 * mvn test -Dtest=StartApp -Dip=127.0.0.7 -Dpassword=secret -Dseconds=10 -Dpng=target/screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host.settings(System.getProperty("ip", "127.0.0.7"), System.getProperty("password"));
        Activity screen = Host.launch();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        Bitmap bitmap = null;
        View root = null;
        while (System.currentTimeMillis() < end) {
            Activity next = Host.next(screen, 100);
            if (next != null) screen = next;
            // a frame, as a display draws it
            root = screen.getWindow().getDecorView();
            bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
    }
}
