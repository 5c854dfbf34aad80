/*
 * Runs as a sticky foreground service that keeps polling for orders and reports the device
 * position in short bursts. The first start command takes a Wi-Fi lock, shows the service
 * notification and starts two timers: one checks orders every FIVE_SECONDS, the other asks for a
 * position every 30 seconds while the driver is not on shift. Asking for a position turns on
 * high-accuracy fused updates, and a fix that arrives is saved, broadcast, uploaded and switches
 * updates off again. Listeners registered in onCreate let other code turn location on or off and
 * trigger the new-order alert; onDestroy removes them and stops timers, lock and updates.
 */
package taxi.step.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import taxi.step.driver.activity.MainActivity;
import taxi.step.driver.api.order.MyPreliminaryOrderDetailsRequest;
import taxi.step.driver.api.order.PreliminaryOrderDetailsRequest;
import taxi.step.driver.api.order.PreliminaryOrdersRequest;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.NeedToSendLocationListener;
import taxi.step.driver.event.NewOrderListener;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.TruckCoordinatesManager;

public class LocationSendingService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        NeedToSendLocationListener, NewOrderListener {
    public static final String CHANNEL_ID = "LocationSendingServiceChannel";

    private final static String LOG_TAG = "LocationSendingService";

    /**
     * Connection starts in onCreate; locationOn and locationOff skip their work until it reports
     * connected.
     */
    private GoogleApiClient locationClient;
    /**
     * Serves as the on/off flag for fused updates: set when they are requested and cleared when
     * they are removed, so neither step runs twice.
     */
    private LocationRequest locationRequest;
    /**
     * Makes concurrent start commands see one consistent timerForCheckOrders, so setup happens
     * once.
     */
    private Object onStartMutex = new Object();
    /**
     * Serializes posting on and off requests; the state change itself runs later on the main
     * thread.
     */
    private Object locationOnOffSync = new Object();
    private Timer timerForCheckOrders = null; // таймер для проверки заказов
    private Timer timerForLocation = null; // таймер для отправки местоположения на сервер
    private Location lastLocation = null;
    /**
     * Registered for preliminary-order changes in onCreate and removed in onDestroy.
     */
    private TruckCoordinatesManager truckCoordinatesManager = new TruckCoordinatesManager(this);
    private Lock lock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "onCreate");
        // connect returns at once; until the client is connected, location requests are skipped
        // and retried on the next tick.
        locationClient =
                new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
        locationClient.connect();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addPreliminaryOrdersChangedListener(truckCoordinatesManager);
        eventManager.addNeedToSendLocationListener(this);
        // As the new-order listener while asleep, this service gives the alert in onNewOrder.
        eventManager.setNewOrderListenerInSleep(this);
    }

    @Override
    public void onDestroy() {
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removePreliminaryOrdersChangedListener(truckCoordinatesManager);
        eventManager.removeNewOrderListenerInSleep();
        eventManager.removeNeedToSendLocationListener(this);
        // Both timers are created together in onStartCommand, so a non-null order timer means the
        // location timer exists too.
        if (timerForCheckOrders != null) {
            timerForCheckOrders.cancel();
            timerForLocation.cancel();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Updates are registered only while the client is connected and locationRequest is set;
        // removing them before disconnect leaves no listener on this service.
        if (locationClient.isConnected() && locationRequest != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
        }
        locationClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand");
        synchronized (onStartMutex) {
            if (timerForCheckOrders == null) {
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock("LocationSendingService wifi lock");
                // Held until onDestroy releases it.
                wifiLock.acquire();
                Log.i(LOG_TAG, "wifilock acquired");

                // On API 26 and later the channel has to exist before the notification that names
                // CHANNEL_ID is shown.
                createNotificationChannel();

                Intent notificationIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, 0);
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Сервис STDriver")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .build();
                startForeground(942, notification);

                timerForCheckOrders = new Timer();
                // First check after FIVE_SECONDS, then repeated at that period on the timer's own
                // thread.
                timerForCheckOrders.schedule(new OrdersCheck(), Constants.Timeout.FIVE_SECONDS, Constants.Timeout.FIVE_SECONDS);

                timerForLocation = new Timer();
                // First position request after TEN_SECONDS, then every 30000 ms.
                timerForLocation.schedule(new LocationSender(), Constants.Timeout.TEN_SECONDS, 30000);
            }
            return START_STICKY;
        }
    }

    /**
     * Runs on the order timer's thread. When the profile is loaded, complete and the driver is
     * neither a truck nor a tow-truck driver, both timers are cancelled and the service stops
     * itself; the fetch below still starts for this tick.
     */
    private void checkOrders() {
        Log.i(LOG_TAG, "checkOrders");
        if (STDriverApp.getApplication(this).isProfileLoaded() &&
                !STDriverApp.getApplication(this).isProfileIncomplete() &&
                !STDriverApp.getApplication(this).isTruckOrTowtruckDriver()) {
            Log.i(LOG_TAG, "calling stopSelf");
            timerForCheckOrders.purge();
            timerForCheckOrders.cancel();
            timerForLocation.purge();
            timerForLocation.cancel();
            stopSelf();
        }
        // Network requests run on a new thread. After PreliminaryOrdersRequest.execute returns, a
        // post to the main looper starts one more thread that requests details for each order that
        // toUpdate returns, first from getPreliminaryOrders and then from getMyPreliminaryOrders.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An incomplete profile skips the whole fetch, detail requests included.
                if (!STDriverApp.getApplication(LocationSendingService.this).isProfileIncomplete()) {
                    new PreliminaryOrdersRequest(LocationSendingService.this).execute();
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Order order : STDriverApp.getApplication(LocationSendingService.this).getPreliminaryOrders().toUpdate()) {
                                        new PreliminaryOrderDetailsRequest(LocationSendingService.this, order).execute();
                                    }

                                    for (Order order : STDriverApp.getApplication(LocationSendingService.this).getMyPreliminaryOrders().toUpdate()) {
                                        new MyPreliminaryOrderDetailsRequest(LocationSendingService.this, order).execute();
                                    }
                                }
                            }).start();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * While on shift the timer asks for no position; onNeedToSendLocation can still turn updates
     * on.
     */
    private void sendLocation() {
        if (!STDriverApp.getApplication(this).isOnShift()) locationOn();
    }

    /**
     * Runs on the timerForCheckOrders thread, not the main thread.
     */
    private class OrdersCheck extends TimerTask {

        @Override
        public void run() {
            Log.i(LOG_TAG, "OrdersCheck::run");
            checkOrders();
        }
    }

    private class LocationSender extends TimerTask {

        @Override
        public void run() {
            Log.i(LOG_TAG, "LocationSender::run");
            sendLocation();
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Promoter Foreground Video Recording Service",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Registration runs on the main looper, so every read and write of locationRequest in these
     * posted runnables happens on one thread. If the client is not connected yet or updates are
     * already on, the post does nothing and a later call tries again.
     */
    private void locationOn() {
        synchronized (locationOnOffSync) {
            Log.i(LOG_TAG, "locationOn");
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (locationClient != null && locationClient.isConnected() && locationRequest == null) {
                        locationRequest = new LocationRequest();
                        // Asks for a fix about every TEN_SECONDS, accepting one as often as every
                        // FIVE_SECONDS; onLocationChanged ends the burst when the first one
                        // arrives.
                        locationRequest.setInterval(Constants.Timeout.TEN_SECONDS);
                        locationRequest.setFastestInterval(Constants.Timeout.FIVE_SECONDS);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, LocationSendingService.this);
                    }
                }
            });
        }
    }

    private void locationOff() {
        synchronized (locationOnOffSync) {
            Log.i(LOG_TAG, "locationOff");
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Clearing locationRequest lets the next locationOn register again.
                    if (locationClient != null && locationClient.isConnected() && locationRequest != null) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, LocationSendingService.this);
                        locationRequest = null;
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(LOG_TAG, "onLocationChanged: location lat = " + location.getLatitude() + "; lng = " + location.getLongitude());
        if (lock != null) lock.unlock();
        lastLocation = location;
        STDriverApp.getApplication(this).writeLocation(location);
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.notifyLocationChanged(location);
        this.locationOff();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!STDriverApp.getApplication(LocationSendingService.this).isProfileIncomplete()) {
                    new taxi.step.driver.api.LocationRequest(LocationSendingService.this).executeNoAnswer();
                }
            }
        }).start();
    }

    /**
     * Nothing starts here; the next timer tick or onNeedToSendLocation turns updates on once
     * connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOG_TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(LOG_TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(LOG_TAG, "onConnectionFailed");
    }

    // включить службу определения местоположения для отправки координат
    @Override
    public void onNeedToSendLocation() {
        Log.i(LOG_TAG, "onNeedToSendLocation");
        locationOn();
        Log.i(LOG_TAG, "onNeedToSendLocation finished");
    }

    // больше не нужно отправлять местоположение
    @Override
    public void onNoNeedToSendLocation() {
        Log.i(LOG_TAG, "onNoNeedToSendLocation");
        locationOff();
    }

    // пришел новый заказ
    @Override
    public void onNewOrder(int orderId, boolean foreground, boolean screenWasOn) {
        STDriverApp.playSound(this, R.raw.alert);
        STDriverApp.vibrate(this);
    }
}
