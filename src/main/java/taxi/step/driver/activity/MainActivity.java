/*
 * Shows the driver's current orders and a shift button. Starting a shift with one configured car
 * sends a StartShiftRequest at once; with several cars it opens a context menu whose items lead
 * back to car ids through menuItem2CarId. Start and finish requests run on new threads and post
 * their UI effects back with runOnUiThread or a main-looper Handler. While resumed, the activity
 * is registered with the app's EventManager, and shift or order events relabel the button and
 * toggle the spinning indicator shown when on shift with no orders. A flag lets the
 * wanted-documents warning be shown again after recreation.
 */
package taxi.step.driver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import taxi.step.driver.CoreService;
import taxi.step.driver.EventManager;
import taxi.step.driver.LocationSendingService;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.CurrentOrderAdapter;
import taxi.step.driver.adapter.OrderAdapter;
import taxi.step.driver.api.FinishShiftRequest;
import taxi.step.driver.api.StartShiftRequest;
import taxi.step.driver.data.Profile;
import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.Document;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.OrdersChangedListener;
import taxi.step.driver.event.ShiftChangedListener;
import taxi.step.driver.event.ShiftFinishBlockedListener;
import taxi.step.driver.event.UpdateAvailableListener;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.Tools;
import taxi.step.driver.widget.ProgressButton;

public class MainActivity extends BaseActivity implements ShiftChangedListener, 
                                                          OrdersChangedListener, 
                                                          UpdateAvailableListener,
                                                          ShiftFinishBlockedListener {
    private final static String LOG_TAG = "STDriver-MainActivity";
    private static final String DOCUMENTS_NOT_FINE_DIALOG = "documentsNotFineDialog";
    private ProgressButton bnShift;
    private ListView lvOrders;
    private LinearLayout llSearchInfo;
    private ImageView ivCircle;
    /**
     * One full turn around the image centre, 1500 ms per turn, repeated without end; it is started
     * and cleared only by updateSearchInfo.
     */
    RotateAnimation circleAnimation;
    /**
     * True from the moment the documents dialog starts being built until its dismiss listener
     * runs; it is saved in onSaveInstanceState so onRestoreInstanceState can show the dialog
     * again.
     */
    private boolean documentsNotFineDialog;
    /**
     * Filled in onCreateContextMenu with one entry per car item, keyed by the MenuItem object
     * itself, and read in onContextItemSelected to find the car to start the shift with.
     */
    private HashMap<MenuItem,Integer> menuItem2CarId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        menuItem2CarId = new HashMap<>();

        Log.i("API", "Стартуем сервис");
        // Both services are started on every onCreate; calling startService on a service that is
        // already running only delivers another start command and does not create a second
        // instance.
        startService(new Intent(this, CoreService.class));
        startService(new Intent(this, LocationSendingService.class));
        
        setContentView(R.layout.activity_main);
        
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        lvOrders = (ListView)findViewById(R.id.lvOrders);
        // The field type is OrderAdapter, but onOrdersChanged casts the list adapter to
        // ArrayAdapter<Order>, so CurrentOrderAdapter has to stay an ArrayAdapter subclass or that
        // cast fails.
        final OrderAdapter orderAdapter = new CurrentOrderAdapter(this);
        lvOrders.setAdapter(orderAdapter);
        lvOrders.setOnItemClickListener(new ListView.OnItemClickListener() {
        
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = orderAdapter.getItem(position);
                // A tap on a missing order, or on one whose data is not ready yet, is ignored, so
                // OrderActivity is opened only with the id of an order whose dataReady is true.
                if (order == null || !order.dataReady()) {
                    return;
                }
                Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                intent.putExtra("orderId", order.getId());
                startActivity(intent);
            }
        });
        
        bnShift = (ProgressButton) findViewById(R.id.bnShift);
        // Registering the button is what makes openContextMenu below work, and it also opens the
        // same menu on a long press; the menu items are rebuilt in onCreateContextMenu every time.
        registerForContextMenu(bnShift);
        
        bnShift.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "bnShift onClick");
                // The click toggles between the two states. On shift it asks to finish. Off shift
                // it picks a car: for example, a profile with 2 cars opens the car menu, 1 car
                // starts the shift right away with that car's id, and 0 cars or a null list shows
                // a toast instead.
                boolean onShift = STDriverApp.getApplication(MainActivity.this).isOnShift();
                if (onShift) {
                    finishShift();
                }
                else {
                    Profile profile = STDriverApp.getApplication(MainActivity.this).getProfile();
                    if (profile == null) {
                        Toast.makeText(MainActivity.this, 
                                        "Профиль еще не загружен", 
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    ArrayList<Car> cars = profile.getCars();
                    Log.i(LOG_TAG, "bnShift onClick: cars num = " + (cars != null ? cars.size() : 0));
                    if (cars != null && cars.size() == 1) {
                        startShift(cars.get(0).getCarId());
                    }
                    else if (cars != null && cars.size()>1) {
                        Log.i(LOG_TAG, "opening context menu");
                        MainActivity.this.openContextMenu(bnShift);
                    }
                    else {
                        Toast.makeText(MainActivity.this, 
                                        "Нет сконфигурированных автомобилей для выхода на смену", 
                                        Toast.LENGTH_LONG).show();
                        Log.e(LOG_TAG, "no cars configured");
                    }
                }
            }
        });
        
        // savedInstanceState is null only on a fresh creation, so a rotation does not try again;
        // addShortcutIcon also stops by itself once its preference flag is set.
        if (savedInstanceState == null) {
            // add the shortcut
            addShortcutIcon();
        }
        
        llSearchInfo = (LinearLayout) findViewById(R.id.llSearchInfo);
        ivCircle = (ImageView) findViewById(R.id.ivCircle);
        // RELATIVE_TO_SELF with 0.5 on both axes puts the pivot at the centre of the image, so it
        // spins in place.
        circleAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        circleAnimation.setInterpolator(new LinearInterpolator());
        circleAnimation.setDuration(1500);
        circleAnimation.setRepeatCount(Animation.INFINITE);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu_current entry on this screen; findItem has to find that id, or setVisible
        // would be called on null.
        menu.findItem(R.id.menu_current).setVisible(false);
        return true;
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("API", "onResume");
        
        // Listeners are added here and removed in onPause, so events reach the activity only while
        // it is in the foreground. The preliminary-orders listener and the current-orders listener
        // both end in onOrdersChanged.
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addShiftChangedListener(this);
        eventManager.addCurrentOrdersChangedListener(this);
        eventManager.setUpdateAvailableListener(this);
        eventManager.addShiftFinishBlockedListener(this);
        eventManager.addDriverPreliminaryOrdersChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeShiftChangedListener(this);
        eventManager.removeCurrentOrdersChangedListener(this);
        // The update listener sits in a single slot (set and remove take no listener), unlike the
        // add/remove pairs around it.
        eventManager.removeUpdateAvailableListener();
        eventManager.removeShiftFinishBlockedListener(this);
        eventManager.removeDriverPreliminaryOrdersChangedListener(this);
    }
    
    @Override
    public void onShiftChanged(final boolean onShift) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                bnShift.actionFinished();
                bnShift.setText(onShift ? "Завершить смену" : "Начать смену");
                updateSearchInfo();
            }
        });
    }
    
    /**
     * Shows the spinning search block only when the app reports being on shift and the order list
     * is empty. Otherwise it stops the animation and hides the block with INVISIBLE, which keeps
     * its space in the layout.
     */
    private void updateSearchInfo() {
        boolean onShift = STDriverApp.getApplication(MainActivity.this).isOnShift();
        if (onShift && lvOrders.getAdapter().isEmpty()) {
            llSearchInfo.setVisibility(View.VISIBLE);
            ivCircle.startAnimation(circleAnimation);
        }
        else {
            ivCircle.clearAnimation();
            llSearchInfo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onOrdersChanged() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // No order data comes with the event; the list is only told to redraw, and the
                // empty check in updateSearchInfo is redone afterwards.
                ArrayAdapter<Order> arrayAdapter = (ArrayAdapter<Order>) lvOrders.getAdapter();
                arrayAdapter.notifyDataSetChanged();
                updateSearchInfo();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity together with the activities below it in the task
        // that share its affinity, so Back leaves the app instead of returning to an earlier
        // screen.
        finishAffinity();
    }
    
    /**
     * Lists each wanted document and the time left until blockAt, formatted by
     * Tools.getTimeoutString from the millisecond difference; for example, a blockAt one hour from
     * now gives 3600000 ms. Any exception raised while building or showing the dialog is printed
     * and not rethrown.
     */
    private void showDocumentsNotFineDialog() {
        try {
            // Set before building, so a state save while the dialog is shown records it; it is
            // reset only by the dismiss listener below.
            documentsNotFineDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ST Driver");
            List<Document> documents = STDriverApp.getApplication(this).getWantedDocuments();
            StringBuilder sb = new StringBuilder("У Вас не загружены или отклонены следующие документы:\n");
            for (Document doc : documents) {
                sb.append(" - " + doc + "\n");
            }
            sb.append("Если Вы не исправите это, Вы будете заблокированы через " + Tools.getTimeoutString(STDriverApp.getApplication(this).getBlockAt().getTime() - System.currentTimeMillis()));
            builder.setMessage(sb.toString());
            // OK with a null listener just dismisses the dialog, which fires the dismiss listener
            // and clears the flag.
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    documentsNotFineDialog = false;
                }
            });
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DOCUMENTS_NOT_FINE_DIALOG, documentsNotFineDialog);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The dialog is rebuilt rather than restored, so the time left is recomputed from the
        // current clock.
        if (savedInstanceState.getBoolean(DOCUMENTS_NOT_FINE_DIALOG)) {
            showDocumentsNotFineDialog();
        }
    }

    @Override
    public void onUpdateAvailable() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                showUpdateDialog();
            }
        });
    }
    
    private void addShortcutIcon() {
        // getPreferences is private to this activity. Once shortCutAdded is true, no further
        // install broadcast is sent, even after a new install of the icon would be wanted.
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences.getBoolean(Constants.shortCutAdded, false)) {
            return;
        }

        // now create the shortcut
        Intent shortcutIntent = new Intent(getApplicationContext(), StartActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(), R.drawable.ic_launcher));
        // duplicate=false asks the launcher not to add a second icon with the same name.
        addIntent.putExtra("duplicate", false);
        // The shortcut is requested through the launcher's INSTALL_SHORTCUT broadcast; the flag
        // below is stored after sending, whether or not any launcher acted on it.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
        
        preferences.edit().putBoolean(Constants.shortCutAdded, true).apply();
    }
    
    @Override
    public void onShiftFinishBlocked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, 
                                "Нельзя завершить смену, если есть текущие заказы", 
                                Toast.LENGTH_LONG).show();
                bnShift.actionFinished();
            }
        });
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Log.i(LOG_TAG, "onCreateContextMenu");
        Profile profile = STDriverApp.getApplication(this).getProfile();
        if (profile == null) {
            return;
        }
        ArrayList<Car> cars = profile.getCars();
        if (cars != null && cars.size()>1) {
            menu.setHeaderTitle("Выберите автомобиль для выхода на смену");
            MenuItem menuItem;
            for (Car car : cars) {
                menuItem = menu.add(Menu.NONE, v.getId(), 0, car.getRegistrationPlate());
                menuItem2CarId.put(menuItem, car.getCarId());
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Integer idCar = menuItem2CarId.get(item);
        if (idCar != null) {
            startShift(idCar);
        }
      return true;
    }
    
    /**
     * Puts the button into its busy state, then on a new thread checks for wanted documents and
     * sends StartShiftRequest. The documents dialog is only a warning and the request is executed
     * either way: for example, two wanted documents and a non-null blockAt post the dialog and
     * still start the shift.
     */
    private void startShift(final int idCar) {
        Log.i(LOG_TAG, "startShift");
        bnShift.actionStarted();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                List<Document> wanted = STDriverApp.getApplication(MainActivity.this).getWantedDocuments();
                Date blockAt = STDriverApp.getApplication(MainActivity.this).getBlockAt();
                Log.i(LOG_TAG, "Wanted: " + wanted + "; blockAT: " + blockAt);
                if (wanted.size() > 0 && blockAt != null) {
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            showDocumentsNotFineDialog();
                        }
                    });
                }
                new StartShiftRequest(MainActivity.this, idCar) {
                    
                    @Override
                    protected void onSuccess(Object message) {
                        super.onSuccess(message);
                        // The location-settings check is posted to the main looper instead of
                        // being run on the callback's own thread, and coreService is checked for
                        // null before use.
                        new Handler(getMainLooper()).post(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (coreService != null) {
                                    coreService.checkLocationSettings();
                                }
                            }
                        });
                    }
                    
                    @Override
                    protected void onFail(Object message) {
                        super.onFail(message);
                        // Устаревшая версия или нехватка баланса: только останавливаем индикатор
                        if ("Outdated version".equals(message) || "BALANCE UNDERFLOW".equals(message)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bnShift.actionFinished();
                                }
                            });
                        }
                        else {
                            // Any other failure message passes the car id to setDemandShift on the
                            // app object; this branch does not reset the button itself.
                            STDriverApp.getApplication(MainActivity.this).setDemandShift(idCar);
                        }
                            
                    }
                    
                    @Override
                    protected void onFault() {
                        super.onFault();
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                // A fault makes the same setDemandShift call as onFail, but posted
                                // to the UI thread.
                                STDriverApp.getApplication(MainActivity.this).setDemandShift(idCar);
                            }
                        });
                    }
                }.execute();
            }
        }).start();
    }
    
    /**
     * Unlike startShift, the button is not put into its busy state here. The request runs on a new
     * thread, and onSuccess does nothing in this activity.
     */
    private void finishShift() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                new FinishShiftRequest(MainActivity.this) {
                    
                    @Override
                    protected void onSuccess(Object message) {
                    }
                    
                    @Override
                    protected void onFail(final Object message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The null check guards equals. Only a CURRENT ORDERS reply keeps
                                // the driver on shift and resets the button; any other failure,
                                // and any fault, calls setLeaveShift on the app object.
                                if (message != null && message.equals("CURRENT ORDERS")) {
                                    Toast.makeText(MainActivity.this, 
                                                    "Нельзя завершить смену, если есть текущие заказы", 
                                                    Toast.LENGTH_LONG).show();
                                    bnShift.actionFinished();
                                }
                                else {
                                    STDriverApp.getApplication(MainActivity.this).setLeaveShift();
                                }
                            }
                        });
                    }
                    
                    @Override
                    protected void onFault() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                STDriverApp.getApplication(MainActivity.this).setLeaveShift();
                            }
                        });
                    }
                }.execute();
            }
        }).start();
    }
}
