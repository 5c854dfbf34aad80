/*
 * Blocked-driver screen that explains why the account is blocked and counts down to the unblock
 * date. Both onCreate and onBlocked read the unblock date and the documents-timed-out flag from
 * STDriverApp. A documents problem shows the documents message and the profile button. Otherwise
 * the block message is shown with an optional date. While resumed, a Timer ticks once a second to
 * update the countdown, and the activity listens for block changes through EventManager. Both are
 * released in onPause. An unblock event clears the task and opens MainActivity, and Back stops
 * CoreService.
 */
package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import taxi.step.driver.CoreService;
import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.event.BlockedListener;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.Tools;

public class BlockedActivity extends AppCompatActivity implements BlockedListener {
    private TextView tvTimer;
    private TextView tvBlocked;
    private Button   bnRefresh;
    private Button   bnProfile;
    private Timer    timer;

    private View    refreshView;
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Запрещаем погашение экрана.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_blocked);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        bnProfile = (Button) findViewById(R.id.bnProfile);
        bnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(
                        new Intent(BlockedActivity.this, ProfileActivity.class).putExtra(
                                Constants.BLOCKED,
                                true));
            }
        });

        tvBlocked = (TextView) findViewById(R.id.tvBlocked);
        Date dateUnblock = STDriverApp.getApplication(this).getDateUnblock();
        boolean docProblems = STDriverApp.getApplication(this).haveDocumentsTimedOut();
        bnProfile.setVisibility(docProblems ? View.VISIBLE : View.GONE);
        // The documents message takes precedence over the date-based text. The formatted suffix is
        // empty when no unblock date is known, else " до " plus the date in Constants.sdfShort
        // format.
        if (docProblems) tvBlocked.setText(getResources().getString(R.string.documents_block_string));
        else
            tvBlocked.setText(String.format(getResources().getString(R.string.block_string), (dateUnblock == null ? "" : " до " + Constants.sdfShort.format(dateUnblock))));
        tvTimer = (TextView) findViewById(R.id.tvTimer);

        bnRefresh = (Button) findViewById(R.id.bnRefresh);
        bnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CoreService is started from a new thread so the click handler returns at once;
                // each click issues another startService call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startService(new Intent(BlockedActivity.this, CoreService.class));
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("API", this.getClass() + ".onResume()");

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addBlockedListener(this);

        // A new Timer is made on every resume because onPause cancels and drops the previous one,
        // and a cancelled java.util.Timer cannot be scheduled again.
        timer = new Timer();
        // The first tick runs at delay 0, then every 1000 ms. TimerTask runs on the Timer's own
        // thread, so the view update is posted to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Date dateUnblock = STDriverApp.getApplication(BlockedActivity.this).getDateUnblock();
                        if (dateUnblock != null) {
                            // Remaining time is clamped at 0 once the date passes. Example: an
                            // unblock 90 s from now gives msDiff 90000, while one 5 s in the past
                            // gives 0 instead of -5000.
                            long msDiff = Math.max(dateUnblock.getTime() - new Date().getTime(), 0);
                            tvTimer.setText(Tools.formatDuration(msDiff));
                        } else {
                            tvTimer.setText("");
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeBlockedListener(this);

        // Останавливаем таймер.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onBlocked(boolean blocked) {
        Log.i("API", "onBlocked: " + blocked);
        // A still-blocked event repeats onCreate's text and button logic on the UI thread to pick
        // up the current reason and date.
        if (blocked) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Date dateUnblock = STDriverApp.getApplication(BlockedActivity.this).getDateUnblock();
                    boolean docProblems = STDriverApp.getApplication(BlockedActivity.this).haveDocumentsTimedOut();
                    bnProfile.setVisibility(docProblems ? View.VISIBLE : View.GONE);
                    if (docProblems)
                        tvBlocked.setText(getResources().getString(R.string.documents_block_string));
                    else
                        tvBlocked.setText(String.format(getResources().getString(R.string.block_string), (dateUnblock == null ? "" : " до " + Constants.sdfShort.format(dateUnblock))));
                }
            });
        } else {
            // finishAffinity closes this activity and those below it in the task before
            // MainActivity is started fresh.
            finishAffinity();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // CoreService is stopped before the default Back handling finishes the screen.
        stopService(new Intent(this, CoreService.class));
        super.onBackPressed();
    }
}
