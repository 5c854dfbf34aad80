/*
 * Opens a WebView and sends the stored login and password as a form POST to one of three server
 * pages, chosen by the WEB_ACTION intent extra. If the action matches none of these pages, nothing
 * is loaded.
 */
package taxi.step.driver.activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import taxi.step.driver.R;
import taxi.step.driver.tools.Constants;

public class WebActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);

		WebView webView= (WebView) this.findViewById(R.id.webView);
		webView.getSettings().setSupportZoom(true);

		// set automatic zooming ability
		webView.getSettings().setBuiltInZoomControls(true);

		// define webView padding size at runtime
		webView.setPadding(0, 0, 0, 0);

		// define scroll bar styles at runtime
		webView.setScrollbarFadingEnabled(true);
		// Overlay scrollbars are drawn over the content and take no layout space.
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// handle page navigation internally
		webView.setWebViewClient(new WebViewClient());

		String webAction = getIntent().getStringExtra(Constants.IntentExtra.WEB_ACTION);
		String urlToPost = null;
		// A switch on a null String throws NullPointerException, so callers must always pass
		// WEB_ACTION.
		switch (webAction) {
			case Constants.IntentExtra.WEB_ACTION_REPLENISH: {
				urlToPost = "https://cms.service.example/api/?page=payment&action=pay&entity=driver";
				break;
			}
			case Constants.IntentExtra.WEB_ACTION_WITHDRAW: {
				urlToPost = "https://cms.service.example/api/?page=payment&action=withdraw&entity=driver";
				break;
			}
			case Constants.IntentExtra.WEB_ACTION_CONTESTS: {
				urlToPost = "https://cms.service.example/api/?page=driver_contest&action=getContestPage&entity=driver";
				break;
			}
		}

		// An unknown action leaves the WebView empty.
		if (urlToPost == null) {
			return;
		}

		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both values are URL-encoded for the form body; missing preferences become empty strings.
		String login = Uri.encode(prefs.getString("login",""));
		String postData = "login=7" + login +
				"&password=" + Uri.encode(prefs.getString("password",""));

		Log.i("API", "url: " + urlToPost);
		// The logged body masks the password.
		Log.i("API", "data: login=7" + login + "&password=***");
		// The encoded body is ASCII, so the default charset used by getBytes does not change it.
		webView.postUrl(urlToPost, postData.getBytes());
	}

}
