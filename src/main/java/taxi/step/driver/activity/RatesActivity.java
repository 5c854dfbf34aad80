/*
 * Lets the driver rate dispatchers. Ratings are loaded on a worker thread only after the event
 * manager reports a logged-in state, and the listener is attached only between onResume and
 * onPause. On success the ratings kept by the application object fill a RatesAdapter and the hint,
 * list and buttons are shown; an empty result shows only the warning. Send checks that every rate
 * is between 1 and 5, starts the upload on another worker thread and closes the screen; Cancel
 * just closes it.
 */
package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.RatesAdapter;
import taxi.step.driver.api.GetDispatcherRatesRequest;
import taxi.step.driver.api.PutDispatcherRatesRequest;
import taxi.step.driver.data.DispatcherRating;
import taxi.step.driver.event.LoggedInListener;

public class RatesActivity extends BaseActivity implements LoggedInListener {

    private TextView tvHint;
    private TextView tvWarning;
    private ListView lvRates;
    private Button sendRatesButton;
    private Button cancelButton;
    /**
     * Created only in the load callback, and only when the ratings list is non-empty.
     */
    private RatesAdapter ratesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rates);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        tvHint = (TextView) findViewById(R.id.ratesHint);
        tvWarning = (TextView) findViewById(R.id.ratesWarning);

        lvRates = (ListView) findViewById(R.id.lvRates);

        sendRatesButton = (Button) findViewById(R.id.Send);
        sendRatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes only if validation passed and the upload was started;
                // otherwise it stays open.
                if (putRates())
                    finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_ratings);
        item.setVisible(false);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addLoggedInListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeLoggedInListener(this);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private boolean putRates() {

        ArrayList<DispatcherRating> ratings = ratesAdapter.getRates();
        // With no ratings list, nothing is sent and the screen stays open.
        if (ratings == null) return false;

        for (int i = 0; i < ratings.size(); i++) {
            // The first value outside 1 to 5, such as 0 or 6, shows a toast and cancels the whole
            // send.
            if (ratings.get(i).rate < 1 || ratings.get(i).rate > 5) {
                Toast.makeText(this, "Значение рейтинга не может быть меньше 1 или больше 5", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // The upload is not awaited: putRates returns true as soon as the thread starts, so
        // finish() runs before the request completes. The thread reads the adapter's ratings again
        // rather than reusing the validated list.
        new Thread(new Runnable(){
            @Override
            public void run() {

                PutDispatcherRatesRequest putDispatcherRatesRequest = new PutDispatcherRatesRequest(RatesActivity.this, ratesAdapter.getRates());
                putDispatcherRatesRequest.execute();

            }
        }).start();

        return true;
    }

    private void getRates() {

        new Thread(new Runnable(){
            @Override
            public void run() {

                // onSuccess calls super first, then reads the list from the application object
                // rather than from dto.
                new GetDispatcherRatesRequest(RatesActivity.this){
                    @Override
                    protected void onSuccess(Object dto) {
                        super.onSuccess(dto);
                        // The request is executed on this worker thread, so view changes are
                        // posted to the UI thread.
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                ArrayList<DispatcherRating> dispatcherRatings = STDriverApp.getApplication(RatesActivity.this).getDispatcherRatings();

                                // A null or empty result leaves the list and buttons in their
                                // layout state and shows only the warning.
                                if (dispatcherRatings != null && dispatcherRatings.size() > 0) {
                                    tvHint.setVisibility(View.VISIBLE);
                                    lvRates.setVisibility(View.VISIBLE);
                                    lvRates.setAdapter(ratesAdapter = new RatesAdapter(RatesActivity.this, dispatcherRatings));
                                    sendRatesButton.setVisibility(View.VISIBLE);
                                    cancelButton.setVisibility(View.VISIBLE);
                                }
                                else {
                                    tvWarning.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }
                }.execute();

            }
        }).start();

    }

    @Override
    public void onLogin(boolean loggedIn) {
        // Every logged-in callback starts a new load and replaces the adapter; logged-out
        // callbacks do nothing.
        if (loggedIn)
            getRates();
    }


}
