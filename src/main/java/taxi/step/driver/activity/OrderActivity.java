package taxi.step.driver.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.Request;
import taxi.step.driver.api.order.action.DriverPreliminaryOrderDeniedRequest;
import taxi.step.driver.api.order.action.DriverPreliminaryOrderTakenRequest;
import taxi.step.driver.api.order.action.GoneOrderStateRequest;
import taxi.step.driver.api.order.action.OrderConfirmedRequest;
import taxi.step.driver.api.order.action.OrderDeniedRequest;
import taxi.step.driver.api.order.action.OrderInvitationRequest;
import taxi.step.driver.api.order.action.OrderOnBoardRequest;
import taxi.step.driver.api.order.action.OrderPerformedRequest;
import taxi.step.driver.api.order.action.PreliminaryOrderDeniedRequest;
import taxi.step.driver.api.order.action.PreliminaryOrderTakenRequest;
import taxi.step.driver.api.order.action.SetLastRequest;
import taxi.step.driver.data.OrderType;
import taxi.step.driver.data.Orders;
import taxi.step.driver.data.Profile;
import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.OrderListener;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.Tools;

/**
 * Экран одного заказа: текущего, свободного предварительного, своего предварительного или
 * предварительного заказа водителя. Пока экран на переднем плане, он слушает свой заказ в его
 * списке и показывает кнопки для его типа и статуса. Каждая кнопка шлёт свой запрос в отдельном
 * потоке, а после ответа экран перерисовывается (запросы меняют статус заказа молча).
 */
public class OrderActivity extends BaseActivity implements OrderListener {

    private static final String LOG_TAG = "STDriver-OrderActivity";

    private TextView tvInfo;
    private TextView tvOrder;
    private Button bnAccept;
    private Button bnDecline;
    private Button bnInvitation;
    private Button bnOnBoard;
    private Button bnPerformed;
    private Button bnLast;
    private Button bnTake;
    private Button bnRefuse;
    private Button bnClose;

    private int orderId;
    /**
     * The list the order is looked for in. It changes when the order moves: a taken free order
     * becomes "my", and a preliminary order can become a current one.
     */
    private OrderType orderType;
    private int transportServiceTypeId;
    private boolean foreground;
    private boolean screenWasOn;

    /**
     * The last order object received from the list. It stays after the order has gone, so its
     * details can still be shown.
     */
    private Order order;
    private boolean gone;
    private Integer goneState;
    private boolean goneStateRequested;
    /**
     * True while an action request is running. The action buttons are disabled meanwhile.
     */
    private boolean busy;
    private boolean resumed;
    private boolean resumedOnce;

    private Handler handler;
    private Runnable offerTimer;

    /**
     * Maps each car chooser menu item to its car id, as in MainActivity.
     */
    private HashMap<MenuItem, Integer> menuItem2CarId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        menuItem2CarId = new HashMap<>();
        handler = new Handler();

        Intent intent = getIntent();
        orderId = intent.getIntExtra("orderId", 0);
        // Без типа заказ считается текущим (так его открывают MainActivity и BaseActivity.onNewOrder).
        orderType = (OrderType) intent.getSerializableExtra("preliminary");
        if (orderType == null) {
            orderType = OrderType.CURRENT;
        }
        transportServiceTypeId = intent.getIntExtra("transportServiceTypeId", 0);
        foreground = intent.getBooleanExtra(Constants.IntentExtra.FOREGROUND, true);
        screenWasOn = intent.getBooleanExtra(Constants.IntentExtra.SCREEN_WAS_ON, true);
        Log.i(LOG_TAG, "onCreate: orderId = " + orderId + ", type = " + orderType);

        // Экран был выключен: показываем заказ поверх блокировки и включаем экран.
        if (!screenWasOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvOrder = (TextView) findViewById(R.id.tvOrder);
        bnAccept = (Button) findViewById(R.id.bnAccept);
        bnDecline = (Button) findViewById(R.id.bnDecline);
        bnInvitation = (Button) findViewById(R.id.bnInvitation);
        bnOnBoard = (Button) findViewById(R.id.bnOnBoard);
        bnPerformed = (Button) findViewById(R.id.bnPerformed);
        bnLast = (Button) findViewById(R.id.bnLast);
        bnTake = (Button) findViewById(R.id.bnTake);
        bnRefuse = (Button) findViewById(R.id.bnRefuse);
        bnClose = (Button) findViewById(R.id.bnClose);

        bnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(orderType == OrderType.DRIVER_RPELIMINARY
                        ? new DriverPreliminaryOrderTakenRequest(OrderActivity.this, orderId)
                        : new OrderConfirmedRequest(OrderActivity.this, orderId));
            }
        });
        bnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(orderType == OrderType.DRIVER_RPELIMINARY
                        ? new DriverPreliminaryOrderDeniedRequest(OrderActivity.this, orderId)
                        : new OrderDeniedRequest(OrderActivity.this, orderId));
            }
        });
        bnInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(new OrderInvitationRequest(OrderActivity.this, orderId));
            }
        });
        bnOnBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(new OrderOnBoardRequest(OrderActivity.this, orderId));
            }
        });
        bnPerformed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(new OrderPerformedRequest(OrderActivity.this, orderId));
            }
        });
        bnLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order != null) {
                    act(new SetLastRequest(OrderActivity.this, orderId, !order.isLast()));
                }
            }
        });
        // Как кнопка смены в MainActivity: при нескольких машинах выбор открывается контекстным меню.
        registerForContextMenu(bnTake);
        bnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile profile = STDriverApp.getApplication(OrderActivity.this).getProfile();
                if (profile == null) {
                    Toast.makeText(OrderActivity.this, "Профиль еще не загружен", Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList<Car> cars = profile.getCars(getTransportServiceTypeId());
                if (cars.size() == 1) {
                    act(new PreliminaryOrderTakenRequest(OrderActivity.this, orderId, cars.get(0).getCarId()));
                } else if (cars.size() > 1) {
                    openContextMenu(bnTake);
                } else {
                    Toast.makeText(OrderActivity.this,
                            "Нет автомобилей для этого вида перевозки",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        bnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act(new PreliminaryOrderDeniedRequest(OrderActivity.this, orderId));
            }
        });
        bnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        offerTimer = new Runnable() {
            @Override
            public void run() {
                showOfferTimeout();
            }
        };

        redraw();

        // Only on the first creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra("instant", false)) {
                alert();
            }
            if (intent.getBooleanExtra("showAlert", false)) {
                showReminder();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        addOrderListener();
        resumedOnce = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        removeOrderListener();
        handler.removeCallbacks(offerTimer);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public int getOrderId() {
        return orderId;
    }

    @Override
    public void onOrderChanged(final Order order) {
        // OrderReceivedRequest reports a change from a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderActivity.this.order = order;
                gone = false;
                goneState = null;
                goneStateRequested = false;
                redraw();
            }
        });
    }

    @Override
    public void onOrderGone(int idOrder) {
        Log.i(LOG_TAG, "onOrderGone: " + idOrder);
        // Posted: the listener may be re-registered here, which must not happen inside the
        // EventManager loop that called us. Also, when an order moves between lists, it is added
        // to the other list only by a later post of the same update.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    orderGone();
                }
            }
        });
    }

    /**
     * A resumed OrderActivity is the new-order listener itself. For its own order it only
     * refreshes (and alerts) instead of opening a second screen. Other orders open as usual.
     */
    @Override
    public void onNewOrder(int orderId, boolean foreground, boolean screenWasOn) {
        if (orderId != this.orderId) {
            super.onNewOrder(orderId, foreground, screenWasOn);
            return;
        }
        Log.i(LOG_TAG, "onNewOrder: same order " + orderId);
        // The order is a current one now (for example a preliminary order that has started).
        if (orderType != OrderType.CURRENT
                && STDriverApp.getApplication(this).getCurrentOrders().byId(orderId) != null) {
            if (resumed) {
                switchType(OrderType.CURRENT);
            } else {
                orderType = OrderType.CURRENT;
            }
        }
        redraw();
        // The buffered id delivered by our own first onResume was already alerted in onCreate.
        if (resumedOnce) {
            alert();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v != bnTake) {
            return;
        }
        Profile profile = STDriverApp.getApplication(this).getProfile();
        if (profile == null) {
            return;
        }
        ArrayList<Car> cars = profile.getCars(getTransportServiceTypeId());
        if (cars.size() > 1) {
            menu.setHeaderTitle("Выберите автомобиль для заказа");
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
            act(new PreliminaryOrderTakenRequest(this, orderId, idCar));
        }
        return true;
    }

    private int getTransportServiceTypeId() {
        if (transportServiceTypeId == 0 && order != null) {
            return order.getIdTransportServiceType();
        }
        return transportServiceTypeId;
    }

    private Orders ordersOf(OrderType type) {
        STDriverApp app = STDriverApp.getApplication(this);
        switch (type) {
            case PRELIMINARY:
                return app.getPreliminaryOrders();
            case MY_PRELIMINARY:
                return app.getMyPreliminaryOrders();
            case DRIVER_RPELIMINARY:
                return app.getDriverPreliminaryOrders();
            default:
                return app.getCurrentOrders();
        }
    }

    /**
     * Each add calls onOrderChanged, or onOrderGone when the order is not in that list.
     */
    private void addOrderListener() {
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        switch (orderType) {
            case PRELIMINARY:
                eventManager.addPreliminaryOrderListener(this);
                break;
            case MY_PRELIMINARY:
                eventManager.addMyPreliminaryOrderListener(this);
                break;
            case DRIVER_RPELIMINARY:
                eventManager.addDriverPreliminaryOrderListener(this);
                break;
            default:
                eventManager.addCurrentOrderListener(this);
        }
    }

    private void removeOrderListener() {
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        switch (orderType) {
            case PRELIMINARY:
                eventManager.removePreliminaryOrderListener(this);
                break;
            case MY_PRELIMINARY:
                eventManager.removeMyPreliminaryOrderListener(this);
                break;
            case DRIVER_RPELIMINARY:
                eventManager.removeDriverPreliminaryOrderListener(this);
                break;
            default:
                eventManager.removeCurrentOrderListener(this);
        }
    }

    private void switchType(OrderType type) {
        Log.i(LOG_TAG, "switchType: " + orderType + " -> " + type);
        removeOrderListener();
        orderType = type;
        addOrderListener();
    }

    /**
     * The order left its list. A taken free order moves to "my" and a preliminary order may
     * become a current one: then the screen follows it. Otherwise the order is shown as gone and
     * its final state is asked from the server.
     */
    private void orderGone() {
        STDriverApp app = STDriverApp.getApplication(this);
        if (ordersOf(orderType).byId(orderId) != null) {
            return;
        }
        if (orderType != OrderType.CURRENT && app.getCurrentOrders().byId(orderId) != null) {
            switchType(OrderType.CURRENT);
            return;
        }
        if (orderType == OrderType.PRELIMINARY && app.getMyPreliminaryOrders().byId(orderId) != null) {
            switchType(OrderType.MY_PRELIMINARY);
            return;
        }
        gone = true;
        redraw();
        if (!goneStateRequested) {
            goneStateRequested = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new GoneOrderStateRequest(OrderActivity.this, orderId) {
                        @Override
                        protected void onSuccess(final Object message) {
                            final Integer state = parseState(message);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    goneState = state;
                                    redraw();
                                }
                            });
                        }
                    }.execute();
                }
            }).start();
        }
    }

    /**
     * The reply is {"id_order_state": N}; a bare number is accepted too.
     */
    private static Integer parseState(Object message) {
        try {
            if (message instanceof JSONObject) {
                return ((JSONObject) message).getInt("id_order_state");
            }
            if (message instanceof Number) {
                return ((Number) message).intValue();
            }
            if (message != null) {
                return Integer.parseInt(message.toString().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isOffer() {
        int state = order.getState();
        return (orderType == OrderType.CURRENT || orderType == OrderType.DRIVER_RPELIMINARY)
                && (state == 2 || state == 3);
    }

    private void redraw() {
        handler.removeCallbacks(offerTimer);

        bnAccept.setVisibility(View.GONE);
        bnDecline.setVisibility(View.GONE);
        bnInvitation.setVisibility(View.GONE);
        bnOnBoard.setVisibility(View.GONE);
        bnPerformed.setVisibility(View.GONE);
        bnLast.setVisibility(View.GONE);
        bnTake.setVisibility(View.GONE);
        bnRefuse.setVisibility(View.GONE);
        bnClose.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);

        if (order != null && order.dataReady()) {
            tvOrder.setText(order.forDetails(this));
        } else {
            tvOrder.setText("Заказ №" + orderId);
        }

        if (gone) {
            String info = "Заказ закрыт";
            if (goneState != null) {
                String stateName = STDriverApp.getApplication(this).stateName(goneState);
                if (stateName.length() > 0) {
                    info += ". Статус: " + stateName;
                }
            }
            tvInfo.setText(info);
            tvInfo.setVisibility(View.VISIBLE);
            bnClose.setVisibility(View.VISIBLE);
            return;
        }

        if (order == null || !order.dataReady()) {
            bnClose.setVisibility(View.VISIBLE);
            return;
        }

        int state = order.getState();
        boolean actions = true;
        switch (orderType) {
            case CURRENT:
                if (state == 2 || state == 3) {
                    bnAccept.setVisibility(View.VISIBLE);
                    bnDecline.setVisibility(View.VISIBLE);
                } else if (state == 4) {
                    bnInvitation.setVisibility(View.VISIBLE);
                    bnLast.setVisibility(View.VISIBLE);
                } else if (state == 8 || state == 9) {
                    bnOnBoard.setVisibility(View.VISIBLE);
                    bnLast.setVisibility(View.VISIBLE);
                } else if (state == 10 || state == 13 || state == 14) {
                    bnPerformed.setVisibility(View.VISIBLE);
                    bnLast.setVisibility(View.VISIBLE);
                } else {
                    actions = false;
                }
                break;
            case DRIVER_RPELIMINARY:
                if (state == 2 || state == 3) {
                    bnAccept.setVisibility(View.VISIBLE);
                    bnDecline.setVisibility(View.VISIBLE);
                } else {
                    actions = false;
                }
                break;
            case PRELIMINARY:
                // 4: already taken, waiting for it to move to "my".
                if (state != 4) {
                    bnTake.setVisibility(View.VISIBLE);
                } else {
                    actions = false;
                }
                break;
            case MY_PRELIMINARY:
                // 1: already refused, back in the free pool.
                if (state != 1) {
                    bnRefuse.setVisibility(View.VISIBLE);
                } else {
                    actions = false;
                }
                break;
        }
        if (!actions) {
            bnClose.setVisibility(View.VISIBLE);
        }

        bnLast.setText(order.isLast() ? "Последний заказ: да" : "Последний заказ: нет");

        bnAccept.setEnabled(!busy);
        bnDecline.setEnabled(!busy);
        bnInvitation.setEnabled(!busy);
        bnOnBoard.setEnabled(!busy);
        bnPerformed.setEnabled(!busy);
        bnLast.setEnabled(!busy);
        bnTake.setEnabled(!busy);
        bnRefuse.setEnabled(!busy);

        if (isOffer()) {
            showOfferTimeout();
        }
    }

    /**
     * Time left to accept the offer, refreshed every second while the screen is resumed. When it
     * runs out, Accept and Decline are disabled and the screen can be closed.
     */
    private void showOfferTimeout() {
        handler.removeCallbacks(offerTimer);
        if (order == null || gone || !isOffer()) {
            return;
        }
        String timeout = order.getOfferTimeout();
        if (timeout == null) {
            return;
        }
        tvInfo.setVisibility(View.VISIBLE);
        if (timeout.equals("0:00")) {
            tvInfo.setText("Время на принятие заказа истекло");
            bnAccept.setEnabled(false);
            bnDecline.setEnabled(false);
            bnClose.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setText("На принятие заказа: " + timeout);
            if (resumed) {
                handler.postDelayed(offerTimer, 1000);
            }
        }
    }

    private void alert() {
        STDriverApp.playSound(this, R.raw.alert);
        STDriverApp.vibrate(this);
    }

    /**
     * Reminder that a taken preliminary order starts in about an hour or about six hours.
     */
    private void showReminder() {
        StringBuilder sb = new StringBuilder("Напоминание о предварительном заказе №" + orderId);
        Order myOrder = STDriverApp.getApplication(this).getMyPreliminaryOrders().byId(orderId);
        if (myOrder != null && myOrder.getDateStart() != null) {
            sb.append("\nВремя подачи: " + Constants.sdfShort.format(myOrder.getDateStart()));
            sb.append("\nДо начала заказа: " + Tools.getTimeoutString(myOrder.getDateStart().getTime() - System.currentTimeMillis()));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ST Driver");
        builder.setMessage(sb.toString());
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Back to what was there before the order arrived: if the screen was off, the main screen
     * may let it turn off again; if the app was in the background, the task goes back.
     */
    private void close() {
        if (!screenWasOn) {
            startActivity(new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(Constants.IntentExtra.ALLOW_SCREEN_TURN_OFF, true));
        } else if (foreground && isTaskRoot()) {
            // Opened from a service into an empty task: leave to the main screen.
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        if (!foreground) {
            moveTaskToBack(true);
        }
        finish();
    }

    /**
     * Runs an action request off the UI thread. The requests change the order's state without
     * telling anyone, so the screen redraws itself after the reply.
     */
    private void act(final Request request) {
        busy = true;
        redraw();
        new Thread(new Runnable() {
            @Override
            public void run() {
                request.execute();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        redraw();
                    }
                });
            }
        }).start();
    }
}
