/*
 * Loads the URL passed in the "subactivityurl" extra into a WebView with JavaScript enabled, with
 * a progress dialog over it. Its client loads every requested link inside the same view and
 * dismisses the dialog when a page finishes loading.
 */
package com.pelmevio.live.tv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SubWebViewActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subactivity);
        ProgressDialog customDialog = new ProgressDialog(this);
        customDialog.setMessage("Please Wait, Loading...");
        customDialog.show();
        WebView clientWbView = findViewById(R.id.sub_activity);
        clientWbView.setWebViewClient(new WebViewClient() {
            // Returning true after loading the URL itself keeps each followed link inside this
            // WebView.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Runs on every finished page, but only the first call closes the dialog, since
                // later calls find it no longer showing.
                if (null != customDialog && customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        });
        clientWbView.getSettings().setJavaScriptEnabled(true);
        // Requires the extras and the "subactivityurl" key that DisplayActivity always sets when
        // starting this screen.
        clientWbView.loadUrl(getIntent().getExtras().getString("subactivityurl"));
    }
}
