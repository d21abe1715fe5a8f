/*
 * Shows a thanks page in an embedded WebView, with a progress bar that hides when loading
 * completes and link navigation kept inside the view. The Back key opens LanguageSettingActivity
 * and finishes this screen. onStart reports the screen to AnalyticsTracker.
 */
package com.zaldezo.selfiecamera.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.common.BaseActivity;

public class ThanksActivity extends BaseActivity {
	private ProgressBar progressBar;
	private static boolean shouldOpenInBrowser = false;

	private WebView webView;

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		// contentFailed comes from BaseActivity; when it is set, setup stops here and the views
		// below are never looked up or wired.
		if (contentFailed)
			return;

		progressBar = (ProgressBar) findViewById(R.id.More_pb);
		webView = (WebView) findViewById(R.id.More_webView);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Hide the progress bar once the page has fully loaded
				if (progress == 100) {
					// Only the exact value 100 hides the bar, and nothing here shows it again for
					// later page loads.
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		// Prevent user jump to web browser when click a link.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in the same view and returning true keeps each clicked link
				// inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});

		WebSettings webSettings = webView.getSettings();
		// Stops the WebView from storing passwords and form input typed into the page.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);

		webView.loadUrl("http://www.host.example/language/thanks_bc.html");

		// The flag is static, so it is shared by every instance; resetting it after use means one
		// setting opens the browser at most once.
		if (shouldOpenInBrowser) {
			openInBrowser("http://www.host.example/language/thanks_bc.html");
			shouldOpenInBrowser = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always goes to language settings instead of the default back behaviour; every other
		// key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openLanguageSettings();
			handled = true;
		}

		if (!handled) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void openLanguageSettings() {
		Intent intent = new Intent(this, LanguageSettingActivity.class);
		this.startActivity(intent);
		// finish removes this screen from the back stack, so leaving language settings does not
		// return here.
		finish();
	}

	public void openInBrowser(String url) {
		Uri pageuri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK starts the ACTION_VIEW handler in a separate task from this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(pageuri);
		this.startActivity(intent);

	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsTracker.sendScreen(this, "Thanks");
	}

}
