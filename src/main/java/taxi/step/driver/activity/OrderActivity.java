package taxi.step.driver.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import taxi.step.driver.R;

/**
 * Экран заказа. Пока только каркас: разметка и тулбар (нужен BaseActivity для подзаголовка).
 */
public class OrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
    }
}
