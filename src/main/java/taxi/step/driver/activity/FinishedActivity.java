/*
 * Lists finished orders, lets the driver filter them by date and opens one order's details on tap.
 * refresh() fetches orders with FinishedOrdersRequest on a background thread, and on success asks
 * FinishedOrderAdapter to reload on the UI thread. The refreshing flag blocks overlapping requests
 * and drives a spinning refresh icon in the toolbar. DateFilter reports range changes through
 * onFilterChanged, which pushes the dates into the adapter. The date range is kept across
 * recreation as two epoch-millisecond values.
 */
package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Date;
import java.util.List;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.FinishedOrderAdapter;
import taxi.step.driver.api.order.FinishedOrdersRequest;
import taxi.step.driver.event.FilterChangedListener;
import taxi.step.driver.widget.DateFilter;

public class FinishedActivity extends BaseActivity implements FilterChangedListener {

    private ListView   lvOrders;
    private DateFilter dateFilter;

    private FinishedOrderAdapter finishedOrderAdapter;

    private View    refreshView;
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        dateFilter = (DateFilter) findViewById(R.id.targetDateFilter);
        dateFilter.setOnChanged(this);

        lvOrders = (ListView) findViewById(R.id.lvOrders);
        lvOrders.setAdapter(finishedOrderAdapter = new FinishedOrderAdapter(this));
        lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.i("API", "Открыть заказ " + id);
                Intent intent = new Intent(FinishedActivity.this, FinishedOrderActivity.class);
                // The row id from the adapter becomes the long orderId extra that
                // FinishedOrderActivity looks up.
                intent.putExtra("orderId", id);
                startActivity(intent);
            }
        });

        // Only a fresh start fetches orders and applies the range stored in STDriverApp. After
        // recreation, onRestoreInstanceState restores the range from the bundle and no fetch is
        // made.
        if (savedInstanceState == null) {
            refresh();
            // Применяем сохранённый фильтр по датам.
            long[] range = STDriverApp.getApplication(this).getFinishedDateFilter();
            dateFilter.setRange(range);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_finished).setVisible(false);
        MenuItem miRefresh = menu.findItem(R.id.menu_refresh);
        miRefresh.setVisible(true);
        // The action view is taken again on every menu preparation. animateRefresh restarts the
        // spin here because a refresh started in onCreate begins before the menu and its view
        // exist.
        refreshView = miRefresh.getActionView();

        animateRefresh();

        return true;
    }

    private void animateRefresh() {
        Log.i("API", "animateRefresh");
        // Does nothing until both a refresh is running and the toolbar view is known.
        if (refreshing && refreshView != null) {
            // One full turn about the view's centre every 500 ms, repeated without end at constant
            // speed until clearAnimation is called.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                                                                  Animation.RELATIVE_TO_SELF, 0.5f,
                                                                  Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(500L);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            // Начинаем проворачивать изображение.
            refreshView.startAnimation(rotateAnimation);

            Log.i("API", "Animation started");
        }
    }

    @Override
    protected void refresh() {

        // A second call while a request is in flight returns at once, so this method never starts
        // overlapping FinishedOrdersRequest threads.
        if (refreshing) return;

        refreshing = true;
        animateRefresh();

        new Thread(new Runnable() {
            @Override
            public void run() {
                new FinishedOrdersRequest(FinishedActivity.this) {
                    @Override
                    public void onSuccess(Object message) {
                        super.onSuccess(message);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishedOrderAdapter.refresh();
                            }
                        });
                    }
                }.execute();
                // Posted after execute() returns, whether or not onSuccess ran, so the icon stops
                // and refresh() is usable again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshView != null) refreshView.clearAnimation();
                        refreshing = false;
                    }
                });

            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Очищаем стек MainActivity.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void onFilterChanged(Date dateFrom, Date dateTo) {
        finishedOrderAdapter.setFilter(dateFrom, dateTo);
        finishedOrderAdapter.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<Date> range = dateFilter.getRange();
        // Stored as {fromMillis, toMillis}, or null when the filter has no range;
        // onRestoreInstanceState reads it back with getLongArray.
        outState.putSerializable("dates", range == null ? null : new long[]{range.get(0).getTime(), range.get(1).getTime()});
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        dateFilter.setRange(savedInstanceState.getLongArray("dates"));
    }
}
