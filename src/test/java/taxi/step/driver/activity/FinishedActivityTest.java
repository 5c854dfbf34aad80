/*
 * Robolectric tests for the finished-orders screen: orders are seeded through Host.dispatcher, the
 * driver logs in, the profile must finish loading, and then the screen is opened from the main
 * menu and its list is read. The first test covers the default view of today's orders, a date
 * range picked in the calendar dialog, and opening one order's details from a row. The second
 * closes and reopens the screen after a new order appears. It then reads the server's request log
 * to check that only the second finished_orders request passed a since value.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import taxi.step.driver.Host;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;

@RunWith(RobolectricTestRunner.class)
public class FinishedActivityTest {

    private final Host host = new Host();

    /**
     * Collects the text of every row by rendering each one through the adapter; each row view must
     * be a TextView.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /**
     * Takes the current device date and moves it back by the given days with Calendar, so month
     * and year boundaries roll over; daysAgo(0) is today.
     */
    private static CalendarDay daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return CalendarDay.from(day);
    }

    /**
     * Shared setup: logs in, waits for the profile to load before using the menu, opens the
     * finished list and returns its ListView for the caller to poll.
     */
    private ListView openFinished() {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        shadowOf(host.top()).clickMenuItem(R.id.menu_finished);
        host.step();
        assertTrue(host.top() instanceof FinishedActivity);
        return host.top().findViewById(R.id.lvOrders);
    }

    @Test
    public void todaysOrdersThenAChosenRangeAndARowOpensTheOrder() {
        // Seeds one order in state 11 dated now, so today's view holds exactly one row; its cost
        // of 640 appears as 640.0 in the row text.
        Host.dispatcher("offer", "login", "9001234567", "kind", "dprelim", "state", "11", "date_start", "now",
                "source", "ул. Сегодняшняя, 5", "cost", "640");
        ListView lvOrders = openFinished();
        // The list loads asynchronously, so rows are read only once at least one has arrived.
        assertTrue(host.until(() -> lvOrders.getCount() > 0, 20));
        List<String> today = rows(lvOrders);
        assertEquals(1, today.size());
        assertTrue(today.get(0).contains("ул. Сегодняшняя, 5"));
        assertTrue(today.get(0).endsWith("Сумма 640.0 р."));

        // the calendar dialog opens with today chosen; the driver picks three days before today
        host.top().findViewById(R.id.targetDateFilter).performClick();
        host.step();
        // The dialog's calendar must start with only today selected. The chosen range runs from
        // three days ago to yesterday and leaves out today's seeded order, so the three rows that
        // follow come from older orders.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MaterialCalendarView calendar = dialog.findViewById(R.id.calendarView);
        assertEquals(List.of(daysAgo(0)), calendar.getSelectedDates());
        calendar.selectRange(daysAgo(3), daysAgo(1));
        // The positive button applies the range. After a step the same ListView already holds the
        // new rows, so it is not looked up again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        List<String> range = rows(lvOrders);
        assertEquals(3, range.size());
        assertTrue(range.get(0).contains("Ленинский пр-т, 30"));
        assertTrue(range.get(2).contains("ул. Тверская, 7"));

        // Clicking the first row opens its detail screen; the text must show the order number, the
        // cancelled state and an address from that order.
        shadowOf(lvOrders).performItemClick(0);
        host.step();
        assertTrue(host.top() instanceof FinishedOrderActivity);
        String details = ((TextView) host.top().findViewById(R.id.tvOrder)).getText().toString();
        assertTrue(details, details.contains("№503"));
        assertTrue(details, details.contains("Отменён"));
        assertTrue(details, details.contains("Аэропорт Внуково"));
    }

    @Test
    public void reopeningAsksOnlyForOrdersChangedSinceAndKeepsTheRest() throws Exception {
        // One state-11 order exists before the first opening, so the first fetch yields one row.
        Host.dispatcher("offer", "login", "9001234567", "kind", "dprelim", "state", "11", "date_start", "now",
                "source", "ул. Первая, 1");
        ListView first = openFinished();
        assertTrue(host.until(() -> first.getCount() == 1, 20));
        host.top().onBackPressed();
        host.step();
        assertTrue(host.top() instanceof MainActivity);

        // A second order, in state 12, is added between the two openings; the reopened list must
        // show it alongside the earlier one, which was kept.
        Host.dispatcher("offer", "login", "9001234567", "kind", "dprelim", "state", "12", "date_start", "now",
                "source", "ул. Вторая, 2");
        shadowOf(host.top()).clickMenuItem(R.id.menu_finished);
        host.step();
        ListView second = host.top().findViewById(R.id.lvOrders);
        assertTrue(host.until(() -> second.getCount() == 2, 20));
        assertTrue(rows(second).toString().contains("ул. Первая, 1"));
        assertTrue(rows(second).toString().contains("ул. Вторая, 2"));
        // Reads the server log and keeps, in order, the since parameter of each finished_orders
        // request; optString gives an empty string when since is absent.
        JSONArray log = new JSONObject(Host.dispatcher("log", "login", "9001234567")).getJSONArray("log");
        List<String> sinces = new ArrayList<>();
        for (int i = 0; i < log.length(); i++) {
            if (log.getJSONObject(i).getString("action").equals("finished_orders")) {
                sinces.add(log.getJSONObject(i).getJSONObject("params").optString("since"));
            }
        }
        // Exactly two fetches must appear: the first with no since, and the second with a
        // 19-character value, so the reopened screen asked only for orders changed since then.
        assertEquals(2, sinces.size());
        assertEquals("", sinces.get(0));
        assertEquals(19, sinces.get(1).length());
    }
}
