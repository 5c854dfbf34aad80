/*
 * Robolectric tests that log a driver in through Host, open the finances screen from the main
 * menu, and check both its transaction list and the web pages its buttons open. host.top() is read
 * as the foreground activity after each click or back press, with host.step() in between so the
 * newly started or resumed activity is the one inspected. Server replies arrive asynchronously, so
 * conditions go to host.until with a bound and its boolean result is asserted, including after a
 * transaction is injected through Host.dispatcher.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import taxi.step.driver.DeviceWebView;
import taxi.step.driver.Host;
import taxi.step.driver.R;

@RunWith(RobolectricTestRunner.class)
public class FinancesActivityTest {


    /**
     * JUnit makes a new test instance per test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Renders row i through the adapter with no recycled view and reads its text; every row view
     * is expected to be a TextView, otherwise the cast throws.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void transactionsAreListedNewestFirstAndANewOneFollows() {
        assertTrue(host.login("9001234567", "1234"));
        // The step between the menu click and the instanceof check lets the started
        // FinancesActivity become the top activity.
        shadowOf(host.top()).clickMenuItem(R.id.menu_finances);
        host.step();
        assertTrue(host.top() instanceof FinancesActivity);
        ListView lvTransactions = host.top().findViewById(R.id.lvTransactions);
        // The list fills asynchronously, so the test waits for four rows first; rows 3 and 2 are
        // the oldest because the list runs newest first.
        assertTrue(host.until(() -> lvTransactions.getCount() == 4, 30));
        assertTrue(row(lvTransactions, 3), row(lvTransactions, 3).endsWith("Пополнение баланса: 2000.00 руб."));
        assertTrue(row(lvTransactions, 2), row(lvTransactions, 2).endsWith("Комиссия за заказ №501: -42.00 руб. (заказ №501)"));

        // A -250 transaction is added while the screen is open; the list must grow to five and
        // show it at index 0, checking both the refresh and the order. The amount is shown with
        // two decimals, so -250 reads -250.00.
        Host.dispatcher("transaction", "login", "9001234567", "amount", "-250", "name", "Штраф");
        assertTrue(host.until(() -> lvTransactions.getCount() == 5, 30));
        assertTrue(row(lvTransactions, 0), row(lvTransactions, 0).endsWith("Штраф: -250.00 руб."));
    }

    /**
     * Steps once, asserts WebActivity is on top and returns the shadow of its web view, from which
     * the tests read postedUrl and postedData; callers must have just triggered the navigation.
     */
    private DeviceWebView page() {
        host.step();
        assertTrue(host.top() instanceof WebActivity);
        return Shadow.extract(host.top().findViewById(R.id.webView));
    }

    @Test
    public void paymentAndContestPagesArePostedWithTheStoredLogin() {
        assertTrue(host.login("9001234567", "1234"));
        shadowOf(host.top()).clickMenuItem(R.id.menu_contests);
        DeviceWebView contests = page();
        // The contest page is loaded by POST, and its body carries the login with a 7 put in front
        // of the ten digits typed at login, plus the password.
        assertEquals("https://cms.service.example/api/?page=driver_contest&action=getContestPage&entity=driver",
                contests.postedUrl);
        assertEquals("login=79001234567&password=1234", contests.postedData);
        // Back plus a step returns to the main screen so its menu can be used again.
        host.top().onBackPressed();
        host.step();

        shadowOf(host.top()).clickMenuItem(R.id.menu_finances);
        host.step();
        // bnReplenish and, further down, bnWithdraw each open a WebActivity posting the same
        // credentials; only the action parameter of the URL differs.
        host.top().findViewById(R.id.bnReplenish).performClick();
        DeviceWebView replenish = page();
        assertEquals("https://cms.service.example/api/?page=payment&action=pay&entity=driver", replenish.postedUrl);
        assertEquals("login=79001234567&password=1234", replenish.postedData);
        host.top().onBackPressed();
        host.step();

        // Back from the replenish page must land on FinancesActivity again, since bnWithdraw is
        // looked up there.
        assertTrue(host.top() instanceof FinancesActivity);
        host.top().findViewById(R.id.bnWithdraw).performClick();
        DeviceWebView withdraw = page();
        assertEquals("https://cms.service.example/api/?page=payment&action=withdraw&entity=driver", withdraw.postedUrl);
        assertEquals("login=79001234567&password=1234", withdraw.postedData);
    }
}
