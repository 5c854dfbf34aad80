/*
 * Shows one finished order's details as text. The orderId extra, 0 when missing, is looked up with
 * the database helper's getFinishedOrder, and the view receives order.forDetails(this). When no
 * order is found, the text view keeps its layout content.
 */
package taxi.step.driver.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Order;

public class FinishedOrderActivity extends BaseActivity {

	private TextView tvOrder;
	private long orderId;
	private int preliminary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finished_order);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

		tvOrder = (TextView) findViewById(R.id.tvOrder);

		orderId = getIntent().getLongExtra("orderId", 0);
		Order order = STDriverApp.getApplication(this).getDbHelper().getFinishedOrder(orderId);
		if (order != null) tvOrder.setText(order.forDetails(this));
	}

}
