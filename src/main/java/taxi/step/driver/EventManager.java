/*
 * Collects every change notification for the driver app in one place, grouped by topic: shift,
 * balance, rating, messages, files, reports, block state, several order collections, location,
 * login, news and generic EventType events. Other code calls a notify method when a value changes,
 * and that method loops over the listeners registered for the topic. Most add methods also push
 * the current value to the new listener at once, reading it from the object returned by
 * STDriverApp.getApplication, its database helper or the default shared preferences, so a screen
 * is filled without waiting for the next change. Three topics keep a pending value when nobody is
 * listening (generic events, the new-order id and the update flag) and hand it to the next
 * listener that registers.
 */
package taxi.step.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import taxi.step.driver.entity.Order;
import taxi.step.driver.event.ActionsListener;
import taxi.step.driver.event.BalanceListener;
import taxi.step.driver.event.BlockedListener;
import taxi.step.driver.event.CRUpdatedListener;
import taxi.step.driver.event.DocumentsUpdatedListener;
import taxi.step.driver.event.EventListener;
import taxi.step.driver.event.EventType;
import taxi.step.driver.event.FileLoadedListener;
import taxi.step.driver.event.LocationListener;
import taxi.step.driver.event.LoggedInListener;
import taxi.step.driver.event.MessageListener;
import taxi.step.driver.event.NeedToSendLocationListener;
import taxi.step.driver.event.NewOrderListener;
import taxi.step.driver.event.NewsListener;
import taxi.step.driver.event.OrderListener;
import taxi.step.driver.event.OrdersChangedListener;
import taxi.step.driver.event.ProfileIncompleteListener;
import taxi.step.driver.event.RatingListener;
import taxi.step.driver.event.ReportLoadedListener;
import taxi.step.driver.event.ReportsUpdatedListener;
import taxi.step.driver.event.ShiftChangedListener;
import taxi.step.driver.event.ShiftFinishBlockedListener;
import taxi.step.driver.event.TransactionsListener;
import taxi.step.driver.event.UpdateAvailableListener;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.Tools;

/**
 * Each topic has its own collection, and every list-based add method checks contains before
 * adding, so registering the same listener twice keeps one entry but still repeats the immediate
 * state push that some add methods perform.
 */
public class EventManager {

    private static final String LOG_TAG = "STDriver-EventManager";
    /**
     * Used to reach the application object for current state, the power service for screen state,
     * and default shared preferences for the CR flag.
     */
    private Context context;
    private List<ShiftChangedListener> shiftChangedListeners;
    private List<ShiftFinishBlockedListener> shiftFinishBlockedListeners;
    private List<ProfileIncompleteListener> profileIncompleteListeners;
    private List<BalanceListener> balanceListeners;
    private List<RatingListener> ratingListeners;
    private List<MessageListener> messageListeners;
    private List<TransactionsListener> transactionsListeners;
    private List<FileLoadedListener> fileLoadedListeners;
    private List<ReportLoadedListener> reportLoadedListeners;
    private List<BlockedListener> blockedListeners;
    private List<DocumentsUpdatedListener> documentsUpdatedListeners;
    private List<ReportsUpdatedListener> reportsUpdatedListeners;
    private List<NewsListener> newsListeners;
    private List<ActionsListener> actionsListeners;
    private List<CRUpdatedListener> crUpdatedListeners;
    private List<OrdersChangedListener> currentOrdersChangedListeners;
    private List<OrderListener> currentOrderListeners;
    private List<OrdersChangedListener> preliminaryOrdersChangedListeners;
    private List<OrderListener> preliminaryOrderListeners;
    private List<OrdersChangedListener> myPreliminaryOrdersChangedListeners;
    private List<OrderListener> myPreliminaryOrderListeners;
    private List<OrdersChangedListener> driverPreliminaryOrdersChangedListeners;
    private List<OrderListener> driverPreliminaryOrderListeners;
    private List<LocationListener> locationListeners;
    private List<LoggedInListener> loggedInListeners;
    /**
     * Single-slot listeners: setting one replaces the previous one rather than adding to a list.
     */
    private NewOrderListener newOrderListener;
    private NewOrderListener newOrderListenerInSleep;
    private List<NeedToSendLocationListener> needToSendLocationListeners;

    /**
     * Sets are created lazily, on the first add for a type, so a missing key and an empty set both
     * mean nobody is listening.
     */
    private Map<EventType, Set<EventListener>> eventListeners;
    /**
     * Event types raised while they had no listener; as a set, it keeps at most one pending
     * instance per type, however often the event was raised.
     */
    private Set<EventType> delayedEvents;

    /**
     * True when an update notice is still owed to a listener, either because none was set or
     * because the five-hour throttle held it back.
     */
    private boolean updateAvailable;
    private UpdateAvailableListener updateAvailableListener;
    /**
     * Epoch milliseconds of the last delivered update notice; it starts at 0, so the first notice
     * after start-up passes the throttle at once.
     */
    private long lastUpdateNotification;

    /**
     * Order id used as a wildcard, but only by the my-preliminary order methods; the other order
     * lists compare it like any ordinary id.
     */
    public final static int ALL_ORDERS = -1;

    /**
     * The id of a new order that arrived while no main new-order listener was set, or null; a
     * later arrival overwrites an earlier one, so only the latest is kept.
     */
    private Integer newOrderId;

    /**
     * All collections start empty and are never null, so the add, remove and notify methods need
     * no null checks on them.
     */
    public EventManager(Context context) {
        this.context = context;
        shiftChangedListeners = new ArrayList<ShiftChangedListener>();
        shiftFinishBlockedListeners = new ArrayList<ShiftFinishBlockedListener>();
        profileIncompleteListeners = new ArrayList<ProfileIncompleteListener>();
        balanceListeners = new ArrayList<BalanceListener>();
        ratingListeners = new ArrayList<RatingListener>();
        messageListeners = new ArrayList<MessageListener>();
        transactionsListeners = new ArrayList<TransactionsListener>();
        fileLoadedListeners = new ArrayList<FileLoadedListener>();
        reportLoadedListeners = new ArrayList<ReportLoadedListener>();
        blockedListeners = new ArrayList<BlockedListener>();
        documentsUpdatedListeners = new ArrayList<DocumentsUpdatedListener>();
        reportsUpdatedListeners = new ArrayList<ReportsUpdatedListener>();
        newsListeners = new ArrayList<NewsListener>();
        actionsListeners = new ArrayList<ActionsListener>();
        crUpdatedListeners = new ArrayList<CRUpdatedListener>();
        currentOrdersChangedListeners = new ArrayList<OrdersChangedListener>();
        currentOrderListeners = new ArrayList<OrderListener>();
        preliminaryOrdersChangedListeners = new ArrayList<OrdersChangedListener>();
        preliminaryOrderListeners = new ArrayList<OrderListener>();
        myPreliminaryOrdersChangedListeners = new ArrayList<OrdersChangedListener>();
        myPreliminaryOrderListeners = new ArrayList<OrderListener>();
        driverPreliminaryOrdersChangedListeners = new ArrayList<OrdersChangedListener>();
        driverPreliminaryOrderListeners = new ArrayList<OrderListener>();
        locationListeners = new ArrayList<LocationListener>();
        loggedInListeners = new ArrayList<LoggedInListener>();
        needToSendLocationListeners = new ArrayList<NeedToSendLocationListener>();
        eventListeners = new HashMap<EventType, Set<EventListener>>();
        delayedEvents = new HashSet<EventType>();
    }

    /**
     * Registers into the per-type set; a HashSet already ignores duplicates, so the contains check
     * only avoids a redundant add.
     */
    public void addEventListener(EventListener listener, EventType eventType) {
        Set<EventListener> listeners = eventListeners.get(eventType);
        if (listeners == null) {
            listeners = new HashSet<EventListener>();
            listeners.add(listener);
            eventListeners.put(eventType, listeners);
        } else {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        // deliver an event that was raised while nobody was listening
        if (delayedEvents.contains(eventType)) {
            // The pending event goes only to the listener being added, and is then cleared, so a
            // second listener added later does not receive it again.
            listener.onEvent(eventType);
            delayedEvents.remove(eventType);
        }
    }

    /**
     * Removing from a type that was never registered, or removing an unknown listener, does
     * nothing.
     */
    public void removeEventListener(EventListener listener, EventType eventType) {
        Set<EventListener> listeners = eventListeners.get(eventType);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns true when at least one listener received the event; the order of delivery follows
     * HashSet iteration and is not defined.
     */
    public boolean notifyEvent(EventType eventType) {
        boolean notified = false;
        Set<EventListener> listeners = eventListeners.get(eventType);
        if (listeners != null) {
            for (EventListener listener : listeners) {
                listener.onEvent(eventType);
                notified = true;
            }
        }
        // keep the event until a listener is added
        if (!notified) {
            // A registered but empty set also lands here, so the event is still parked. For
            // example, notifyEvent(X) with no listeners returns false and stores X, and a later
            // addEventListener(l, X) calls l.onEvent(X) once.
            delayedEvents.add(eventType);
        }
        return notified;
    }

    public void addShiftChangedListener(ShiftChangedListener listener) {
        if (!shiftChangedListeners.contains(listener)) {
            shiftChangedListeners.add(listener);
        }
        // Pushes the current shift state even when the listener was already registered, so calling
        // add again acts as a refresh.
        listener.onShiftChanged(STDriverApp.getApplication(context).isOnShift());
    }

    public void removeShiftChangedListener(ShiftChangedListener listener) {
        shiftChangedListeners.remove(listener);
    }

    /**
     * Package-private: only code in this package can announce a shift change, and the new status
     * is passed in rather than read back from the application.
     */
    void notifyShiftChanged(boolean status) {
        for (ShiftChangedListener listener: shiftChangedListeners) {
            listener.onShiftChanged(status);
        }
    }

    /**
     * Unlike shift listeners, nothing is delivered on registration; these listeners hear only
     * later notifyShiftFinishBlocked calls.
     */
    public void addShiftFinishBlockedListener(ShiftFinishBlockedListener listener) {
        if (!shiftFinishBlockedListeners.contains(listener)) {
            shiftFinishBlockedListeners.add(listener);
        }
    }

    public void removeShiftFinishBlockedListener(ShiftFinishBlockedListener listener) {
        shiftFinishBlockedListeners.remove(listener);
    }

    public void addBalanceListener(BalanceListener listener) {
        if (!balanceListeners.contains(listener)) {
            balanceListeners.add(listener);
        }
        // A null balance means no value is known yet, and the new listener simply waits for the
        // next notifyBalanceUpdate.
        Double balance = STDriverApp.getApplication(context).getBalance();
        if (balance != null) {
            listener.onBalanceUpdate(balance.doubleValue());
        }
    }

    public void removeBalanceListener(BalanceListener listener) {
        balanceListeners.remove(listener);
    }

    void notifyBalanceUpdate(double balance) {
        for (BalanceListener listener: balanceListeners) {
            listener.onBalanceUpdate(balance);
        }
    }

    public void addRatingListener(RatingListener listener) {
        if (!ratingListeners.contains(listener)) {
            ratingListeners.add(listener);
        }
        // Same rule as balance: a null rating skips the immediate callback.
        Double rating = STDriverApp.getApplication(context).getRating();
        if (rating != null) {
            listener.onRatingUpdate(rating.doubleValue());
        }
    }

    public void removeRatingListener(RatingListener listener) {
        ratingListeners.remove(listener);
    }

    void notifyRatingUpdate(double rating) {
        for (RatingListener listener: ratingListeners) {
            listener.onRatingUpdate(rating);
        }
    }

    public void addMessageListener(MessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
        // The unread count comes from the database each time, so the new listener sees the stored
        // count even if no message event has fired.
        int count = STDriverApp.getApplication(context).getDbHelper().getNewMessageCount();
        listener.onMessage(count);
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public void notifyMessage() {
        // The count is read once and shared by all listeners, so every listener in one pass gets
        // the same number.
        int count = STDriverApp.getApplication(context).getDbHelper().getNewMessageCount();
        for (MessageListener listener: messageListeners) {
            listener.onMessage(count);
        }
    }

    /**
     * Transactions, file-loaded and report-loaded listeners receive no initial call; they react
     * only to the matching notify method.
     */
    public void addTransactionsListener(TransactionsListener listener) {
        if (!transactionsListeners.contains(listener)) {
            transactionsListeners.add(listener);
        }
    }

    public void removeTransactionsListener(TransactionsListener listener) {
        transactionsListeners.remove(listener);
    }

    public void notifyTransaction() {
        for (TransactionsListener listener: transactionsListeners) {
            listener.onTransaction();
        }
    }

    public void addFileLoadedListener(FileLoadedListener listener) {
        if (!fileLoadedListeners.contains(listener)) {
            fileLoadedListeners.add(listener);
        }
    }

    public void removeFileLoadedListener(FileLoadedListener listener) {
        fileLoadedListeners.remove(listener);
    }

    public void notifyFileLoaded() {
        for (FileLoadedListener listener: fileLoadedListeners) {
            listener.onFileLoaded();
        }
    }

    public void addReportLoadedListener(ReportLoadedListener listener) {
        if (!reportLoadedListeners.contains(listener)) {
            reportLoadedListeners.add(listener);
        }
    }

    public void removeReportLoadedListener(ReportLoadedListener listener) {
        reportLoadedListeners.remove(listener);
    }

    public void notifyReportLoaded() {
        for (ReportLoadedListener listener: reportLoadedListeners) {
            listener.onReportLoaded();
        }
    }

    public void addProfileIncompleteListener(ProfileIncompleteListener listener) {
        if (!profileIncompleteListeners.contains(listener)) {
            profileIncompleteListeners.add(listener);
        }
        // The callback fires only when the profile has loaded and is incomplete; before loading,
        // the listener stays silent until notifyProfileIncomplete.
        if (STDriverApp.getApplication(context).isProfileLoaded()
                && STDriverApp.getApplication(context).isProfileIncomplete()) {
            listener.onProfileIncomplete();
        }
    }

    public void removeProfileIncompleteListener(ProfileIncompleteListener listener) {
        profileIncompleteListeners.remove(listener);
    }

    void notifyProfileIncomplete() {
        for (ProfileIncompleteListener listener: profileIncompleteListeners) {
            listener.onProfileIncomplete();
        }
    }

    public void addBlockedListener(BlockedListener listener) {
        if (!blockedListeners.contains(listener)) {
            blockedListeners.add(listener);
        }
        // Always delivers the current blocked flag, true or false, so a listener can both set and
        // clear its blocked UI from this one callback.
        listener.onBlocked(STDriverApp.getApplication(context).isBlocked());
    }

    public void removeBlockedListener(BlockedListener listener) {
        blockedListeners.remove(listener);
    }

    void notifyBlocked() {
        for (BlockedListener listener: blockedListeners) {
            // The flag is re-read from the application for each listener instead of being passed
            // in, so notifyBlocked reports whatever state is current at the time of the call.
            listener.onBlocked(STDriverApp.getApplication(context).isBlocked());
        }
    }

    /**
     * Replaces any earlier update listener. If a notice is pending, it is delivered here at once
     * without the five-hour throttle, and the flag is cleared.
     */
    public void setUpdateAvailableListener(UpdateAvailableListener listener) {
        updateAvailableListener = listener;
        if (updateAvailable) {
            updateAvailable = false;
            listener.onUpdateAvailable();
        }
    }

    /**
     * Clearing the listener leaves updateAvailable as it is, so a notice raised later is still
     * kept for the next listener that is set.
     */
    public void removeUpdateAvailableListener() {
        updateAvailableListener = null;
    }

    public void notifyUpdateAvailable() {
        // Set first, so the notice survives both a missing listener and a throttled call, and can
        // be delivered later by setUpdateAvailableListener.
        updateAvailable = true;
        if (updateAvailableListener != null) {
            long currentTime = new Date().getTime();
            long diff = currentTime - lastUpdateNotification;
            // notify at most once every five hours
            if (diff >= 5 * 60 * 60 * 1000) {
                updateAvailable = false;
                updateAvailableListener.onUpdateAvailable();
                lastUpdateNotification = new Date().getTime();
            }
        }
    }

    /**
     * Setting the timestamp back to 0 makes the next notifyUpdateAvailable with a listener present
     * pass the throttle at once.
     */
    public void resetUpdateNotificationTimestamp() {
        lastUpdateNotification = 0;
    }

    public void addCurrentOrdersChangedListener(OrdersChangedListener listener) {
        if (!currentOrdersChangedListeners.contains(listener)) {
            currentOrdersChangedListeners.add(listener);
        }
        // This callback carries no data, so listeners must fetch the collection themselves; it
        // tells them to refresh now and again on each change.
        listener.onOrdersChanged();
    }

    public void removeCurrentOrdersChangedListener(OrdersChangedListener listener) {
        currentOrdersChangedListeners.remove(listener);
    }

    public void notifyCurrentOrdersChanged() {
        for (OrdersChangedListener l: currentOrdersChangedListeners) {
            l.onOrdersChanged();
        }
    }

    public void addCurrentOrderListener(OrderListener listener) {
        if (!currentOrderListeners.contains(listener)) {
            currentOrderListeners.add(listener);
        }
        // Looks up the listener's order in the current orders; if the order is not there, the
        // listener is told at once that it is gone, so a screen opened for a finished order can
        // close itself.
        Order order = STDriverApp.getApplication(context).getCurrentOrders().byId(listener.getOrderId());
        if (order == null) {
            Log.i(LOG_TAG, "addCurrentOrderListener: calling onOrderGone");
            listener.onOrderGone(listener.getOrderId());
        } else {
            listener.onOrderChanged(order);
        }
    }

    public void removeCurrentOrderListener(OrderListener listener) {
        currentOrderListeners.remove(listener);
    }

    public void notifyCurrentOrderChanged(Order order) {
        for (OrderListener l: currentOrderListeners) {
            // Only listeners whose order id matches are called; an order change never reaches
            // listeners of other orders.
            if (l.getOrderId() == order.getId()) {
                l.onOrderChanged(order);
            }
        }
    }

    /**
     * Used when an order leaves the current list; this list has no wildcard, so only listeners for
     * that exact id are called.
     */
    public void notifyCurrentOrderGone(int orderId) {
        for (OrderListener l: currentOrderListeners) {
            if (l.getOrderId() == orderId) {
                Log.i(LOG_TAG, "notifyCurrentOrderGone: calling onOrderGone");
                l.onOrderGone(orderId);
            }
        }
    }

    public void addPreliminaryOrdersChangedListener(OrdersChangedListener listener) {
        if (!preliminaryOrdersChangedListeners.contains(listener)) {
            preliminaryOrdersChangedListeners.add(listener);
        }
        listener.onOrdersChanged();
    }

    public void removePreliminaryOrdersChangedListener(OrdersChangedListener listener) {
        preliminaryOrdersChangedListeners.remove(listener);
    }

    public void notifyPreliminaryOrdersChanged() {
        for (OrdersChangedListener l: preliminaryOrdersChangedListeners) {
            l.onOrdersChanged();
        }
    }

    /**
     * Same pattern as current orders, but the lookup is in the preliminary orders collection.
     */
    public void addPreliminaryOrderListener(OrderListener listener) {
        if (!preliminaryOrderListeners.contains(listener)) {
            preliminaryOrderListeners.add(listener);
        }
        Order order = STDriverApp.getApplication(context).getPreliminaryOrders().byId(listener.getOrderId());
        if (order == null) {
            Log.i(LOG_TAG, "addPreliminaryOrderListener: calling onOrderGone");
            listener.onOrderGone(listener.getOrderId());
        } else {
            listener.onOrderChanged(order);
        }
    }

    public void removePreliminaryOrderListener(OrderListener listener) {
        preliminaryOrderListeners.remove(listener);
    }

    public void notifyPreliminaryOrderChanged(Order order) {
        for (OrderListener l: preliminaryOrderListeners) {
            if (l.getOrderId() == order.getId()) {
                l.onOrderChanged(order);
            }
        }
    }

    public void notifyPreliminaryOrderGone(int orderId) {
        for (OrderListener l: preliminaryOrderListeners) {
            if (l.getOrderId() == orderId) {
                Log.i(LOG_TAG, "notifyPreliminaryOrderGone: calling onOrderGone");
                l.onOrderGone(orderId);
            }
        }
    }

    public void addMyPreliminaryOrdersChangedListener(OrdersChangedListener listener) {
        if (!myPreliminaryOrdersChangedListeners.contains(listener)) {
            myPreliminaryOrdersChangedListeners.add(listener);
        }
        listener.onOrdersChanged();
    }

    public void removeMyPreliminaryOrdersChangedListener(OrdersChangedListener listener) {
        myPreliminaryOrdersChangedListeners.remove(listener);
    }

    public void notifyMyPreliminaryOrdersChanged() {
        Log.i(LOG_TAG, "notifyMyPreliminaryOrdersChanged: number of listeners = " + myPreliminaryOrdersChangedListeners.size());
        for (OrdersChangedListener l: myPreliminaryOrdersChangedListeners) {
            l.onOrdersChanged();
        }
    }

    public void addMyPreliminaryOrderListener(OrderListener listener) {
        if (!myPreliminaryOrderListeners.contains(listener)) {
            myPreliminaryOrderListeners.add(listener);
        }
        // A wildcard listener skips the lookup, because no single order matches it; it gets
        // nothing on registration and then hears every change and removal.
        if (listener.getOrderId() != ALL_ORDERS) {
            Order order = STDriverApp.getApplication(context).getMyPreliminaryOrders().byId(listener.getOrderId());
            if (order == null) {
                Log.i(LOG_TAG, "addMyPreliminaryOrderListener: calling onOrderGone for orderId = " + listener.getOrderId());
                listener.onOrderGone(listener.getOrderId());
            } else {
                listener.onOrderChanged(order);
            }
        }
    }

    public void removeMyPreliminaryOrderListener(OrderListener listener) {
        myPreliminaryOrderListeners.remove(listener);
    }

    public void notifyMyPreliminaryOrderChanged(Order order) {
        for (OrderListener l: myPreliminaryOrderListeners) {
            // Both the exact match and the ALL_ORDERS listener are called. For order 42, a
            // listener with id 42 and one with id -1 each get onOrderChanged, while one with id 7
            // does not.
            if (l.getOrderId() == order.getId() || l.getOrderId() == ALL_ORDERS) {
                l.onOrderChanged(order);
            }
        }
    }

    public void notifyMyPreliminaryOrderGone(int orderId) {
        Log.i(LOG_TAG, "notifyMyPreliminaryOrderGone: number of listeners = " + myPreliminaryOrderListeners.size());
        for (OrderListener l: myPreliminaryOrderListeners) {
            if (l.getOrderId() == orderId || l.getOrderId() == ALL_ORDERS) {
                Log.i(LOG_TAG, "notifyMyPreliminaryOrderGone: calling onOrderGone for orderId = " + orderId);
                l.onOrderGone(orderId);
            }
        }
    }

    public void addDriverPreliminaryOrdersChangedListener(OrdersChangedListener listener) {
        if (!driverPreliminaryOrdersChangedListeners.contains(listener)) {
            driverPreliminaryOrdersChangedListeners.add(listener);
        }
        listener.onOrdersChanged();
    }

    public void removeDriverPreliminaryOrdersChangedListener(OrdersChangedListener listener) {
        driverPreliminaryOrdersChangedListeners.remove(listener);
    }

    public void notifyDriverPreliminaryOrdersChanged() {
        for (OrdersChangedListener l: driverPreliminaryOrdersChangedListeners) {
            l.onOrdersChanged();
        }
    }

    /**
     * Same pattern as current orders, with the lookup in the driver preliminary orders collection.
     */
    public void addDriverPreliminaryOrderListener(OrderListener listener) {
        if (!driverPreliminaryOrderListeners.contains(listener)) {
            driverPreliminaryOrderListeners.add(listener);
        }
        Order order = STDriverApp.getApplication(context).getDriverPreliminaryOrders().byId(listener.getOrderId());
        if (order == null) {
            Log.i(LOG_TAG, "addDriverPreliminaryOrderListener: calling onOrderGone");
            listener.onOrderGone(listener.getOrderId());
        } else {
            listener.onOrderChanged(order);
        }
    }

    public void removeDriverPreliminaryOrderListener(OrderListener listener) {
        driverPreliminaryOrderListeners.remove(listener);
    }

    public void notifyDriverPreliminaryOrderChanged(Order order) {
        for (OrderListener l: driverPreliminaryOrderListeners) {
            if (l.getOrderId() == order.getId()) {
                l.onOrderChanged(order);
            }
        }
    }

    public void notifyDriverPreliminaryOrderGone(int orderId) {
        for (OrderListener l: driverPreliminaryOrderListeners) {
            if (l.getOrderId() == orderId) {
                Log.i(LOG_TAG, "addDriverPreliminaryOrderListener: calling onOrderGone");
                l.onOrderGone(orderId);
            }
        }
    }

    /**
     * Replaces any previous main new-order listener. A parked order id is delivered at once and
     * then cleared, so it is handed over only once.
     */
    public void setNewOrderListener(NewOrderListener listener) {
        newOrderListener = listener;
        Log.i(LOG_TAG, "setNewOrderListener");
        if (newOrderId != null) {
            Log.i(LOG_TAG, "setNewOrderListener: calling onNewOrder");
            // Foreground and screen state are measured now, at delivery, not when the order
            // arrived, so they describe the moment the listener was attached.
            boolean foreground = Tools.isAppOnForeground(context);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean screenOn = pm.isScreenOn();
            listener.onNewOrder(newOrderId, foreground, screenOn);
            newOrderId = null;
        }
    }

    public void removeNewOrderListener() {
        newOrderListener = null;
    }

    /**
     * The sleep listener is used only as a fallback in notifyNewOrder, and nothing parked is
     * replayed when it is set.
     */
    public void setNewOrderListenerInSleep(NewOrderListener listener) {
       newOrderListenerInSleep = listener;
        Log.i(LOG_TAG, "setNewOrderListenerInSleep");
    }

    public void removeNewOrderListenerInSleep() {
        newOrderListenerInSleep = null;
    }

    public boolean hasNewOrderListener() {
        return newOrderListener != null;
    }

    /**
     * With a main listener set, only that listener is called. Without one, the id is parked for
     * setNewOrderListener and the sleep listener, if any, is also called, so both may see the same
     * order.
     */
    public void notifyNewOrder(int orderId, boolean foreground, boolean screenWasOn) {
        Log.i(LOG_TAG, "notifyNewOrder()");
        if (newOrderListener != null) {
            newOrderListener.onNewOrder(orderId, foreground, screenWasOn);
        } else {
            newOrderId = orderId;
        }
        // Checked after parking, so the sleep listener runs only when no main listener existed,
        // and the id stays parked for a later setNewOrderListener.
        if (newOrderListener == null && newOrderListenerInSleep != null) {
            newOrderListenerInSleep.onNewOrder(orderId, foreground, screenWasOn);
        }
    }

    public void addDocumentsUpdatedListener(DocumentsUpdatedListener listener) {
        if (!documentsUpdatedListeners.contains(listener)) {
            documentsUpdatedListeners.add(listener);
        }
    }

    public void removeDocumentsUpdatedListener(DocumentsUpdatedListener listener) {
        documentsUpdatedListeners.remove(listener);
    }

    void notifyDocumentsUpdated() {
        for (DocumentsUpdatedListener listener: documentsUpdatedListeners) {
            listener.onDocumentsUpdated();
        }
    }

    public void addReportsUpdatedListener(ReportsUpdatedListener listener) {
        if (!reportsUpdatedListeners.contains(listener)) {
            reportsUpdatedListeners.add(listener);
        }
    }

    public void removeReportsUpdatedListener(ReportsUpdatedListener listener) {
        reportsUpdatedListeners.remove(listener);
    }

    void notifyReportsUpdated() {
        for (ReportsUpdatedListener listener: reportsUpdatedListeners) {
            listener.reportsUpdated();
        }
    }

    public void addNewsListener(NewsListener listener) {
        if (!newsListeners.contains(listener)) {
            newsListeners.add(listener);
        }
        // Calling notifyNews here sends the fresh unread count to every registered news listener,
        // not only the new one.
        notifyNews();
    }

    public void removeNewsListener(NewsListener listener) {
        newsListeners.remove(listener);
    }

    public void notifyNews() {
        int count = STDriverApp.getApplication(context).getDbHelper().getNewNewsCount();
        for (NewsListener listener: newsListeners) {
            listener.onNews(count);
        }
    }

    public void addActionsListener(ActionsListener listener) {
        if (!actionsListeners.contains(listener)) {
            actionsListeners.add(listener);
        }
        // As with news, adding one actions listener re-notifies every actions listener with the
        // current count from the database.
        notifyActions();
    }

    public void removeActionsListener(ActionsListener listener) {
        actionsListeners.remove(listener);
    }

    public void notifyActions() {
        int count = STDriverApp.getApplication(context).getDbHelper().getNewActionsCount();
        for (ActionsListener listener: actionsListeners) {
            listener.onActions(count);
        }
    }

    public void addCRUpdatedListener(CRUpdatedListener listener) {
        if (!crUpdatedListeners.contains(listener)) {
            crUpdatedListeners.add(listener);
        }
        // As with news and actions, adding one CR listener re-delivers the stored flag to all CR
        // listeners.
        notifyCRUpdated();
    }

    /**
     * Location listeners get no position on registration; they wait for the next
     * notifyLocationChanged.
     */
    public void addLocationListener(LocationListener locationListener) {
        if (!locationListeners.contains(locationListener)) {
            locationListeners.add(locationListener);
        }
    }

    public void notifyLocationChanged(Location location) {
        for (LocationListener listener: locationListeners) {
            listener.onLocationChanged(location);
        }
    }

    public void removeLocationListener(LocationListener locationListener) {
        locationListeners.remove(locationListener);
    }

    public void removeCRUpdatedListener(CRUpdatedListener listener) {
        crUpdatedListeners.remove(listener);
    }

    public void notifyCRUpdated() {
        for (CRUpdatedListener listener : crUpdatedListeners) {
            // The flag is read from default shared preferences under Constants.CR_UPDATED and
            // treated as false when the key is absent.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            listener.onCRUpdated(prefs.getBoolean(Constants.CR_UPDATED, false));
        }
    }

    void notifyShiftFinishBlocked() {
        for (ShiftFinishBlockedListener listener: shiftFinishBlockedListeners) {
            listener.onShiftFinishBlocked();
        }
    }

    public void addLoggedInListener(LoggedInListener listener) {
        if (!loggedInListeners.contains(listener)) {
            loggedInListeners.add(listener);
        }
        // Pushes the current login state at once, so a listener can decide right away whether to
        // show logged-in or logged-out views.
        listener.onLogin(STDriverApp.getApplication(context).isLoggedIn());
    }

    public void removeLoggedInListener(LoggedInListener listener) {
        loggedInListeners.remove(listener);
    }

    /**
     * The login state is passed in by the caller rather than read back from the application,
     * unlike the initial push in addLoggedInListener.
     */
    void notifyLoggedIn(boolean loggedIn) {
        for (LoggedInListener listener: loggedInListeners) {
            listener.onLogin(loggedIn);
        }
    }

    public void addNeedToSendLocationListener(NeedToSendLocationListener listener) {
        if (!needToSendLocationListeners.contains(listener)) {
            needToSendLocationListeners.add(listener);
        }
    }

    public void removeNeedToSendLocationListener(NeedToSendLocationListener listener) {
        needToSendLocationListeners.remove(listener);
    }

    /**
     * Needing and no longer needing to send location are two separate callbacks on the same
     * listener list, and neither is called on registration.
     */
    public void notifyNeedToSendLocation() {
        for (NeedToSendLocationListener listener: needToSendLocationListeners) {
            listener.onNeedToSendLocation();
        }
    }

    public void notifyNoNeedToSendLocation() {
        for (NeedToSendLocationListener listener: needToSendLocationListeners) {
            listener.onNoNeedToSendLocation();
        }
    }
}
