/*
 * Shows the terms of service page in a WebView with JavaScript enabled, and puts an up arrow in
 * the action bar; all of this happens once in onCreate.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyrotro.picplaypost.china.R;

public class TermsOfServiceActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView)findViewById(R.id.idTermsOfService);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.app-vendor.example/tos/android/TOS_en.html");
    }
}
