/*
 * Fills the whole screen with a WebView and loads the guide page from the app's assets through the
 * android_asset file URL.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the user guide, assets/userguide/userguide.html.
 */
public class UserGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        view.loadUrl("file:///android_asset/userguide/userguide.html");
    }
}
