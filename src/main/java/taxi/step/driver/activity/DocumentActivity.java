/*
 * Loads a driver or car document page into a WebView by POSTing the stored credentials to the
 * backend. The intent supplies id, id_car and name, and name becomes the title. id_car selects the
 * endpoint: 0, including a missing extra, requests a driver document, while any other value
 * requests a car document and also sends id_car. JavaScript is enabled for the returned page.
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

public class DocumentActivity extends BaseActivity {
    private static final String LOG_TAG = "DocumentActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int     docId = getIntent().getIntExtra("id", 0);
        int     carId = getIntent().getIntExtra("id_car", 0);
        String name = getIntent().getStringExtra("name");
        setTitle(name);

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
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wvDocument.setWebViewClient(new WebViewClient());
        wvDocument.setWebChromeClient(new WebChromeClient());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(carId == 0){
            // Вывод водительского документа
            String url = "https://backend.example/api/?page=driver_document&action=getDocument";
            // This is a form-encoded POST body with Uri-encoded values. The stored login is sent
            // with a leading 7, and missing preferences are sent as empty strings.
            String data = "id_document="+docId + "&login=7"+Uri.encode(prefs.getString("login", ""))+"&password="+Uri.encode(prefs.getString("password", ""));
            Log.i(LOG_TAG,"url: "+url);
            // getBytes uses the platform default charset; the body is plain ASCII here because the
            // string values are Uri-encoded and the ids are ints.
            wvDocument.postUrl(url, data.getBytes());
        } else {
            // Вывод автомобильного документа
            String url = "https://backend.example/api/?page=car_document&action=getDocument";
            // Same body as the driver branch, with id_car inserted between id_document and login.
            String data = "id_document="+docId + "&id_car="+carId+"&login=7"+Uri.encode(prefs.getString("login", ""))+"&password="+Uri.encode(prefs.getString("password", ""));
            Log.i(LOG_TAG,"url: "+url);
            wvDocument.postUrl(url, data.getBytes());
        }
    }
}
