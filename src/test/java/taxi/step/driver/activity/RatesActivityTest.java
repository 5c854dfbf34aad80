/*
 * Tests the screen where the driver rates dispatchers. Opened from the menu, it lists three
 * dispatchers with their stored rates. It refuses to send while any rate is outside 1 to 5, and on
 * success it sends every rate and finishes. With all dispatchers deleted, it shows a warning in
 * place of the list and the send button. rates() reads back what the server stored for the driver,
 * keyed by dispatcher id.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import taxi.step.driver.Host;
import taxi.step.driver.R;

@RunWith(RobolectricTestRunner.class)
public class RatesActivityTest {

    private final Host host = new Host();

    /** The rates the stand-in keeps from the driver, by dispatcher id. */
    private static JSONObject rates() {
        // Checked exceptions are rethrown unchecked, so rates() can be called inside host.until
        // lambdas.
        try {
            return new JSONObject(Host.dispatcher("driver", "login", "9001234567")).getJSONObject("driver")
                    .getJSONObject("dispatcher_rates");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private RatesActivity openRates() {
        assertTrue(host.login("9001234567", "1234"));
        shadowOf(host.top()).clickMenuItem(R.id.menu_ratings);
        host.step();
        assertTrue(host.top() instanceof RatesActivity);
        return (RatesActivity) host.top();
    }

    @Test
    public void driverRatesTheDispatchersAndSendsTheRates() {
        RatesActivity rates = openRates();
        ListView lvRates = rates.findViewById(R.id.lvRates);
        // The list counts as ready once it is shown with three rows.
        assertTrue(host.until(() -> lvRates.isShown() && lvRates.getChildCount() == 3, 20));
        assertTrue(rates.findViewById(R.id.ratesHint).isShown());
        assertFalse(rates.findViewById(R.id.ratesWarning).isShown());
        View anna = lvRates.getChildAt(0);
        assertEquals("Анна", ((TextView) anna.findViewById(R.id.tvName)).getText().toString());
        assertEquals("5", ((EditText) anna.findViewById(R.id.edRate)).getText().toString());
        // A rate of 0 means the dispatcher has not been rated yet.
        assertEquals("0", ((EditText) lvRates.getChildAt(1).findViewById(R.id.edRate)).getText().toString());

        // a dispatcher not yet rated keeps the screen open
        rates.findViewById(R.id.Send).performClick();
        assertEquals("Значение рейтинга не может быть меньше 1 или больше 5", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal.
        assertFalse(rates.isFinishing());

        ((EditText) lvRates.getChildAt(1).findViewById(R.id.edRate)).setText("4");
        ((EditText) lvRates.getChildAt(2).findViewById(R.id.edRate)).setText("3");
        rates.findViewById(R.id.Send).performClick();
        host.step();
        assertTrue(rates.isFinishing());
        assertTrue(host.until(() -> rates().length() == 3, 10));
        // The keys are dispatcher ids 12, 14 and 15 in row order: 5 was kept, and 4 and 3 were
        // entered.
        assertEquals("{\"12\":5,\"14\":4,\"15\":3}", rates().toString());
    }

    @Test
    public void withNobodyToRateItShowsItsWarning() {
        for (String id : new String[]{"12", "14", "15"}) {
            // With all three dispatchers marked deleted, nobody is left to rate.
            Host.dispatcher("dispatcher", "id", id, "deleted", "1");
        }
        RatesActivity rates = openRates();
        assertTrue(host.until(() -> rates.findViewById(R.id.ratesWarning).isShown(), 20));
        assertFalse(rates.findViewById(R.id.lvRates).isShown());
        assertFalse(rates.findViewById(R.id.Send).isShown());
    }
}
