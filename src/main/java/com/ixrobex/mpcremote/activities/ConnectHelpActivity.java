/*
 * Shows a help page bundled in the app's assets in a WebView and lets that page close the activity
 * through a JavaScript bridge.
 */
package com.ixrobex.mpcremote.activities;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrobex.mpcremote.R;

public class ConnectHelpActivity extends AppCompatActivity {

    /**
     * JavaScript bridge for the help page
     */
    class JsBridge {
        public JsBridge(Context c) {
        }

        /**
         * Used to close the help activity
         */
        @JavascriptInterface
        public void finishActivity() {
            // The bridge is a non-static inner class, so it can finish the activity that created
            // it.
            ConnectHelpActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_help);

        WebView content = findViewById(R.id.ww_connect_help);
        content.loadUrl("file:///android_asset/html_connect_help/index.html");
        content.getSettings().setJavaScriptEnabled(true);
        // Script on the page reaches finishActivity under the name Android given here.
        content.addJavascriptInterface(new JsBridge(this), "Android");
    }
}
