/*
 * Shows preliminary orders in two tabs, free orders and the driver's own, each backed by its own
 * adapter and ListView. Tapping a row whose data is ready opens OrderActivity with the order id
 * and a type flag that says which list it came from. While resumed, the activity listens for
 * changes to both order sets; any change refreshes both adapters and writes each list's item count
 * into its tab title. Back returns to an existing MainActivity rather than the previous screen.
 */
package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.MyPreliminaryOrderAdapter;
import taxi.step.driver.adapter.OrderAdapter;
import taxi.step.driver.adapter.PreliminaryOrderAdapter;
import taxi.step.driver.data.OrderType;
import taxi.step.driver.entity.Order;
import taxi.step.driver.event.OrdersChangedListener;

public class PreliminaryActivity extends BaseActivity implements OrdersChangedListener {

    private ListView lvOrders;
    private ListView lvMyOrders;
    /**
     * Kept as a field because onOrdersChanged needs the tab widget to rewrite the titles.
     */
    TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preliminary);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        lvOrders = (ListView)findViewById(R.id.lvOrders);
        // Final so the anonymous click listener can capture it.
        final OrderAdapter orderAdapter = new PreliminaryOrderAdapter(this);
        lvOrders.setAdapter(orderAdapter);
        lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = orderAdapter.getItem(position);
                // Taps on rows whose data is not ready yet are ignored.
                if (order.dataReady()) {
                    Intent intent = new Intent(PreliminaryActivity.this, OrderActivity.class);
                    intent.putExtra("orderId", order.getId());
                    // Only free orders also pass the transport service type id; the "my orders"
                    // branch below leaves it out.
                    intent.putExtra("preliminary", OrderType.PRELIMINARY);
                    intent.putExtra("transportServiceTypeId", order.getIdTransportServiceType());
                    startActivity(intent);
                }
            }
        });

        lvMyOrders = (ListView)findViewById(R.id.lvMyOrders);
        final OrderAdapter myOrderAdapter = new MyPreliminaryOrderAdapter(this);
        lvMyOrders.setAdapter(myOrderAdapter);
        lvMyOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = myOrderAdapter.getItem(position);
                if (order.dataReady()) {
                    Intent intent = new Intent(PreliminaryActivity.this, OrderActivity.class);
                    intent.putExtra("orderId", order.getId());
                    intent.putExtra("preliminary", OrderType.MY_PRELIMINARY);
                    startActivity(intent);
                }
            }
        });

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must come before addTab when the TabHost is taken from a layout by id.
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setIndicator("Свободные");
        // Each tab's content is one of the two list views already in the layout, so switching tabs
        // switches which list is shown.
        tabSpec.setContent(R.id.lvOrders);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setIndicator("Мои");
        tabSpec.setContent(R.id.lvMyOrders);
        tabHost.addTab(tabSpec);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_preliminary);
        item.setVisible(false);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        // One callback serves both sets: a change to either one calls onOrdersChanged, which
        // refreshes both lists.
        eventManager.addPreliminaryOrdersChangedListener(this);
        eventManager.addMyPreliminaryOrdersChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removePreliminaryOrdersChangedListener(this);
        eventManager.removeMyPreliminaryOrdersChangedListener(this);
    }

    @Override
    public void onOrdersChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The casts rely on both list adapters being ArrayAdapter instances.
                Log.i("API", "Changed");
                ((ArrayAdapter)lvOrders.getAdapter()).notifyDataSetChanged();
                ((ArrayAdapter)lvMyOrders.getAdapter()).notifyDataSetChanged();

                TextView tv;
                // Titles are found by tab position, 0 for the first tab added and 1 for the
                // second; with 3 free orders the first title ends in "(3)".
                tv = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                tv.setText("Свободные (" + lvOrders.getAdapter().getCount() + ")");
                tv = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                tv.setText("Мои (" + lvMyOrders.getAdapter().getCount() + ")");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Goes to an existing MainActivity with CLEAR_TOP instead of the default back behaviour.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
