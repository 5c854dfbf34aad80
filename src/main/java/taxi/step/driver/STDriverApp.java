/*
 * Holds the driver app's process-wide state in the Application object: login, block and shift
 * status, the loaded profile, reference lists for the car forms, documents, reports, order
 * collections, balance, rating and update info. Other components reach it through
 * getApplication(Context) and change it through setters, many of which forward the change to the
 * EventManager so listeners can react. onCreate builds the database helper, the order containers
 * and the EventManager, so setters that notify must not run before it. Activity lifecycle
 * callbacks keep flags for which screens currently exist, and passwordReceived relays a password
 * to the single listener set through enableSMSReceiver or setPasswordListener. Many fields are
 * volatile or guarded by small lock objects because different threads read and write them.
 */
package taxi.step.driver;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import taxi.step.driver.activity.FinancesActivity;
import taxi.step.driver.activity.OrderActivity;
import taxi.step.driver.activity.PreliminaryActivity;
import taxi.step.driver.activity.ProfileActivity;
import taxi.step.driver.activity.VideoReportActivity;
import taxi.step.driver.api.StartShiftRequest;
import taxi.step.driver.data.CurrentOrders;
import taxi.step.driver.data.DispatcherRating;
import taxi.step.driver.data.DriverPreliminaryOrders;
import taxi.step.driver.data.LatLng;
import taxi.step.driver.data.MyPreliminaryOrders;
import taxi.step.driver.data.PreliminaryOrders;
import taxi.step.driver.data.Profile;
import taxi.step.driver.entity.AdditionalService;
import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.CarBodyType;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarColor;
import taxi.step.driver.entity.CarModel;
import taxi.step.driver.entity.Document;
import taxi.step.driver.entity.Report;
import taxi.step.driver.entity.TransportService;
import taxi.step.driver.event.PasswordListener;
import taxi.step.driver.receiver.SMSReceiver;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.Tools;

/**
 * Crash reports are sent as JSON with an HTTP PUT and basic authentication, and are also passed on
 * to the platform's default crash handling.
 */
@ReportsCrashes(
        alsoReportToAndroidFramework = true,
        httpMethod = HttpSender.Method.PUT,
        formUri = "http://203.0.113.10:5984/acra-reports/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        formUriBasicAuthLogin = "REPLACE_WITH_LOGIN",
        formUriBasicAuthPassword = "REPLACE_WITH_PASSWORD")
public class STDriverApp extends Application {
    /**
     * Volatile fields in this class are written and read from different threads, so each write
     * must be visible to other threads without extra locking.
     */
    private volatile boolean isRunning;
    private DBHelper dbHelper;
    private PasswordListener passwordListener;
    private SMSReceiver smsReceiver;
    private volatile boolean loggedIn;
    private boolean blocked;
    private Date dateUnblock;
    private volatile boolean profileIncomplete;
    private boolean documentsTimedOut;
    private volatile boolean onShift;
    private volatile boolean demandShift;
    /**
     * Id of the car the driver asked to start a shift with, set together with demandShift in
     * setDemandShift.
     */
    private volatile int carOnShift;
    private volatile StartShiftRequest lastStartShiftRequest;
    private Profile profile;
    private volatile boolean profileLoaded;
    private volatile boolean truckOrTowtruckDriver = false;
    private volatile boolean reportsLoaded;
    private EventManager eventManager;
    private List<TransportService> transportServices;
    private List<CarBrand> carBrands;
    private List<CarBrand> truckBrands;
    private List<CarBrand> evacuatorBrands;
    private Map<CarBrand, List<CarModel>> carModels;
    private Map<CarBrand, List<CarModel>> truckModels;
    private Map<CarBrand, List<CarModel>> evacuatorModels;
    private List<CarColor> carColors;
    private List<CarBodyType> carBodyTypes;
    private volatile List<Document> documents;
    private volatile List<Report> reports;
    private CurrentOrders currentOrders;
    private PreliminaryOrders preliminaryOrders;
    private MyPreliminaryOrders myPreliminaryOrders;
    private DriverPreliminaryOrders driverPreliminaryOrders;
    /**
     * Two epoch-millisecond values used as the date range for the finished-orders filter; onCreate
     * starts both ends at today's local midnight.
     */
    private long[] rangeFinished;
    private Map<Integer, String> orderStates;
    private volatile boolean preliminaryOpen;
    private volatile boolean financesOpen;
    private volatile boolean profileOpen;
    private volatile boolean reportsOpen;
    private volatile boolean orderOpen;
    private volatile int orderOpenId;
    private List<AdditionalService> driverAdditionalServices;
    private List<AdditionalService> carAdditionalServices;
    private volatile Double balance, rating;
    private volatile Date blockAt;
    /**
     * Each setter that compares the old value with the new one holds its own lock, so the check,
     * the write and the notification happen as one step.
     */
    private Object balanceMutex = new Object();
    private Object ratingMutex = new Object();
    private Object blockAtMutex = new Object();
    /**
     * Set when the driver asks to end the shift; cleared once the shift is off or when finishing
     * is denied.
     */
    private volatile boolean leaveShift;
    // -1 marks that no location has been written yet
    private volatile double lastLat = -1;
    private volatile double lastLng = -1;

    private int lastVersion;
    private String url;
    private Date updateBefore;
    private ArrayList<DispatcherRating> dispatcherRatings;

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public void setLastStartShiftRequest(StartShiftRequest req) {
        this.lastStartShiftRequest = req;
    }

    /**
     * Compares by identity, so a request that finishes late cannot clear a newer request stored in
     * the meantime with setLastStartShiftRequest.
     */
    public void removeLastStartShiftRequest(StartShiftRequest req) {
        if (lastStartShiftRequest == req) {
            lastStartShiftRequest = null;
        }
    }

    public StartShiftRequest getLastStartShiftRequest() {
        return lastStartShiftRequest;
    }

    private volatile String referralLink;

    public String getReferralLink() {
        return referralLink;
    }

    public void setReferralLink(String referralLink) {
        this.referralLink = referralLink;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("API", "STDriverApp.onCreate");

        // ACRA is initialised before anything else so that a crash in the setup below is still
        // reported.
        ACRA.init(this);

        // These objects must exist before any setter runs, since many setters call eventManager
        // and setOnShift uses currentOrders.
        dbHelper = new DBHelper(this);
        currentOrders = new CurrentOrders();
        preliminaryOrders = new PreliminaryOrders();
        myPreliminaryOrders = new MyPreliminaryOrders();
        driverPreliminaryOrders = new DriverPreliminaryOrders();

        eventManager = new EventManager(this);

        // Truncating to midnight makes the default finished-orders range cover only the current
        // day, for example both ends at 00:00:00.000 local time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        rangeFinished = new long[]{
                cal.getTime().getTime(),
                cal.getTime().getTime()};

        // Only creation and destruction are tracked, so each flag means an instance of that screen
        // exists, not that it is in front; classes are matched exactly, so subclasses are not
        // counted.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity.getClass().equals(PreliminaryActivity.class)) {
                    preliminaryOpen = true;
                } else if (activity.getClass().equals(FinancesActivity.class)) {
                    financesOpen = true;
                } else if (activity.getClass().equals(ProfileActivity.class)) {
                    profileOpen = true;
                } else if (activity.getClass().equals(VideoReportActivity.class)) {
                    reportsOpen = true;
                } else if (activity.getClass().equals(OrderActivity.class)) {
                    orderOpen = true;
                    // The id of the order shown is taken from the launching intent, with 0 when
                    // the "orderId" extra is absent; 0 is also the value reset on destroy.
                    orderOpenId = activity.getIntent().getIntExtra("orderId", 0);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity.getClass().equals(PreliminaryActivity.class)) {
                    preliminaryOpen = false;
                } else if (activity.getClass().equals(FinancesActivity.class)) {
                    financesOpen = false;
                } else if (activity.getClass().equals(ProfileActivity.class)) {
                    profileOpen = false;
                } else if (activity.getClass().equals(VideoReportActivity.class)) {
                    reportsOpen = false;
                } else if (activity.getClass().equals(OrderActivity.class)) {
                    orderOpen = false;
                    orderOpenId = 0;
                }
            }
        });

        // WebView remote debugging is turned on only for debuggable builds, and only where the API
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // On Android 8.0 and later notifications need a channel, so the channel with
        // Constants.NOTIFICATION_CHANNEL_ID is created here before anything posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, "ST Driver", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Step Taxi Driver");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Any previous receiver is unregistered first so that repeated calls do not leave several
     * receivers registered; a failing unregister is logged and ignored.
     */
    public void enableSMSReceiver(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;

        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        smsReceiver = new SMSReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, filter);
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    /**
     * Unregisters the receiver if there is one and drops the listener, so later passwords are
     * ignored until enableSMSReceiver or setPasswordListener is called again.
     */
    public void disableSMSReceiver() {
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        smsReceiver = null;
        passwordListener = null;
    }

    /**
     * Passes the password to the current listener; when none is set the password is dropped.
     */
    public void passwordReceived(String password) {
        if (passwordListener != null) {
            passwordListener.onPassword(password);
        }
    }

    public Date getDateUnblock() {
        return dateUnblock;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public CurrentOrders getCurrentOrders() {
        return currentOrders;
    }

    public PreliminaryOrders getPreliminaryOrders() {
        return preliminaryOrders;
    }

    public MyPreliminaryOrders getMyPreliminaryOrders() {
        return myPreliminaryOrders;
    }

    public DriverPreliminaryOrders getDriverPreliminaryOrders() {
        return driverPreliminaryOrders;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.i("API", "STDriverApp.onTerminate");
    }

    /**
     * Resolves the application from whichever kind of context is given: activities and services
     * through getApplication, an Application by direct cast, and any other context through
     * getApplicationContext.
     */
    public static STDriverApp getApplication(Context context) {
        if (context instanceof Activity) {
            return (STDriverApp) ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            return (STDriverApp) ((Service) context).getApplication();
        } else if (context instanceof Application) {
            return (STDriverApp) context;
        } else {
            return (STDriverApp) context.getApplicationContext();
        }
    }

    /**
     * The event manager is notified on every call, even when the value does not change.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        eventManager.notifyLoggedIn(loggedIn);
        Log.i("API", "loggedIn = " + loggedIn);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The block state is stored first; the unblock date and the documents-timed-out flag are only
     * updated when a message is given, and notification happens only if notify is true.
     */
    public void setBlocked(boolean blocked, boolean notify, final String message) {
        this.blocked = blocked;
        Log.i("API", "blocked = " + blocked);

        if (message != null) {
            try {
                // The date is parsed from the message text starting at index 8 with
                // Constants.sdfSource; a short or unparsable message leaves dateUnblock null.
                dateUnblock = Constants.sdfSource.parse(message.substring(8));
            } catch (Exception e) {
                dateUnblock = null;
            }
            Log.i("API", "dateUnblock: " + dateUnblock);

            try {
                // The flag is true when the character right after the first semicolon is '1', for
                // example a message ending in ";1"; a parse error is logged and keeps the previous
                // flag.
                documentsTimedOut = message.charAt(message.indexOf(";") + 1) == '1';
                Log.i("API", "documentsTimedOut: " + documentsTimedOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (notify) {
            eventManager.notifyBlocked();
        }
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean haveDocumentsTimedOut() {
        return documentsTimedOut;
    }

    public void setProfileIncomplete(boolean incomplete) {
        this.profileIncomplete = incomplete;
        Log.i("API", "profileIncomplete = " + incomplete);
    }

    public boolean isProfileIncomplete() {
        return profileIncomplete;
    }

    /**
     * Listeners hear about the shift only when its value actually changes; repeating the same
     * value notifies nobody.
     */
    public void setOnShift(boolean onShift, boolean timedOut) {
        boolean changed = this.onShift != onShift;
        this.onShift = onShift;

        if (changed) {
            eventManager.notifyShiftChanged(onShift);
            if (!onShift) {
                // Clearing the current orders is posted to the main thread, so the clear and its
                // notification run on the UI thread even when this method is called from a
                // background thread.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        currentOrders.clear();
                        eventManager.notifyCurrentOrdersChanged();
                    }
                });
            }
        }

        // A shift that ends by timeout asks for a new shift: setOnShift(false, true) sets
        // demandShift, and a later setOnShift(true, ...) clears it again.
        if (!onShift && timedOut) {
            if (!demandShift) {
                demandShift = true;
            }
        }
        if (demandShift && onShift) {
            demandShift = false;
        }
        // A pending request to leave the shift is done once the shift is off.
        if (leaveShift && !onShift) {
            leaveShift = false;
        }
    }

    /**
     * The server refused to end the shift, so the pending leave request is dropped and listeners
     * are told.
     */
    public void shiftFinishDenied() {
        leaveShift = false;
        eventManager.notifyShiftFinishBlocked();
    }

    public boolean isOnShift() {
        return onShift;
    }

    public boolean doDemandShift() {
        return demandShift;
    }

    public boolean doLeaveShift() {
        return leaveShift;
    }

    /**
     * Stores the chosen car before raising demandShift, so code that sees the demand can read the
     * car id from getCarOnShift.
     */
    public void setDemandShift(int carId) {
        this.carOnShift = carId;
        this.demandShift = true;
    }

    public int getCarOnShift() {
        return carOnShift;
    }

    public void denyDemandShift() {
        demandShift = false;
    }

    public void setLeaveShift() {
        leaveShift = true;
    }

    /**
     * The coordinates are kept in memory for getLastLocation and the full location is also stored
     * through the database helper.
     */
    void writeLocation(Location location) {
        lastLat = location.getLatitude();
        lastLng = location.getLongitude();
        dbHelper.writeLocation(location);
    }

    /**
     * Returns null until writeLocation has been called, since both coordinates start at -1.
     */
    public LatLng getLastLocation() {
        if (lastLat == -1 || lastLng == -1) {
            return null;
        }
        return new LatLng(lastLat, lastLng);
    }

    public DBHelper getDbHelper() {
        return dbHelper;
    }

    public SQLiteDatabase getDatabase() {
        return dbHelper.getDatabase();
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * setProfile must be called before this when logged in, because the car list of the profile is
     * read here.
     */
    public void setProfileLoaded(boolean profileLoaded) {
        if (profileLoaded && loggedIn) {
            truckOrTowtruckDriver = false;
            // The flag is recomputed from scratch: a driver with any car of service type 2 or 3
            // counts, matching the truck and evacuator ids used in getCarBrands.
            for (Car car : profile.getCars()) {
                if (car.getCarTransportServiceTypeId() == 2
                        || car.getCarTransportServiceTypeId() == 3) {
                    truckOrTowtruckDriver = true;
                }
            }
        }
        this.profileLoaded = profileLoaded;

        // The incomplete-profile notification is sent on every call while the flag is set, whether
        // the profile is loaded or not.
        if (profileIncomplete) {
            eventManager.notifyProfileIncomplete();
        }
    }

    public boolean isProfileLoaded() {
        return profileLoaded;
    }

    public boolean isTruckOrTowtruckDriver() {
        return truckOrTowtruckDriver;
    }

    public void setReportsLoaded(boolean reportsLoaded) {
        this.reportsLoaded = reportsLoaded;
    }

    public boolean isReportsLoaded() {
        return reportsLoaded;
    }

    public void setTransportServices(List<TransportService> transportServices) {
        this.transportServices = transportServices;
    }

    /**
     * Setting a brand list also starts an empty model map for it, so setCarModels and getCarModels
     * must only be used after setCarBrands; the truck and evacuator setters follow the same order.
     */
    public void setCarBrands(List<CarBrand> carBrands) {
        this.carBrands = carBrands;
        carModels = new HashMap<>();
    }

    public void setTruckBrands(List<CarBrand> truckBrands) {
        this.truckBrands = truckBrands;
        truckModels = new HashMap<>();
    }

    public void setEvacuatorBrands(List<CarBrand> evacuatorBrands) {
        this.evacuatorBrands = evacuatorBrands;
        evacuatorModels = new HashMap<>();
    }

    public void setCarColors(List<CarColor> carColors) {
        this.carColors = carColors;
    }

    /**
     * The list is stored before notifying, so listeners that read getDocuments see the new list.
     */
    public void setDocuments(List<Document> documents) {
        this.documents = documents;
        eventManager.notifyDocumentsUpdated();
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
        eventManager.notifyReportsUpdated();
    }

    public void setDriverAdditionalServices(List<AdditionalService> services) {
        this.driverAdditionalServices = services;
    }

    public void setCarAdditionalServices(List<AdditionalService> services) {
        this.carAdditionalServices = services;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public List<Report> getReports() {
        return reports;
    }

    /**
     * Picks required documents that are either not uploaded or explicitly marked not fine; a
     * document whose isFine is null is not counted, as Boolean.FALSE.equals is false for null.
     */
    public List<Document> getWantedDocuments() {
        List<Document> wantedDocuments = new ArrayList<>();
        if (documents != null) {
            for (Document document : documents) {
                if (document.isRequired() && (!document.isLoaded() || Boolean.FALSE.equals(document.isFine()))) {
                    wantedDocuments.add(document);
                }
            }
        }
        return wantedDocuments;
    }

    public List<TransportService> getTransportServices() {
        return transportServices;
    }

    public List<CarColor> getCarColors() {
        return carColors;
    }

    /**
     * Id 1 gives car brands, 2 truck brands and 3 evacuator brands; any other id falls back to car
     * brands.
     */
    public List<CarBrand> getCarBrands(int transportServiceId) {
        switch (transportServiceId) {
            case 1:
                return carBrands;
            case 2:
                return truckBrands;
            case 3:
                return evacuatorBrands;
            default:
                return carBrands;
        }
    }

    public List<CarBrand> getTruckBrands() {
        return truckBrands;
    }

    public List<CarBrand> getEvacuatorBrands() {
        return evacuatorBrands;
    }

    public void setCarModels(CarBrand carBrand, List<CarModel> carModels) {
        this.carModels.put(carBrand, carModels);
    }

    public List<CarModel> getCarModels(CarBrand carBrand) {
        return carModels.get(carBrand);
    }

    public void setTruckModels(CarBrand carBrand, List<CarModel> truckModels) {
        this.truckModels.put(carBrand, truckModels);
    }

    public List<CarModel> getTruckModels(CarBrand carBrand) {
        // Unlike the car and evacuator getters, this one returns null instead of failing when
        // setTruckBrands has not been called yet.
        return truckModels == null ? null : truckModels.get(carBrand);
    }

    public void setEvacuatorModels(CarBrand carBrand, List<CarModel> evacuatorModels) {
        this.evacuatorModels.put(carBrand, evacuatorModels);
    }

    public List<CarModel> getEvacuatorModels(CarBrand carBrand) {
        return evacuatorModels.get(carBrand);
    }

    public void setCarBodyTypes(List<CarBodyType> carBodyTypes) {
        this.carBodyTypes = carBodyTypes;
    }

    public List<CarBodyType> getCarBodyTypes() {
        return carBodyTypes;
    }

    /**
     * Builds a new list on each call from 1980 up to and including the current calendar year, so
     * the list grows by one each new year.
     */
    public List<Integer> getCarYears() {
        List<Integer> years = new ArrayList<>();
        for (int i = 1980; i <= Calendar.getInstance().get(Calendar.YEAR); ++i){
            years.add(i);
        }
        return years;
    }

    /**
     * Builds the seat choices 2 through 15 inclusive, 14 values in all.
     */
    public List<Integer> getCarSeats() {
        List<Integer> seats = new ArrayList<>();
        for (int i = 2; i <= 15; ++i){
            seats.add(i);
        }
        return seats;
    }

    /**
     * A null date clears updateBefore; a date that fails to parse is logged and leaves the
     * previous updateBefore as it was, because the assignment never runs.
     */
    public void setUpdateInfo(int version, String url, String dateUpdate) {
        this.lastVersion = version;
        this.url = url;
        try {
            updateBefore = dateUpdate == null ? null : Constants.sdfSource.parse(dateUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An update is offered only when the server's version number is strictly higher than the
     * installed version from Tools.getAppVersion.
     */
    public boolean updateAvailable() {
        return lastVersion > Tools.getAppVersion(this);
    }

    /**
     * Integer division truncates toward zero: 150,000 ms left gives 150 s and then 2 minutes; a
     * deadline in the past gives a negative count.
     */
    public long minutesToUpdate() {
        return (updateBefore.getTime() - System.currentTimeMillis()) / 1000 / 60;
    }

    public String getUpdateURL() {
        return url;
    }

    /**
     * Returns an empty string both when no state names have been loaded and when the state id has
     * no name.
     */
    public String stateName(int state) {
        if (orderStates == null) {
            return "";
        }
        String s = orderStates.get(state);
        return s != null ? s : "";
    }

    public void setOrderStates(Map<Integer, String> orderStates) {
        this.orderStates = orderStates;
    }

    public boolean isPreliminaryOpen() {
        return preliminaryOpen;
    }

    public boolean isFinancesOpen() {
        return financesOpen;
    }

    public boolean isProfileOpen() {
        return profileOpen;
    }

    public boolean isReportsOpen() {
        return reportsOpen;
    }

    public boolean isOrderOpen() {
        return orderOpen;
    }

    public int getOpenedOrderId() {
        return orderOpenId;
    }

    public Double getBalance() {
        return balance;
    }

    /**
     * The first value always counts as a change because balance starts null; after that, setting
     * 100.0 when the balance is already 100.0 sends no notification.
     */
    public void setBalance(double newBalance) {
        synchronized (balanceMutex) {
            boolean changed = balance == null || balance != newBalance;
            balance = newBalance;
            if (changed) {
                eventManager.notifyBalanceUpdate(newBalance);
            }
        }
    }

    public Double getRating() {
        return rating;
    }

    /**
     * Works like setBalance: the first rating always notifies, and later calls notify only when
     * the value differs.
     */
    public void setRating(double newRating) {
        synchronized (ratingMutex) {
            boolean changed = rating == null || rating != newRating;
            rating = newRating;
            if (changed) {
                eventManager.notifyRatingUpdate(newRating);
            }
        }
    }

    public void setDispatcherRates(ArrayList<DispatcherRating> dispatcherRatings) {
        this.dispatcherRatings = dispatcherRatings;
    }

    public ArrayList<DispatcherRating> getDispatcherRatings() {
        return dispatcherRatings;
    }

    /**
     * The player releases itself when playback finishes, so callers do not have to keep a
     * reference to it.
     */
    public static void playSound(Context context, int resourceId) {
        final MediaPlayer mp = MediaPlayer.create(context, resourceId);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mp.release();
            }
        });
        mp.start();
    }

    public static void vibrate(Context context) {
        Vibrator v = (Vibrator)context.getSystemService(VIBRATOR_SERVICE);
        if (v != null) {
            // The pattern starts at once, then gives three 300 ms pulses with 200 ms pauses
            // between them, 1300 ms in all; -1 means it plays once without repeating.
            long[] pattern = {0, 300, 200, 300, 200, 300};
            v.vibrate(pattern, -1);
        }
    }

    public List<AdditionalService> getDriverAdditionalServices() {
        return driverAdditionalServices;
    }

    /**
     * Searches only the driver's additional services, returning the first one with the id, or null
     * when none matches or the list is not loaded.
     */
    public AdditionalService getAdditionalServiceById(int id) {
        if (driverAdditionalServices == null) {
            return null;
        }
        for (AdditionalService additionalService : driverAdditionalServices) {
            if (additionalService.getId() == id) {
                return additionalService;
            }
        }
        return null;
    }

    public List<AdditionalService> getCarAdditionalServices() {
        return carAdditionalServices;
    }

    /**
     * The array is stored as given, so a caller that later changes its elements also changes the
     * filter.
     */
    public void setFinishedDateFilter(long[] rangeFinished) {
        this.rangeFinished = rangeFinished;
    }

    public long[] getFinishedDateFilter() {
        return rangeFinished;
    }

    public String getOfficePhone() {
        return "5550123";
    }

    /**
     * The write takes blockAtMutex; getBlockAt reads the volatile field without the lock.
     */
    public void setBlockAt(Date blockAt) {
        synchronized (blockAtMutex) {
            this.blockAt = blockAt;
        }
    }

    public Date getBlockAt() {
        return blockAt;
    }
}
