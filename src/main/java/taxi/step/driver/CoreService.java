/*
 * Runs a long-lived Android service that keeps the driver app in step with the server and tracks
 * the device location while the driver is on shift. An alarm set in onCreate, and set again at the
 * end of every cycle, leads to onStartCommand. When its intent carries the tick extra and no cycle
 * is running, it takes a wake lock and a Wi-Fi lock and starts one background network cycle. That
 * cycle logs in, loads the profile and reports, then sends shift, location, order, news, message,
 * transaction, document and report requests, some of them only on certain tick counts. Location
 * updates are switched on and off on the main thread as the shift state changes. Settings
 * problems, access denial and upcoming-order alerts reach the UI through listeners on the bound
 * service and through OrderActivity launches.
 */
package taxi.step.driver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import taxi.step.driver.activity.OrderActivity;
import taxi.step.driver.api.ActionsRequest;
import taxi.step.driver.api.CRRequest;
import taxi.step.driver.api.CarBodyTypesRequest;
import taxi.step.driver.api.CarBrandsRequest;
import taxi.step.driver.api.CarColorsRequest;
import taxi.step.driver.api.CheckAppVersionRequest;
import taxi.step.driver.api.DocumentsRequest;
import taxi.step.driver.api.FinishShiftRequest;
import taxi.step.driver.api.GetAdditionalServicesRequest;
import taxi.step.driver.api.GetRatingRequest;
import taxi.step.driver.api.GetReportsRequest;
import taxi.step.driver.api.LoginRequest;
import taxi.step.driver.api.MessagesRequest;
import taxi.step.driver.api.NewsRequest;
import taxi.step.driver.api.OrderStatesRequest;
import taxi.step.driver.api.PutDocumentRequest;
import taxi.step.driver.api.PutReportRequest;
import taxi.step.driver.api.StartShiftRequest;
import taxi.step.driver.api.TransactionsRequest;
import taxi.step.driver.api.TransportServicesRequest;
import taxi.step.driver.api.order.CurrentOrderDetailsRequest;
import taxi.step.driver.api.order.CurrentOrdersRequest;
import taxi.step.driver.api.order.DriverPreliminaryOrderDetailsRequest;
import taxi.step.driver.api.order.DriverPreliminaryOrdersRequest;
import taxi.step.driver.api.order.DriverRequiredReportTypesRequest;
import taxi.step.driver.api.order.MyPreliminaryOrderDetailsRequest;
import taxi.step.driver.api.order.PreliminaryOrderDetailsRequest;
import taxi.step.driver.api.order.PreliminaryOrdersRequest;
import taxi.step.driver.api.order.action.OrderReceivedRequest;
import taxi.step.driver.data.OrderType;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.AccessDeniedListener;
import taxi.step.driver.event.LocationSettingsListener;
import taxi.step.driver.event.OrderListener;
import taxi.step.driver.event.PowerSettingsListener;
import taxi.step.driver.event.ShiftChangedListener;
import taxi.step.driver.event.TimeSettingsListener;
import taxi.step.driver.receiver.AlarmReceiver;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.Tools;

/**
 * Implements the Google API and fused location callbacks so the service can pass itself as the
 * listener. The shift and order listener interfaces are registered with EventManager in onCreate
 * and removed in onDestroy.
 */
public class CoreService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ShiftChangedListener, OrderListener {

    private static final String LOG_TAG = "STDriver-CoreService";

    /**
     * Built and connected in onCreate and disconnected in onDestroy. The connection completes
     * later, in onConnected, so every location call below checks isConnected first.
     */
    private GoogleApiClient locationClient;
    /**
     * Non-null exactly while locationOn has registered for updates. checkLocationSettings builds
     * its request from it, so settings are only checked while updates are active.
     */
    private LocationRequest locationRequest;
    /**
     * Held only while a Runnable is posted; the actual register or unregister runs later on the
     * main thread, where locationRequest is read and written.
     */
    private Object locationOnOffSync;

    /**
     * True from the end of onCreate until onDestroy. The network thread checks it between steps
     * and returns early once it is false, and the finally block sets the next alarm only while it
     * is still true.
     */
    private volatile boolean running;
    /**
     * Set when a network cycle starts and cleared in that cycle's finally block, so an alarm that
     * arrives mid-cycle does not start a second, overlapping cycle.
     */
    private volatile boolean threadRunning;
    private final IBinder binder;

    private LocationSettingsListener locationSettingsListener;
    private TimeSettingsListener timeSettingsListener;
    private PowerSettingsListener powerSettingsListener;

    /**
     * elapsedRealtime value of the last checkLocationSettings call; onStartCommand repeats the
     * check only once ONE_MINUTE has passed since this stamp.
     */
    private long lastLocationCheck;
    /**
     * Non-null only while a document upload runs on the network thread; the scan of the files
     * directory is skipped while it is set.
     */
    private volatile PutDocumentRequest documentRequest;
    /**
     * Maps a document file name to the wall-clock millisecond time before which a failed upload of
     * that file is not retried. Entries are added after a failure and are not removed in this
     * class.
     */
    private Map<String, Long> documentResumes;
    /**
     * Holds the report upload in progress on the network thread, and is null otherwise.
     */
    private volatile PutReportRequest reportRequest;
    /**
     * Same retry-time map as documentResumes, keyed by report file names that start with report_.
     */
    private Map<String, Long> reportResumes;

    /**
     * Guarded by synchronizing on the list itself, both when it is changed and when the network
     * thread notifies the listeners.
     */
    private final List<AccessDeniedListener> accessDeniedListeners = new ArrayList<AccessDeniedListener>();
    /**
     * Set when the server answers a login with ACCESS DENIED; while it is true, cycles make no
     * further login attempts. onCreate resets it to false.
     */
    private volatile boolean accessDenied;

    /**
     * Used to schedule the AlarmReceiver broadcast that drives each network cycle; onDestroy
     * cancels that alarm.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    /**
     * Counts the cycles run while logged in. It is reset to 0 in onCreate and incremented before
     * the schedule flags are computed, so the first logged-in cycle sees tick 1.
     */
    long tick;

    /**
     * Creates the lock object, the binder and the two retry maps. The location client, the alarm
     * and the run flags get their values in onCreate.
     */
    public CoreService() {
        locationOnOffSync = new Object();
        binder = new CoreBinder();
        documentResumes = new ConcurrentHashMap<String, Long>();
        reportResumes = new ConcurrentHashMap<String, Long>();
    }

    /**
     * Every bind gets the same CoreBinder, through which clients reach this instance to register
     * their settings and access listeners.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Updates start here only if the driver is already on shift. Otherwise a later
     * onShiftChanged(true) turns them on, since the client is connected by then.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOG_TAG, "Google API client connected");
        if (STDriverApp.getApplication(this).isOnShift()) {
            locationOn();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Posts to the main looper so the fused location API is called from the main thread.
     */
    private void locationOn() {
        synchronized (locationOnOffSync) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The null check on locationRequest makes repeated calls register only once,
                    // for example when onConnected and onShiftChanged(true) both run for the same
                    // shift.
                    if (locationClient != null &&
                            locationClient.isConnected() &&
                            locationRequest == null) {
                        locationRequest = new LocationRequest();
                        locationRequest.setInterval(Constants.Timeout.TEN_SECONDS);
                        locationRequest.setFastestInterval(Constants.Timeout.FIVE_SECONDS);
                        // High-accuracy priority asks the fused provider for its most precise
                        // fixes; the fastest interval caps how often fixes are delivered here when
                        // other clients ask for more.
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, CoreService.this);
                    }
                }
            });
        }
    }

    /**
     * Mirrors locationOn and is likewise posted to the main thread. It only unregisters when a
     * request is active, so calling it twice is harmless.
     */
    private void locationOff() {
        synchronized (locationOnOffSync) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (locationClient != null &&
                            locationClient.isConnected() &&
                            locationRequest != null) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, CoreService.this);
                        // Setting this back to null lets a later locationOn register again, and
                        // makes checkLocationSettings skip the settings check until then.
                        locationRequest = null;
                    }
                }
            });
        }
    }

    /**
     * Checks time settings, then power settings, then location settings, in that order. A failed
     * time or power check ends the method only when a listener is registered to report it. With no
     * listener, the method goes on to the next check.
     */
    public void checkLocationSettings() {
        Log.i(LOG_TAG, "checkLocationSettings");

        // Stamped before any early return. Even a check stopped by a time or power problem
        // therefore waits a full ONE_MINUTE before onStartCommand repeats it.
        lastLocationCheck = SystemClock.elapsedRealtime();

        if (!Tools.areTimeSettingsCorrect(this)) {
            if (timeSettingsListener != null) {
                timeSettingsListener.onTimeSettings();
                return;
            }
        }

        if (!Tools.arePowerSettingsCorrect(this)) {
            if (powerSettingsListener != null) {
                powerSettingsListener.onPowerSettings();
                return;
            }
        }

        // setAlwaysShow(true) asks for the resolution dialog to be shown without its "never"
        // choice. The result arrives asynchronously through the callback.
        if (locationClient != null && locationRequest != null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(locationClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.i(LOG_TAG, "Location settings right");
                            break;
                        // Only this case reaches the listener, which receives the Status carrying
                        // the resolution. SUCCESS and SETTINGS_CHANGE_UNAVAILABLE are only logged.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i(LOG_TAG, "Location settings not right");
                            if (locationSettingsListener != null) {
                                locationSettingsListener.onLocationSettings(status);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.i(LOG_TAG, "Location settings: can't fix");
                            break;
                    }
                }
            });
        }
    }

    /**
     * Null fixes are ignored. Each other fix is stored through the application and broadcast by
     * EventManager.
     */
    public void onLocationChanged(Location location) {
        Log.i(LOG_TAG, "onLocationChanged");
        if (location != null) {
            STDriverApp.getApplication(this).writeLocation(location);
            EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
            eventManager.notifyLocationChanged(location);
            // If the shift ended while updates were still registered, the first later fix switches
            // them off.
            if (!STDriverApp.getApplication(this).isOnShift()) {
                locationOff();
            }
        }
    }

    /**
     * Only acts when the client is connected. If it is not, nothing happens here, and onConnected
     * turns updates on later if the driver is on shift at that point.
     */
    @Override
    public void onShiftChanged(boolean onShift) {
        Log.i(LOG_TAG, "CoreService.onShiftChanged(" + onShift + ")");
        if (onShift) {
            if (locationClient.isConnected()) {
                locationOn();
            }
        } else {
            if (locationClient.isConnected()) {
                locationOff();
            }
        }
    }

    /**
     * Runs once per service instance. It resets the per-instance state, connects the location
     * client, subscribes to shift and order events, and fires the first alarm at once so the first
     * cycle starts right away.
     */
    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "CoreService.onCreate");

        STDriverApp.getApplication(this).setRunning(true);
        // A new instance may try to log in again even after a previous instance was denied access.
        accessDenied = false;

        tick = 0;

        STDriverApp.getApplication(this).setBlocked(false, false, null);

        locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        locationClient.connect();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addShiftChangedListener(this);
        eventManager.addMyPreliminaryOrderListener(this);

        alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for AlarmReceiver, and the cancel
        // call drops any alarm still pending. Only the alarm set next stays live.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmMgr.cancel(alarmIntent);
        // Scheduled for the current elapsed time, so the alarm is due immediately and wakes the
        // device if needed.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarmIntent);

        // Set last, after the client, listeners and alarm are in place.
        running = true;
    }

    /**
     * Clearing running first makes a cycle in progress return at its next check, and stops its
     * finally block from setting a new alarm. Cancelling the pending alarm means no later cycle
     * starts. The network thread is not waited for; it releases its own locks in its finally
     * block.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "CoreService.onDestroy");

        running = false;

        locationClient.disconnect();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeShiftChangedListener(this);
        eventManager.removeMyPreliminaryOrderListener(this);

        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Work starts only for an intent that carries CORE_SERVICE_TICK while no cycle is running; any
     * other start just returns START_STICKY. After the system kills and recreates a sticky
     * service, the restart intent is null, so no cycle starts from it, and the new onCreate alarm
     * starts the cycles instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand: threadRunning = " + threadRunning +
                (intent != null ? "; intent is not null" : "intent is null") +
                (intent != null && intent.hasExtra(Constants.IntentExtra.CORE_SERVICE_TICK) ? "; intent has CORE_SERVICE_TICK extra" : "") +
                "; request code = ");

        if (!threadRunning && intent != null && intent.hasExtra(Constants.IntentExtra.CORE_SERVICE_TICK)) {
            threadRunning = true;

            // Both the wake lock and the Wi-Fi lock are released only in the thread's finally
            // block. Every exit path of the cycle, including each early return on running,
            // therefore gives them back.
            PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakelock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
            wakelock.acquire();
            Log.i(LOG_TAG, "wakelock acquired");

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Keeps the Wi-Fi radio on while the cycle's network requests run.
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
            wifiLock.acquire();
            Log.i(LOG_TAG, "wifilock acquired");

            Log.i(LOG_TAG, "get rid of possible alarm duplicates");

            // Each request's result is read right after execute, so the requests are handled one
            // after another on this thread. The running checks between them let a destroyed
            // service stop mid-cycle.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "Network thread started");

                    try {
                        // Tries to log in with the stored credentials on each cycle until the app
                        // is logged in, and stops trying once access has been denied. The
                        // empty-string defaults cover credentials that were never saved.
                        if ((!accessDenied) && (!STDriverApp.getApplication(CoreService.this).isLoggedIn())) {
                            Log.i(LOG_TAG, "Logging in");
                            if (!running) return;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreService.this);
                            new LoginRequest(
                                    CoreService.this,
                                    prefs.getString("login", ""),
                                    prefs.getString("password", "")) {
                                @Override
                                protected void onFail(Object errorObject) {
                                    // Only an ACCESS DENIED answer is acted on. It sets the flag,
                                    // removes the stored password so it is not sent again, and
                                    // notifies every registered listener. Any other failure leaves
                                    // the next cycle to try again.
                                    if (errorObject != null && errorObject.equals("ACCESS DENIED")) {
                                        accessDenied = true;
                                        PreferenceManager.getDefaultSharedPreferences(CoreService.this)
                                                .edit()
                                                .remove("password")
                                                .apply();
                                        synchronized (accessDeniedListeners) {
                                            for (AccessDeniedListener listener : accessDeniedListeners) {
                                                listener.onAccessDenied();
                                            }
                                        }
                                    }
                                }
                            }.execute();
                        }

                        if (!running) return;
                        // The profile and the reports are loaded until their flags are set, so a
                        // load that failed partway starts over on the next cycle.
                        if (STDriverApp.getApplication(CoreService.this).isLoggedIn() &&
                                !STDriverApp.getApplication(CoreService.this).isProfileLoaded()) {
                            loadProfile();
                        }

                        if (!running) return;
                        if (STDriverApp.getApplication(CoreService.this).isLoggedIn() &&
                                !STDriverApp.getApplication(CoreService.this).isReportsLoaded()) {
                            loadReports();
                        }

                        // Everything below runs only when the app is logged in, so tick does not
                        // advance while login keeps failing.
                        if (STDriverApp.getApplication(CoreService.this).isLoggedIn()) {
                            // count network cycles to schedule the less frequent requests
                            tick++;

                            // With tick starting at 1, the schedule works out as follows. The app
                            // version is checked at ticks 60, 120 and so on. The rating is fetched
                            // at 1, 61, 121, so it also runs on the first logged-in cycle. News,
                            // actions and CR run at 5, 35, 65. Documents are due at 6, 12, 18, and
                            // messages at 2, 8, 14.
                            final boolean checkAppVersion = ((tick % 60) == 0);
                            final boolean getRating = (((tick - 1) % 60) == 0);
                            final boolean checkNews = ((tick % 30) == 5);
                            final boolean checkActions = ((tick % 30) == 5);
                            final boolean checkCR = ((tick % 30) == 5);

                            final boolean checkDocuments = ((tick % 6) == 0);

                            final boolean checkMessages = (((tick - 2) % 6) == 0);
                            boolean gotSome = false;

                            if (!running) return;
                            if (STDriverApp.getApplication(CoreService.this).doDemandShift()) {
                                new StartShiftRequest(
                                        CoreService.this,
                                        STDriverApp.getApplication(CoreService.this).getCarOnShift())
                                        .execute();
                            }

                            if (!running) return;
                            if (STDriverApp.getApplication(CoreService.this).doLeaveShift()) {
                                new FinishShiftRequest(CoreService.this) {
                                    @Override
                                    protected void onFail(Object errorObject) {
                                        // A CURRENT ORDERS failure is reported through
                                        // shiftFinishDenied; other finish failures are ignored
                                        // here and the next cycle asks doLeaveShift again.
                                        if (errorObject != null && errorObject.equals("CURRENT ORDERS")) {
                                            STDriverApp.getApplication(CoreService.this).shiftFinishDenied();
                                        }
                                    }
                                }.execute();
                            }

                            if (!running) return;
                            if (!STDriverApp.getApplication(CoreService.this).isProfileIncomplete()) {
                                new taxi.step.driver.api.LocationRequest(CoreService.this).executeNoAnswer();
                            }

                            if (STDriverApp.getApplication(CoreService.this).isOnShift()) {
                                if (!running) return;
                                // Current orders are polled only while the driver is on shift.
                                new CurrentOrdersRequest(CoreService.this).execute();

                                if (!running) return;
                                // The order list is read on the main thread, then each order gets
                                // its own thread, so a slow detail request does not delay the
                                // others. An order in state 2 is sent OrderReceivedRequest on
                                // every cycle in which it is still in that state.
                                new Handler(CoreService.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (final Order order : STDriverApp.getApplication(CoreService.this).getCurrentOrders().getOrders()) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (order.needsUpdate()) {
                                                        new CurrentOrderDetailsRequest(CoreService.this, order).execute();
                                                    }
                                                    if (order.getState() == 2) {
                                                        new OrderReceivedRequest(CoreService.this, order.getId()).execute();
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                });
                            }

                            if (!running) return;
                            // The driver's own preliminary orders are fetched on every logged-in
                            // cycle, on shift or not. Their details are then updated in the same
                            // way as current orders.
                            new DriverPreliminaryOrdersRequest(CoreService.this).execute();

                            if (!running) return;
                            new Handler(CoreService.this.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    for (final Order order : STDriverApp.getApplication(CoreService.this).getDriverPreliminaryOrders().getOrders()) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (order.needsUpdate()) {
                                                    new DriverPreliminaryOrderDetailsRequest(CoreService.this, order).execute();
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });

                            if (!running) return;
                            // Drivers with an incomplete profile or a truck or tow truck skip open
                            // and own preliminary order details here. That also skips the
                            // start-time alerts in evaluateMyPreliminaryOrdersStartTime.
                            if (!STDriverApp.getApplication(CoreService.this).isProfileIncomplete() &&
                                    !STDriverApp.getApplication(CoreService.this).isTruckOrTowtruckDriver()) {
                                new PreliminaryOrdersRequest(CoreService.this).execute();

                                new Handler(CoreService.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A single thread handles both lists, and only
                                                // orders returned by toUpdate get detail requests.
                                                // The start-time scan runs after them and posts its
                                                // work back to the main thread.
                                                for (Order order : STDriverApp.getApplication(CoreService.this).getPreliminaryOrders().toUpdate()) {
                                                    new PreliminaryOrderDetailsRequest(CoreService.this, order).execute();
                                                }

                                                for (Order order : STDriverApp.getApplication(CoreService.this).getMyPreliminaryOrders().toUpdate()) {
                                                    new MyPreliminaryOrderDetailsRequest(CoreService.this, order).execute();
                                                }

                                                evaluateMyPreliminaryOrdersStartTime();
                                            }
                                        }).start();
                                    }
                                });
                            } else {
                                Log.i(LOG_TAG, "Profile is not complete or driver has truck in their profile, don't check preliminary orders here");
                            }

                            if (!running) return;
                            if (checkAppVersion) {
                                new CheckAppVersionRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            if (getRating) {
                                new GetRatingRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            if (checkNews) {
                                new NewsRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            if (checkActions) {
                                new ActionsRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            if (checkCR) {
                                new CRRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            // gotSome is read right after execute. When it is true, documents and
                            // reports are refreshed in this same cycle, whatever the tick and
                            // whether or not their screens are open.
                            if (!STDriverApp.getApplication(CoreService.this).isProfileIncomplete() && checkMessages) {
                                MessagesRequest req = new MessagesRequest(CoreService.this);
                                req.execute();
                                gotSome = req.gotSome();
                            }

                            if (!running) return;
                            // For example, at tick 6 with the profile screen open, documents are
                            // fetched; at tick 7 they are fetched only if messages just returned
                            // something.
                            if (gotSome || (checkDocuments && STDriverApp.getApplication(CoreService.this).isProfileOpen())) {
                                new DocumentsRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            if (gotSome || (checkDocuments && STDriverApp.getApplication(CoreService.this).isReportsOpen())) {
                                new GetReportsRequest(CoreService.this).execute();
                            }

                            if (!running) return;
                            // Transactions are polled on every cycle while the finances screen is
                            // open and the profile is complete.
                            if (!STDriverApp.getApplication(CoreService.this).isProfileIncomplete() && STDriverApp.getApplication(CoreService.this).isFinancesOpen()) {
                                new TransactionsRequest(CoreService.this).execute();
                            }

                            // Загрузка документа
                            if (!running) return;
                            Log.i(LOG_TAG, "checking documentRequest");
                            // Scans the app's files directory and uploads at most one file per
                            // cycle: the first matching document or report file whose retry time
                            // has passed. Files still waiting are skipped with continue, so a
                            // later file can be sent instead.
                            if (documentRequest == null) {
                                File[] files = getFilesDir().listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        Log.i(LOG_TAG, "found file: " + file.getName());
                                        //check file name
                                        if (file.getName().matches("[0-9]*_*[0-9]+_[0-9]+\\..+") && file.length() > 0) {
                                            //file found
                                            String[] fileParams = file.getName().split("_");
                                            // Names are carId_documentId_rest or documentId_rest.
                                            // For example, "12_34_5.jpg" splits into three parts,
                                            // giving carId 12 and documentId 34. "34_5.jpg" splits
                                            // into two, giving documentId 34 with carId left at
                                            // -1. A matching file of length zero is not uploaded.
                                            int documentId;
                                            int carId = -1;
                                            if (fileParams.length == 3) {
                                                carId = Integer.parseInt(fileParams[0]);
                                                documentId = Integer.parseInt(fileParams[1]);
                                            } else {
                                                documentId = Integer.parseInt(fileParams[0]);
                                            }
                                            //check for resume time
                                            Long resume = documentResumes.get(file.getName());
                                            // A failure at time T stores T + FIVE_MINUTES. Cycles
                                            // before that time skip the file, and the first cycle
                                            // after it tries again.
                                            if (resume == null || (new Date().getTime()) >= resume) {
                                                //can send now, resume time has passed
                                                Log.i(LOG_TAG, "Creating new PutDocumentRequest: " +
                                                        "documentId = " + documentId + "; " +
                                                        "file = " + file.getName() + "; " +
                                                        "carId = " + carId);
                                                documentRequest = new PutDocumentRequest(CoreService.this, documentId, file, carId);
                                                // Repeats execute until the request reports done. A
                                                // failed attempt records the retry time and leaves
                                                // the file for a later cycle. The field is then
                                                // cleared so the next cycle scans again.
                                                while (!documentRequest.done()) {
                                                    documentRequest.execute();
                                                    if (documentRequest.failed()) {
                                                        documentResumes.put(file.getName(), (new Date().getTime() + Constants.Timeout.FIVE_MINUTES));
                                                        break;
                                                    }
                                                }
                                                documentRequest = null;
                                                // one upload per cycle
                                                break;
                                            } else {
                                                Log.i(LOG_TAG, "Еще ждем по " + file.getName());
                                                continue;
                                            }
                                        } else {
                                            //check for report file
                                            if (file.getName().startsWith("report_")) {
                                                // Report files are any name starting with report_,
                                                // with no length check. They follow the same
                                                // retry-time and one-upload-per-cycle rules as
                                                // documents.
                                                Long resume = reportResumes.get(file.getName());
                                                if (resume == null || (new Date().getTime()) >= resume) {
                                                    //can send now, resume time has passed
                                                    reportRequest = new PutReportRequest(CoreService.this, file);
                                                    while (!reportRequest.done()) {
                                                        reportRequest.execute();
                                                        if (reportRequest.failed()) {
                                                            Log.i(LOG_TAG, "Ошибка выгрузки отчёта");
                                                            reportResumes.put(file.getName(), (new Date().getTime() + Constants.Timeout.FIVE_MINUTES));
                                                            break;
                                                        }
                                                    }
                                                    reportRequest = null;
                                                    // one upload per cycle
                                                    break;
                                                } else {
                                                    Log.i(LOG_TAG, "Еще ждем по " + file.getName());
                                                    continue;
                                                }
                                            } else {
                                                Log.w(LOG_TAG, "File doesn't match any template");
                                            }
                                        }
                                    }
                                }
                            } else {
                                Log.i(LOG_TAG, "Don't put documents, documentRequest is not null");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends the cycle at that step; the finally block still
                        // clears the flag, schedules the next alarm and releases the locks.
                        e.printStackTrace();
                    } finally {
                        // Cleared first so the next alarm can start a cycle. The new alarm is
                        // measured from the end of this cycle, so cycles never overlap: each
                        // starts FIVE_SECONDS after the previous one finished.
                        threadRunning = false;
                        if (running) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                Log.i(LOG_TAG, "calling AlarmManager set");
                                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Constants.Timeout.FIVE_SECONDS, alarmIntent);
                            } else {
                                // From Android M on, setAndAllowWhileIdle lets the alarm fire
                                // while the device is in Doze idle mode, where a plain set alarm
                                // can be deferred.
                                Log.i(LOG_TAG, "calling AlarmManager setAndAllowWhileIdle");
                                alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Constants.Timeout.FIVE_SECONDS, alarmIntent);
                            }
                        }
                        wakelock.release();
                        wifiLock.release();
                        Log.i(LOG_TAG, "Locks released");
                    }
                }
            }).start();

            // Runs on the calling thread right after the network thread starts, independent of
            // that cycle. It runs only on shift and at most once per ONE_MINUTE, measured by
            // lastLocationCheck.
            if ((SystemClock.elapsedRealtime() - lastLocationCheck >= Constants.Timeout.ONE_MINUTE) && STDriverApp.getApplication(this).isOnShift()) {
                checkLocationSettings();
            }
        }
        return START_STICKY;
    }

    /**
     * Only one location settings listener is held; setting a new one replaces the previous one.
     */
    public void setLocationSettingsListener(LocationSettingsListener locationSettingsListener) {
        this.locationSettingsListener = locationSettingsListener;
    }

    /**
     * Clears the listener only if it is the one currently set, so an older listener removing
     * itself does not drop a newer one.
     */
    public void removeLocationSettingsListener(LocationSettingsListener locationSettingsListener) {
        if (this.locationSettingsListener == locationSettingsListener) {
            this.locationSettingsListener = null;
        }
    }

    /**
     * Holds a single time settings listener, which checkLocationSettings calls when the time
     * settings are wrong.
     */
    public void setTimeSettingsListener(TimeSettingsListener timeSettingsListener) {
        this.timeSettingsListener = timeSettingsListener;
    }

    /**
     * Clears only on an identity match with the current listener.
     */
    public void removeTimeSettingsListener(TimeSettingsListener timeSettingsListener) {
        if (this.timeSettingsListener == timeSettingsListener) {
            this.timeSettingsListener = null;
        }
    }

    /**
     * Holds a single power settings listener, which checkLocationSettings calls when the power
     * settings are wrong.
     */
    public void setPowerSettingsListener(PowerSettingsListener powerSettingsListener) {
        this.powerSettingsListener = powerSettingsListener;
    }

    /**
     * Clears only on an identity match with the current listener.
     */
    public void removePowerSettingsListener(PowerSettingsListener powerSettingsListener) {
        if (this.powerSettingsListener == powerSettingsListener) {
            this.powerSettingsListener = null;
        }
    }

    /**
     * Duplicate registrations are ignored. If access was already denied, the new listener is told
     * at once, outside the lock, so a listener added after the denial still learns of it.
     */
    public void addAccessDeniedListener(AccessDeniedListener listener) {
        synchronized (accessDeniedListeners) {
            if (!accessDeniedListeners.contains(listener)) {
                accessDeniedListeners.add(listener);
            }
        }
        if (accessDenied) {
            listener.onAccessDenied();
        }
    }

    /**
     * Removing a listener that is not registered leaves the list unchanged.
     */
    public void removeAccessDeniedListener(AccessDeniedListener listener) {
        synchronized (accessDeniedListeners) {
            accessDeniedListeners.remove(listener);
        }
    }

    /**
     * Loads seven reference requests in a fixed order and stops at the first one that is not
     * loaded, or as soon as the service stops. The profile is marked loaded only after all seven
     * succeed. Otherwise the next cycle starts over from OrderStatesRequest.
     */
    public void loadProfile() {
        Log.i(LOG_TAG, "loadProfile: running = " + running);
        if (!running) return;
        {
            OrderStatesRequest req = new OrderStatesRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "OrderStatesRequest not loaded");
                return;
            }
        }

        {
            TransportServicesRequest req = new TransportServicesRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "TransportServicesRequest not loaded");
                return;
            }
        }

        {
            CarBrandsRequest req = new CarBrandsRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "CarBrandsRequest not loaded");
                return;
            }
        }

        {
            CarBodyTypesRequest req = new CarBodyTypesRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "CarBodyTypesRequest not loaded");
                return;
            }
        }

        {
            CarColorsRequest req = new CarColorsRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "CarColorsRequest not loaded");
                return;
            }
        }

        {
            DocumentsRequest req = new DocumentsRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "DocumentsRequest not loaded");
                return;
            }
        }

        {
            GetAdditionalServicesRequest req = new GetAdditionalServicesRequest(this);
            req.execute();
            if (!req.isLoaded() || !running) {
                Log.i(LOG_TAG, "loadProfile: running = " + running + "; " + "GetAdditionalServicesRequest not loaded");
                return;
            }
        }

        STDriverApp.getApplication(this).setProfileLoaded(true);
    }

    /**
     * Marks the reports as loaded only when GetReportsRequest succeeds and the service is still
     * running; otherwise the next logged-in cycle calls it again.
     */
    private void loadReports() {
        if (!running) return;
        GetReportsRequest req = new GetReportsRequest(this);
        req.execute();
        if (!req.isLoaded() || !running) {
            return;
        }
        STDriverApp.getApplication(this).setReportsLoaded(true);
    }

    /**
     * Fetches the driver's required report types and, on success, sets the same reports-loaded
     * flag that loadReports sets.
     */
    private void loadRequiredReports() {
        if (!running) return;
        DriverRequiredReportTypesRequest req = new DriverRequiredReportTypesRequest(this);
        req.execute();
        if (!req.isLoaded() || !running) {
            return;
        }
        STDriverApp.getApplication(this).setReportsLoaded(true);
    }

    /**
     * Runs on the main thread. Each own preliminary order gets at most one alert near one hour
     * before its start and at most one near six hours before, using the flags stored on the order.
     */
    private void evaluateMyPreliminaryOrdersStartTime() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Order> myPreliminaryOrders = STDriverApp.getApplication(CoreService.this).getMyPreliminaryOrders().getOrders();
                // Locks the list object itself while scanning it. Orders with no start date are
                // skipped.
                synchronized (myPreliminaryOrders) {
                    for (Order order : myPreliminaryOrders) {
                        if (order != null &&
                                order.getDateStart() != null) {
                            Date currentDateTime = Calendar.getInstance().getTime();
                            final long MILLIS_IN_HOUR = 3600000L;
                            final long MILLIS_IN_MINUTE = 60000L;
                            long timeLeft = order.getDateStart().getTime() - currentDateTime.getTime();
                            // The one-hour window is timeLeft between 58 and 61 minutes,
                            // exclusive. For example, a start 59 minutes away gives 3,540,000 ms,
                            // which lies between 3,480,000 and 3,660,000, so the alert fires. The
                            // six-hour window runs from 5 hours to 6 hours 1 minute, so a start
                            // 5.5 hours away gives 19,800,000 ms and also fires.
                            if (timeLeft < (MILLIS_IN_HOUR + MILLIS_IN_MINUTE) &&
                                    timeLeft > (MILLIS_IN_HOUR - 2 * MILLIS_IN_MINUTE) &&
                                    !order.isDriverNotifiedIn1Hour()) {
                                order.setDriverNotifiedIn1Hour();
                                startOrderActivity(order.getId(), true);
                            } else if (timeLeft < (6 * MILLIS_IN_HOUR + MILLIS_IN_MINUTE) &&
                                    timeLeft > (5 * MILLIS_IN_HOUR) &&
                                    !order.isDriverNotifiedIn6Hours()) {
                                order.setDriverNotifiedIn6Hours();
                                startOrderActivity(order.getId(), true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getOrderId() {
        return EventManager.ALL_ORDERS;
    }

    @Override
    public void onOrderChanged(Order order) {
        Log.i(LOG_TAG, "onOrderChanged: id " + order.getId());
    }

    /**
     * Opens OrderActivity for the gone order id without the showAlert extra, or only sounds and
     * vibrates if that order is already open.
     */
    @Override
    public void onOrderGone(int orderId) {
        Log.i(LOG_TAG, "onOrderGone: " + orderId);
        startOrderActivity(orderId, false);
    }

    /**
     * If this order is already open, it plays the alert sound and vibrates instead of launching a
     * second screen. Otherwise it launches OrderActivity in a new task, as starting an activity
     * from a service requires. The launch always marks the order as MY_PRELIMINARY and records
     * whether the app was in the foreground and the screen on at that moment.
     */
    private void startOrderActivity(int orderId, boolean alert) {
        if (!(STDriverApp.getApplication(this).isOrderOpen() &&
                STDriverApp.getApplication(this).getOpenedOrderId() == orderId)) {
            boolean appOnForeground = Tools.isAppOnForeground(this.getApplicationContext());

            PowerManager powerMgr = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            boolean screenOn = powerMgr.isScreenOn();

            Intent intent = new Intent(this.getApplicationContext(), OrderActivity.class)
                    .putExtra("orderId", orderId)
                    .putExtra("preliminary", OrderType.MY_PRELIMINARY)
                    .putExtra("instant", true)
                    .putExtra(Constants.IntentExtra.FOREGROUND, appOnForeground)
                    .putExtra(Constants.IntentExtra.SCREEN_WAS_ON, screenOn)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (alert) {
                intent.putExtra("showAlert", true);
            }
            this.startActivity(intent);
        } else {
            STDriverApp.playSound(this, R.raw.alert);
            STDriverApp.vibrate(this);
        }
    }

    /**
     * Local binder: getService hands bound clients in the same process this service instance, so
     * they can call its public methods directly.
     */
    public class CoreBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }
}
