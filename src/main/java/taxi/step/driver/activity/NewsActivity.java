/*
 * Shows the news list through a NewsAdapter and refreshes it whenever the event manager reports
 * news. The activity registers itself as a news listener in onResume and removes itself in
 * onPause, so refreshes only reach it while it is in the foreground. The set of expanded items and
 * the scroll position are saved in onSaveInstanceState and applied again in
 * onRestoreInstanceState, so both survive the activity being recreated.
 */
package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.NewsAdapter;

public class NewsActivity extends BaseActivity {
    /**
     * Bundle key for the adapter's set of expanded items.
     */
    private static final String EXPANDED = "expanded";

    private ListView lvNews;
    private NewsAdapter newsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        lvNews = (ListView) findViewById(R.id.lvNews);
        lvNews.setAdapter(newsAdapter = new NewsAdapter(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the menu entry that would open this same screen.
        MenuItem item = menu.findItem(R.id.menu_news);
        item.setVisible(false);

        return true;
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP finishes any activities above an existing MainActivity instead of stacking a
        // new one, and super.onBackPressed is deliberately not called.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addNewsListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeNewsListener(this);
    }

    @Override
    public void onNews(int newNewsCount) {
        // The callback may arrive off the UI thread, so the adapter refresh is posted to it; the
        // news count itself is not used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newsAdapter.refresh();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXPANDED, newsAdapter.getExpanded());

        // Save position of first visible item
        int index = lvNews.getFirstVisiblePosition();

        // Save scroll position of item
        View v = lvNews.getChildAt(0);
        // Pixel offset of the first visible row from the list's top padding, e.g. a row top of 20
        // with padding 8 gives 12; with no rows it is 0.
        int top = (v == null) ? 0 : v.getTop() - lvNews.getPaddingTop();

        // Store the values
        outState.putInt("message_index", index);
        outState.putInt("message_top", top);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has built newsAdapter, so the restored set has an adapter to go
        // into.
        newsAdapter.setExpanded((HashSet)savedInstanceState.getSerializable(EXPANDED));
        // Scrolls back to the saved row and pixel offset; both default to 0 when absent.
        lvNews.setSelectionFromTop(savedInstanceState.getInt("message_index", 0), savedInstanceState.getInt("message_top", 0));
    }
}
