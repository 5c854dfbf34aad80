/*
 * Finances screen with a transaction list backed by TransactionAdapter and buttons that open
 * WebActivity for replenishing or withdrawing. The adapter is refreshed on every resume and again
 * whenever EventManager reports a transaction while the screen is resumed. On Android 4.3 and
 * older (SDK 18 and below), the withdraw button is hidden. The replenish button is relabelled and
 * opens the driver cabinet in Chrome instead of WebActivity. Back brings up MainActivity rather
 * than finishing.
 */
package taxi.step.driver.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.TransactionAdapter;
import taxi.step.driver.event.TransactionsListener;
import taxi.step.driver.tools.Constants;

public class FinancesActivity extends BaseActivity implements TransactionsListener {
    private ListView lvTransactions;

    private TransactionAdapter transactionAdapter;
    private Button             bnReplenish;
    private Button             bnWithdraw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finances);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        lvTransactions = (ListView) findViewById(R.id.lvTransactions);
        lvTransactions.setAdapter(transactionAdapter = new TransactionAdapter(this));

        bnReplenish = (Button) findViewById(R.id.bnReplenish);
        bnWithdraw = (Button) findViewById(R.id.bnWithdraw);
        bnReplenish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same SDK check as in onCreate: on 4.3 and older this button sends the user to
                // the browser and never starts WebActivity.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    openCabinetInChrome();
                    return;
                }
                // The WEB_ACTION value selects the page WebActivity opens.
                startActivity(new Intent(FinancesActivity.this, WebActivity.class).putExtra(Constants.IntentExtra.WEB_ACTION, Constants.IntentExtra.WEB_ACTION_REPLENISH));
            }
        });
        bnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FinancesActivity.this, WebActivity.class).putExtra(Constants.IntentExtra.WEB_ACTION, Constants.IntentExtra.WEB_ACTION_WITHDRAW));
            }
        });

        //Для старых версий андроида (4.3) показываем только действия со счетом
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bnWithdraw.setVisibility(View.GONE);
            bnReplenish.setText("Действия со счетом");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu entry for this same screen.
        menu.findItem(R.id.menu_finances).setVisible(false);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addTransactionsListener(this);
        // Refreshing here covers transactions that arrived while paused, when no listener was
        // registered.
        transactionAdapter.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.removeTransactionsListener(this);
    }

    @Override
    public void onTransaction() {
        // onTransaction may arrive off the UI thread, so the refresh is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transactionAdapter.refresh();
            }
        });
    }

    /**
     * super.onBackPressed is not called. With CLEAR_TOP, an existing MainActivity in the task is
     * brought forward and the activities above it, this one included, are finished.
     */
    @Override
    public void onBackPressed() {
        // Очищаем стек MainActivity.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Открывает кабинет водителя в браузере Chrome
     * */
    private void openCabinetInChrome(){
        String url = "https://backend.example/?page=driver_cabinet";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK opens the browser in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage restricts the intent to Chrome. When Chrome is absent, startActivity throws
        // ActivityNotFoundException, which is caught below and turned into a long toast.
        i.setPackage("com.android.chrome");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome is probably not installed
            Toast.makeText(this, "Браузер Хром не установлен. Установите браузер Хром и попробуйте снова", Toast.LENGTH_LONG).show();
        }
    }
}
