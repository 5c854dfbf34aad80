/*
 * Shared base for the driver app's screens: while an activity is resumed it binds to CoreService
 * and subscribes to EventManager, then turns their callbacks into action bar updates, dialogs or
 * navigation to other screens. onResume registers this activity with both sources and onPause
 * removes each registration again, so only the foreground activity receives callbacks. Dialog
 * flags are written to the saved state and read back on recreation so a pending dialog reappears.
 * The options menu handles navigation, the exit sequence that ends the shift, and the self-update
 * flow, where downloadUpdate fetches an APK and hasSameSignature decides whether the installer is
 * launched.
 */
package taxi.step.driver.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import taxi.step.driver.CoreService;
import taxi.step.driver.EventManager;
import taxi.step.driver.LoggingService;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.FinishShiftRequest;
import taxi.step.driver.api.StartShiftRequest;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.AccessDeniedListener;
import taxi.step.driver.event.ActionsListener;
import taxi.step.driver.event.BalanceListener;
import taxi.step.driver.event.BlockedListener;
import taxi.step.driver.event.CRUpdatedListener;
import taxi.step.driver.event.EventListener;
import taxi.step.driver.event.EventType;
import taxi.step.driver.event.LocationSettingsListener;
import taxi.step.driver.event.MessageListener;
import taxi.step.driver.event.NewOrderListener;
import taxi.step.driver.event.NewsListener;
import taxi.step.driver.event.PowerSettingsListener;
import taxi.step.driver.event.ProfileIncompleteListener;
import taxi.step.driver.event.RatingListener;
import taxi.step.driver.event.TimeSettingsListener;
import taxi.step.driver.tools.Constants;

public abstract class BaseActivity extends AppCompatActivity implements MessageListener, BalanceListener,
        LocationSettingsListener, AccessDeniedListener, ProfileIncompleteListener, NewOrderListener, BlockedListener,
        NewsListener, ActionsListener, CRUpdatedListener, TimeSettingsListener, PowerSettingsListener,
        EventListener, RatingListener {

    private static final String LOG_TAG = "STDriver-BaseActivity";

    private static final String LOCATION_SETTINGS_DIALOG = "locationSettingsDialog";
    private static final String TIME_SETTINGS_DIALOG = "timeSettingsDialog";
    private static final String NEGATIVE_BALANCE_DIALOG = "negativeBalanceDialog";
    private static final String UPDATE_DIALOG = "updateDialog";

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult to clear the
     * locationSettingsDialog guard.
     */
    private static int LOCATION_SETTINGS = 1;

    /**
     * Count badge inside the messages action view. It is null until onCreateOptionsMenu inflates
     * the menu, and it stays null when the blocked extra suppresses the menu; onMessage does
     * nothing while it is null.
     */
    private TextView tvNewMessages;

    /**
     * Set only when the service connection delivers the binder, and cleared by onPause or
     * onServiceDisconnected, so subclasses must check it for null before use.
     */
    protected CoreService coreService;
    /**
     * Result of bindService; unbindService is called only when this is true, because unbinding a
     * connection that was never registered throws IllegalArgumentException.
     */
    private boolean coreBound;
    private ServiceConnection coreConnection = new ServiceConnection() {
        // Casts the binder to CoreService.CoreBinder, so this works only with the in-process
        // service, then subscribes this activity to the four CoreService callbacks.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            coreService = ((CoreService.CoreBinder) service).getService();
            coreService.addAccessDeniedListener(BaseActivity.this);
            coreService.setLocationSettingsListener(BaseActivity.this);
            coreService.setTimeSettingsListener(BaseActivity.this);
            coreService.setPowerSettingsListener(BaseActivity.this);
        }

        // Called when the service's process goes away; the listeners are removed before the
        // reference is dropped.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            coreService.removeAccessDeniedListener(BaseActivity.this);
            coreService.removeLocationSettingsListener(BaseActivity.this);
            coreService.removeTimeSettingsListener(BaseActivity.this);
            coreService.removePowerSettingsListener(BaseActivity.this);
            coreService = null;
        }
    };

    /**
     * Unread news count from onNews, read by onPrepareOptionsMenu: 3 appends " (3)" to the news
     * title, and 0 adds nothing.
     */
    private int newNews;

    /**
     * Count from onActions, shown as a suffix on the actions menu title in the same way as
     * newNews.
     */
    private int newActions;

    /**
     * When true, the CR menu title gets a fixed " (1)" suffix.
     */
    private boolean crUpdated;

    /**
     * Guard that allows one location resolution screen at a time. It is set only after
     * startResolutionForResult succeeds, cleared in onActivityResult, and kept across recreation.
     */
    private boolean locationSettingsDialog;

    /**
     * The time settings dialog currently showing; while it is non-null, onTimeSettings builds no
     * second dialog.
     */
    private Dialog timeSettingsDialog;

    /**
     * Whether the time dialog should be visible. It outlives onPause and the saved state, so
     * onResume can reopen the dialog.
     */
    private boolean showTimeSettingsDialog;

    /**
     * True while the negative balance dialog is showing; saved so onRestoreInstanceState can show
     * the dialog again.
     */
    private boolean negativeBalanceDialog;

    /**
     * True while the update dialog is showing; restored the same way as negativeBalanceDialog.
     */
    private boolean updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("API", "BaseActivity.onCreate");
        // Every screen keeps the display on by default; onResume may clear this for a single
        // launch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getPackageInfo can throw NameNotFoundException; the catch leaves the default title in
        // place.
        try {
            setTitle(getString(R.string.app_name) + " v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Returning false suppresses the whole menu, so a blocked driver cannot navigate away from
        // the screen.
        if (this.getIntent().hasExtra(Constants.BLOCKED)) {
            return false;
        }

        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem miMessages = menu.findItem(R.id.menu_messages);
        // A custom action view takes the click away from the menu item, so each such view forwards
        // its click through performIdentifierAction to reach onOptionsItemSelected.
        MenuItemCompat.setActionView(miMessages, R.layout.action_bar_new_messages);
        View notifMenuMessages = miMessages.getActionView();
        notifMenuMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(R.id.menu_messages, 0);
            }
        });
        tvNewMessages = (TextView) notifMenuMessages.findViewById(R.id.tvNewMessages);

        MenuItem miNewMessage = menu.findItem(R.id.menu_new_message);
        MenuItemCompat.setActionView(miNewMessage, R.layout.action_bar_new_message);
        View notifMenuMessage = miNewMessage.getActionView();
        notifMenuMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(R.id.menu_new_message, 0);
            }
        });

        // The menu can be created after onResume has run, and the badge view only exists from this
        // point; onResume registers the same listener as well.
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addMessageListener(this);

        MenuItem miRefresh = menu.findItem(R.id.menu_refresh);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The refresh view is inflated without a parent and gets the same click forwarding as the
        // other action views.
        miRefresh.setActionView(mInflater.inflate(R.layout.iv_refresh, null));
        miRefresh.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(R.id.menu_refresh, 0);
            }
        });

        return true;
    }

    /**
     * Runs before the menu is displayed, so counts stored by onNews, onActions and onCRUpdated
     * appear the next time it is prepared. While the profile is incomplete the listed sections are
     * hidden; items not toggled here, such as profile and exit, stay visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_update).setVisible(STDriverApp.getApplication(this).updateAvailable());
        boolean showNormal = !STDriverApp.getApplication(this).isProfileIncomplete();
        menu.findItem(R.id.menu_current).setVisible(showNormal);
        menu.findItem(R.id.menu_preliminary).setVisible(showNormal);
        menu.findItem(R.id.menu_finished).setVisible(showNormal);
        menu.findItem(R.id.menu_finances).setVisible(showNormal);
        menu.findItem(R.id.menu_news).setVisible(showNormal);
        menu.findItem(R.id.menu_news).setTitle("Новости" + (newNews > 0 ? " (" + newNews + ")" : ""));
        menu.findItem(R.id.menu_ratings).setVisible(showNormal);
        menu.findItem(R.id.menu_actions).setVisible(showNormal);
        menu.findItem(R.id.menu_actions).setTitle("Пригласить друзей" + (newActions > 0 ? " (" + newActions + ")" : ""));
        menu.findItem(R.id.menu_cr).setVisible(showNormal);
        menu.findItem(R.id.menu_cr).setTitle("Условия и правила" + (crUpdated ? " (1)" : ""));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null for actions handled inline (refresh, update, exit) and for refused ones; only
        // a non-null intent is started after the switch.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                refresh();
                break;
            case R.id.menu_current:
                // CLEAR_TOP brings back an existing MainActivity and closes every screen above it
                // instead of stacking a new copy.
                intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case R.id.menu_preliminary:
                intent = new Intent(this, PreliminaryActivity.class);
                break;
            case R.id.menu_finished:
                intent = new Intent(this, FinishedActivity.class);
                break;
            case R.id.menu_finances:
                intent = new Intent(this, FinancesActivity.class);
                break;
            case R.id.menu_messages:
                // The messages screen is refused without notice when the profile is loaded but
                // incomplete.
                if (STDriverApp.getApplication(this).isProfileLoaded() && STDriverApp.getApplication(this).isProfileIncomplete()) {
                    break;
                }
                intent = new Intent(this, MessagesActivity.class);
                break;
            case R.id.menu_profile:
                // The profile screen needs a loaded profile; otherwise a toast is shown and
                // nothing is started.
                if (!STDriverApp.getApplication(this).isProfileLoaded()) {
                    Toast.makeText(this, "Профиль еще не загружен", Toast.LENGTH_SHORT).show();
                    break;
                }
                intent = new Intent(this, ProfileActivity.class);
                break;
            case R.id.menu_news:
                intent = new Intent(this, NewsActivity.class);
                break;
            case R.id.menu_ratings:
                intent = new Intent(this, RatesActivity.class);
                break;
            case R.id.menu_actions:
                intent = new Intent(this, ActionsActivity.class);
                break;
            case R.id.menu_cr:
                intent = new Intent(this, CRActivity.class);
                break;
            case R.id.menu_contests:
                intent = new Intent(this, WebActivity.class).putExtra(Constants.IntentExtra.WEB_ACTION, Constants.IntentExtra.WEB_ACTION_CONTESTS);
                break;
            case R.id.menu_videoreport:
                intent = new Intent(this, VideoReportActivity.class);
                break;
            case R.id.menu_update:
                downloadUpdate();
                break;
            case R.id.menu_exit:
                // Exit sequence: it is refused while current orders exist; otherwise it ends the
                // shift, finishes every activity in the task, stops both services and resets the
                // session state.
                STDriverApp.getApplication(this).getEventManager().resetUpdateNotificationTimestamp();

                List<Order> currentOrders = STDriverApp.getApplication(this).getCurrentOrders().getOrders();
                // The shared order list is locked while its size is checked. The break exits the
                // switch with intent still null, so nothing else in the exit runs.
                synchronized (currentOrders) {
                    if (currentOrders.size() > 0) {
                        Toast.makeText(this, "Нельзя завершить работу, если есть текущие заказы", Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                // The app is marked as not running and off shift before the task's activities are
                // finished.
                STDriverApp.getApplication(this).setRunning(false);
                STDriverApp.getApplication(this).denyDemandShift();
                STDriverApp.getApplication(this).setOnShift(false, false);
                finishAffinity();
                // The finish-shift request runs on a worker thread. If a start-shift request is
                // still recorded, the finish request is handed to it instead of being executed
                // here, and its success result is ignored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StartShiftRequest ssr = STDriverApp.getApplication(BaseActivity.this).getLastStartShiftRequest();
                        Log.i("API", "ssr: " + ssr);
                        FinishShiftRequest fsr = new FinishShiftRequest(BaseActivity.this) {
                            @Override
                            protected void onSuccess(Object message) {

                            }
                        };
                        if (ssr == null) {
                            fsr.execute();
                        } else {
                            ssr.setFinishShiftRequest(fsr);
                        }
                    }
                }).start();
                // Both services are stopped and the login, profile, reports and order lists are
                // reset, so the next launch starts as a fresh session.
                stopService(new Intent(this, CoreService.class));
                stopService(new Intent(this, LoggingService.class));
                STDriverApp.getApplication(this).setLoggedIn(false);
                STDriverApp.getApplication(this).setProfile(null);
                STDriverApp.getApplication(this).setProfileLoaded(false);
                STDriverApp.getApplication(this).setReportsLoaded(false);
                STDriverApp.getApplication(this).getCurrentOrders().clear();
                STDriverApp.getApplication(this).getPreliminaryOrders().clear();
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, this.getClass() + ".onResume()");
        // A one-shot extra: it is removed after it is honoured, so a later resume keeps the screen
        // on again.
        if (getIntent().getBooleanExtra(Constants.IntentExtra.ALLOW_SCREEN_TURN_OFF, false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getIntent().removeExtra(Constants.IntentExtra.ALLOW_SCREEN_TURN_OFF);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Intent intent = new Intent(this, CoreService.class);
        // Flags 0 means no BIND_AUTO_CREATE, so this binding never starts CoreService itself; it
        // only attaches to a running instance.
        coreBound = bindService(intent, coreConnection, 0);
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addBalanceListener(this);
        eventManager.addRatingListener(this);
        eventManager.addMessageListener(this);
        eventManager.addProfileIncompleteListener(this);
        // The new-order listener is a single slot. The resumed activity takes it over, and onPause
        // releases it with the argument-less remove.
        eventManager.setNewOrderListener(this);
        eventManager.addBlockedListener(this);
        eventManager.addNewsListener(this);
        eventManager.addActionsListener(this);
        eventManager.addCRUpdatedListener(this);
        eventManager.addEventListener(this, EventType.NEGATIVE_BALANCE);
        eventManager.addEventListener(this, EventType.OUTDATED_VERSION);

        Log.i(LOG_TAG, "showTimeSettingsDialog = " + showTimeSettingsDialog);
        // Reopens the time dialog if it was visible when the activity paused or was recreated.
        if (showTimeSettingsDialog) {
            onTimeSettings();
        }

        // clear all notifications once the activity is in the foreground
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
    }

    /**
     * Mirrors onResume: it undoes each registration made there so that paused activities receive
     * no callbacks.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Listener removal happens only once the connection has delivered the service; the
        // binding is undone either way, so a late connection never reaches a paused activity.
        // coreService is cleared before unbindService, so callbacks that arrive afterwards see
        // null.
        if (coreService != null) {
            coreService.removeAccessDeniedListener(this);
            coreService.removeLocationSettingsListener(this);
            coreService.removeTimeSettingsListener(this);
            coreService.removePowerSettingsListener(this);
            coreService = null;
        }
        if (coreBound) {
            coreBound = false;
            unbindService(coreConnection);
        }
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeBalanceListener(this);
        eventManager.removeRatingListener(this);
        eventManager.removeMessageListener(this);
        eventManager.removeProfileIncompleteListener(this);
        eventManager.removeNewOrderListener();
        eventManager.removeBlockedListener(this);
        eventManager.removeNewsListener(this);
        eventManager.removeActionsListener(this);
        eventManager.removeCRUpdatedListener(this);
        eventManager.removeEventListener(this, EventType.NEGATIVE_BALANCE);
        eventManager.removeEventListener(this, EventType.OUTDATED_VERSION);
        // Dismissing the dialog fires its dismiss listener, which clears showTimeSettingsDialog.
        // The posted Runnable runs after that and sets the flag back, so the next onResume reopens
        // the dialog.
        if (timeSettingsDialog != null) {
            timeSettingsDialog.dismiss();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showTimeSettingsDialog = true;
                }
            });
        }
    }

    /**
     * No-op hook that the refresh menu item calls; subclasses override it to reload their data.
     */
    protected void refresh() {
    }

    /**
     * May be called off the UI thread, so the badge is updated on it. A count of 0 hides the
     * badge, and 5 shows "5".
     */
    @Override
    public void onMessage(final int newMessageCount) {
        if (tvNewMessages != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newMessageCount == 0) {
                        tvNewMessages.setVisibility(View.GONE);
                    } else {
                        tvNewMessages.setVisibility(View.VISIBLE);
                        tvNewMessages.setText(String.valueOf(newMessageCount));
                    }
                }
            });
        }
    }

    /**
     * Builds the subtitle from the new balance and the stored rating, using 0 when no rating is
     * known yet. onRatingUpdate builds the same string from the other side.
     */
    @Override
    public void onBalanceUpdate(final double balance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Double rating = STDriverApp.getApplication(BaseActivity.this).getRating();
                if (rating == null) {
                    rating = 0d;
                }
                getSupportActionBar().setSubtitle("Баланс: " + Constants.roubles.format(balance) + "  Рейтинг: " + Constants.oneDigitAfterPoint.format(rating));
            }
        });
    }

    /**
     * Same subtitle as onBalanceUpdate, using the new rating and the stored balance, with 0 when
     * the balance is unknown.
     */
    @Override
    public void onRatingUpdate(final double rating) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Double balance = STDriverApp.getApplication(BaseActivity.this).getBalance();
                if (balance == null) {
                    balance = 0d;
                }
                getSupportActionBar().setSubtitle("Баланс: " + Constants.roubles.format(balance) + "  Рейтинг: " + Constants.oneDigitAfterPoint.format(rating));
            }
        });
    }

    /**
     * Launches the Play services resolution screen only when none is already open. If sending the
     * intent throws, the guard stays false and the next call tries again.
     */
    @Override
    public void onLocationSettings(Status status) {
        if (!locationSettingsDialog) {
            try {
                status.startResolutionForResult(this, LOCATION_SETTINGS);
                locationSettingsDialog = true;
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    /**
     * Any result, accepted or cancelled, clears the guard so a later location problem can prompt
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOCATION_SETTINGS) {
            locationSettingsDialog = false;
        }
    }

    /**
     * The four dialog flags are stored under the key constants above and read back in
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOCATION_SETTINGS_DIALOG, locationSettingsDialog);
        outState.putBoolean(TIME_SETTINGS_DIALOG, showTimeSettingsDialog);
        outState.putBoolean(NEGATIVE_BALANCE_DIALOG, negativeBalanceDialog);
        outState.putBoolean(UPDATE_DIALOG, updateDialog);
    }

    /**
     * The negative balance and update dialogs are rebuilt right away, and their dismiss listeners
     * clear the flags again. The time dialog is only flagged here and is reopened by onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        locationSettingsDialog = savedInstanceState.getBoolean(LOCATION_SETTINGS_DIALOG);
        showTimeSettingsDialog = savedInstanceState.getBoolean(TIME_SETTINGS_DIALOG);
        if (savedInstanceState.getBoolean(NEGATIVE_BALANCE_DIALOG)) {
            showNegativeBalanceDialog();
        }
        if (savedInstanceState.getBoolean(UPDATE_DIALOG)) {
            showUpdateDialog();
        }
    }

    /**
     * Stops the core service, closes every activity in the task and returns to StartActivity.
     */
    @Override
    public void onAccessDenied() {
        Log.i("API", this.getClass().getName() + ".onAccessDenied()");
        stopService(new Intent(this, CoreService.class));
        finishAffinity();
        startActivity(new Intent(this, StartActivity.class));
    }

    /**
     * A false value is ignored. When blocked, the task is replaced by BlockedActivity, except on
     * ProfileActivity once the documents have timed out, where the driver stays on the profile
     * screen.
     */
    @Override
    public void onBlocked(boolean blocked) {
        if (blocked) {
            if (!this.getClass().equals(ProfileActivity.class) ||
                    !STDriverApp.getApplication(this).haveDocumentsTimedOut()) {
                finishAffinity();
                startActivity(new Intent(BaseActivity.this, BlockedActivity.class));
            }
        }
    }

    /**
     * Stops the core service, finishes only this activity, and opens the profile screen with the
     * incomplete flag set.
     */
    @Override
    public void onProfileIncomplete() {
        Log.i("API", "Открыть профиль");
        stopService(new Intent(BaseActivity.this, CoreService.class));
        finish();
        startActivity(new Intent(BaseActivity.this, ProfileActivity.class).putExtra("PROFILE INCOMPLETE", true));
    }

    /**
     * Opens OrderActivity for the order, passing along the foreground and screen state the caller
     * reported.
     */
    @Override
    public void onNewOrder(int orderId, boolean foreground, boolean screenWasOn) {
        Log.i(LOG_TAG, this.getClass() + ".onNewOrder()");
        startActivity(new Intent(this, OrderActivity.class)
                .putExtra("orderId", orderId)
                .putExtra("instant", true)
                .putExtra(Constants.IntentExtra.FOREGROUND, foreground)
                .putExtra(Constants.IntentExtra.SCREEN_WAS_ON, screenWasOn));
    }

    /**
     * Only stores the count; it appears when the menu is next prepared.
     */
    @Override
    public void onNews(int newNewsCount) {
        newNews = newNewsCount;
    }

    @Override
    public void onActions(int newActionCount) {
        newActions = newActionCount;
    }

    @Override
    public void onCRUpdated(boolean updated) {
        crUpdated = updated;
    }

    /**
     * Builds the dialog on the UI thread, only when none is showing and the activity is not
     * finishing. The OK button clears both fields and opens the system date settings. Any
     * dismissal, including the one in onPause, clears them as well.
     */
    @Override
    public void onTimeSettings() {
        Log.i(LOG_TAG, "Настройки даты и времени некорректны");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timeSettingsDialog == null && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setTitle("ST Driver");
                    builder.setMessage(R.string.mes_time_settings);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            timeSettingsDialog = null;
                            showTimeSettingsDialog = false;
                            final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    // The flag is raised before show so it is already true if the activity pauses
                    // while the dialog is up.
                    showTimeSettingsDialog = true;
                    timeSettingsDialog = builder.create();
                    timeSettingsDialog.show();
                    timeSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            timeSettingsDialog = null;
                            showTimeSettingsDialog = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * The battery optimization exemption request exists only from API 23 (M); on older versions
     * this does nothing.
     */
    @Override
    public void onPowerSettings() {
        Log.i("API", "Настройки энергосбережения некорректны");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + BaseActivity.this.getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * onResume registers only these two event types; any other value falls through the switch
     * without effect.
     */
    @Override
    public void onEvent(EventType eventType) {
        switch (eventType) {
            case NEGATIVE_BALANCE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNegativeBalanceDialog();
                    }
                });
                break;
            case OUTDATED_VERSION:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog();
                    }
                });
                break;
        }
    }

    /**
     * The flag stays true until the dialog is dismissed. The OK button has no listener, so it only
     * closes the dialog.
     */
    protected void showNegativeBalanceDialog() {
        negativeBalanceDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ST Driver");
        builder.setMessage("Нельзя начать смену с отрицательным балансом (или балансом ниже установленного лимита)!");
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                negativeBalanceDialog = false;
            }
        });
        dialog.show();
    }

    /**
     * Splits the remaining minutes into days, hours and minutes. For example, 1530 gives 25 hours
     * and 30 minutes, then 1 day and 1 hour, so the arguments are (1, 1, 30). If minutesToUpdate
     * throws, no dialog is shown.
     */
    protected void showUpdateDialog() {
        long minutes, hours = 0, days = 0;
        try {
            minutes = STDriverApp.getApplication(this).minutesToUpdate();
        } catch (Exception e) {
            return;
        }
        if (minutes > 0) {
            hours = minutes / 60;
            minutes = minutes % 60;
            days = hours / 24;
            hours = hours % 24;
        }
        updateDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ST Driver");
        // A zero or negative total selects the obsolete message instead of the countdown;
        // arguments are formatted in the order days, hours, minutes.
        builder.setMessage(days + hours + minutes > 0 ? String.format(getString(R.string.update_notification), days, hours, minutes) : getString(R.string.obsolete_notification));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK starts the same download as the update menu item; Cancel only dismisses the
                // dialog.
                downloadUpdate();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateDialog = false;
            }
        });
        dialog.show();
    }

    /**
     * Downloads the update to a fixed file in the public Downloads folder and launches the package
     * installer once the download succeeds and the signature matches. If no DownloadManager is
     * available, nothing happens.
     */
    private void downloadUpdate() {
        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return;
        }
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "STDriver.apk");
        final Uri apkUri = Uri.parse("file://" + apk.getAbsolutePath());
        // Any earlier copy is deleted first so apkUri refers to this download.
        if (apk.exists()) {
            boolean deleted = apk.delete();
            Log.i("API", "Old apk deleted: " + deleted);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(STDriverApp.getApplication(BaseActivity.this).getUpdateURL()));
        request.setDestinationUri(apkUri);
        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the returned id is used to
        // query only this one.
        final long myId = dm.enqueue(request);
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(myId);
                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        // A package that fails the signature check is deleted and never offered to
                        // the installer; the receiver unregisters itself and closes the cursor
                        // before returning.
                        if (!hasSameSignature(apk)) {
                            Log.i("API", "Downloaded apk signature mismatch");
                            apk.delete();
                            unregisterReceiver(this);
                            c.close();
                            return;
                        }
                        // The installer opens the downloaded file URI, and then every activity in
                        // the task is finished.
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        startActivity(install);
                        unregisterReceiver(this);
                        finishAffinity();
                    }
                }
                c.close();
            }
        };
        // The receiver is registered on this activity's context, so it is tied to this activity's
        // lifetime.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns true only when the archive parses, has signatures, declares this app's package name,
     * and its signature set equals the installed set, regardless of order. Any exception during
     * the check counts as a mismatch.
     */
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

}
