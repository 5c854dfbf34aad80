/*
 * Shows a list of actions through ActionsAdapter and keeps it current while the screen is in the
 * foreground. onResume registers the activity with the app's EventManager and onPause unregisters
 * it, so onActions refreshes the adapter only between those two calls, posting the work to the UI
 * thread. The adapter's expanded set and the list's scroll position survive recreation through the
 * saved-state bundle, and Back brings up MainActivity instead of finishing normally.
 */
package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.ActionsAdapter;

public class ActionsActivity extends BaseActivity {
    private static final String EXPANDED     = "expanded";

    private ListView lvActions;

    private ActionsAdapter actionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actions);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        lvActions = (ListView) findViewById(R.id.lvActions);
        lvActions.setAdapter(actionsAdapter = new ActionsAdapter(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu entry that would open this same screen.
        menu.findItem(R.id.menu_actions).setVisible(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Очищаем стек MainActivity.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addActionsListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeActionsListener(this);
    }

    @Override
    public void onActions(final int newActionCount) {
        // The listener may be called off the UI thread, so the adapter refresh is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionsAdapter.refresh();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXPANDED, actionsAdapter.getExpanded());

        int index = lvActions.getFirstVisiblePosition();
        View v = lvActions.getChildAt(0);
        // Offset of the first visible row from the list's padded top, or 0 when the list has no
        // children. Example: padding 10 px and a child top of 40 px give 30, and
        // setSelectionFromTop(index, 30) on restore puts that row back at the same pixel position.
        int top = (v == null) ? 0 : (v.getTop() - lvActions.getPaddingTop());
        outState.putInt("message_index", index);
        outState.putInt("message_top", top);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The value saved under EXPANDED is cast to HashSet, so getExpanded must return a HashSet
        // for this restore to succeed.
        actionsAdapter.setExpanded((HashSet) savedInstanceState.getSerializable(EXPANDED));

        lvActions.setSelectionFromTop(savedInstanceState.getInt("message_index", 0),
                                      savedInstanceState.getInt("message_top", 0));
    }
}
