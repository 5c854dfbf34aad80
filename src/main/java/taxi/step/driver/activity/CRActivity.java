/*
 * Displays a locally stored HTML document in a zoomable WebView. The page is read from
 * cr/index.html under the app's private files directory. When it exists, it is loaded and the
 * CR_UPDATED preference is reset to false. When it is absent, the WebView stays empty.
 */
package taxi.step.driver.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import taxi.step.driver.R;
import taxi.step.driver.tools.Constants;

public class CRActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cr);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        WebView wvDocument = (WebView) findViewById(R.id.wvDocument);
        wvDocument.getSettings().setSupportZoom(true);
        wvDocument.getSettings().setBuiltInZoomControls(true);
        wvDocument.setPadding(0, 0, 0, 0);
        wvDocument.setScrollbarFadingEnabled(true);
        wvDocument.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // getFilesDir has no trailing separator, hence the explicit slash before cr.
        File doc = new File(getFilesDir()+"/cr/index.html");
        if(doc.exists()) {
            wvDocument.loadUrl("file://" + doc.getAbsolutePath());
            // После посещения помечаем как не обновленную
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // commit writes synchronously, so the flag is already false when this method returns.
            prefsEditor.putBoolean(Constants.CR_UPDATED, false).commit();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_cr).setVisible(false);
        return true;
    }

}
