/*
 * Opens a report page in a WebView by posting the stored login and password as a form body to the
 * URL passed in the intent, titled with the intent's name extra.
 */
package taxi.step.driver.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import taxi.step.driver.R;

public class ReportActivity extends BaseActivity {

	private static final String LOG_TAG = "ReportActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");

		setTitle(getIntent().getStringExtra("name"));

		setContentView(R.layout.activity_document);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);

		WebView wvDocument = (WebView) findViewById(R.id.wvDocument);
		wvDocument.setBackgroundColor(Color.BLACK);
		wvDocument.getSettings().setSupportZoom(true);
		wvDocument.getSettings().setBuiltInZoomControls(true);
		wvDocument.setPadding(0, 0, 0, 0);
		wvDocument.setScrollbarFadingEnabled(true);
		wvDocument.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wvDocument.getSettings().setJavaScriptEnabled(true);
		wvDocument.setWebViewClient(new WebViewClient());
		wvDocument.setWebChromeClient(new WebChromeClient());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The body is a URL-encoded form string; the encoded login is prefixed with "7", and
		// missing preferences become empty values.
		String data = "login=7" + Uri.encode(prefs.getString("login", "")) + "&password=" + Uri.encode(prefs.getString("password", ""));
		Log.i(LOG_TAG, "url: " + url);
		// Logs the login but masks the password.
		Log.i(LOG_TAG, "data: login=7" + prefs.getString("login", "") + "&password=***");
		// postUrl sends a POST; getBytes uses the default charset, and the values are already
		// percent-encoded.
		wvDocument.postUrl(url, data.getBytes());
	}

}
