package taxi.step.driver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import taxi.step.driver.R;
import taxi.step.driver.event.EventType;

/**
 * Opened from the notification posted when the shift could not start while no screen was open.
 * BaseActivity.onResume delivers the delayed event, which sets the reason here and shows its dialog.
 */
public class NotificationActivity extends BaseActivity {

    private TextView tvNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        tvNotification = (TextView) findViewById(R.id.tvNotification);
        // Причина неизвестна, пока событие не доставлено (или если оно уже было показано)
        tvNotification.setText("Нельзя начать смену");

        findViewById(R.id.bnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NotificationActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }

    @Override
    public void onEvent(final EventType eventType) {
        // The text stays even when the dialog is not shown (showUpdateDialog without updateBefore).
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvNotification.setText(eventType == EventType.OUTDATED_VERSION
                        ? "Нельзя начать смену, приложение устарело"
                        : "Нельзя начать смену с отрицательным балансом");
            }
        });
        super.onEvent(eventType);
    }
}
