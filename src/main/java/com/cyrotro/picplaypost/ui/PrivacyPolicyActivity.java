/*
 * Shows a fixed privacy policy web page in a WebView with JavaScript enabled, with the action
 * bar's up arrow shown.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyrotro.picplaypost.china.R;

public class PrivacyPolicyActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.idPrivacyPolicyActivity);

		// JavaScript is switched on before loadUrl so the page's scripts can run on the first
		// load.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.app-vendor.example/pp/android/PP_en.html");
	}
}
