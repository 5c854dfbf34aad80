/*
 * Exercises order handling: sorting of preliminary orders, plus the offered, declined, cancelled,
 * preliminary and reminder flows, which are driven from the server side through Host.dispatcher
 * commands. Helpers wait until a button on OrderActivity is both shown and enabled before tapping
 * it. They also read the info line only while it is visible, create offers and return their id,
 * and put a driver on shift once the profile has loaded. The flow tests check both the screen and
 * the server's record of the order: the logged actions for the login, in order, and the final
 * order state.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.driver.Host.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import taxi.step.driver.Host;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.data.PreliminaryOrders;
import taxi.step.driver.entity.Order;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    private final Host host = new Host();

    /**
     * Builds an order with only an id and a start time set. setUpdated marks it as loaded, which
     * the sort puts ahead of orders still loading.
     */
    private static Order order(int id, long start, boolean loaded) {
        Order order = new Order(id, 1, "", "2026-01-01 00:00:00");
        order.setDateStart(new Date(start));
        if (loaded) {
            order.setUpdated();
        }
        return order;
    }

    @Test
    public void preliminaryOrdersSortLoadedOnesByStartTimeAheadOfOnesStillLoading() {
        PreliminaryOrders orders = STDriverApp.getApplication(host.app).getPreliminaryOrders();
        orders.addOrder(order(1, 3000, true));
        orders.addOrder(order(2, 1000, false));
        orders.addOrder(order(3, 2000, true));
        orders.edit(host.app).sortByStartTime();
        // Loaded orders come first by start time: 3 at 2000 goes before 1 at 3000. Order 2 is
        // still loading, so it goes last despite starting earliest at 1000.
        assertEquals(List.of(3, 1, 2), orders.getOrders().stream().map(Order::getId).collect(Collectors.toList()));
    }

    private boolean shown(int id) {
        Activity top = host.top();
        // The order screen is checked first, so the button is only looked up there and never on
        // another activity.
        return top instanceof OrderActivity && top.findViewById(id).isShown() && top.findViewById(id).isEnabled();
    }

    private void tap(int id) {
        // The test fails if the button is not shown and enabled within the bound, rather than
        // clicking a disabled one.
        assertTrue(host.until(() -> shown(id), 30));
        host.top().findViewById(id).performClick();
        host.step();
    }

    private String info() {
        TextView tvInfo = host.top().findViewById(R.id.tvInfo);
        // A hidden info line reads as empty, so waits on its text match only what the driver can
        // see.
        return tvInfo.isShown() ? tvInfo.getText().toString() : "";
    }

    private static int offer(String... params) throws Exception {
        // The dispatcher answers with JSON that holds the id of the new order.
        return new JSONObject(Host.dispatcher("offer", params)).getInt("id");
    }

    private void onShift(String login, String password) {
        assertTrue(host.login(login, password));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        // The shift button is pressed only after the profile has loaded. The wait that follows
        // ends once the app reports being on shift.
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isOnShift(), 30));
    }

    @Test
    public void offeredOrderOpensByItselfAndGoesThroughToFinish() throws Exception {
        onShift("9001234567", "1234");
        int id = offer("login", "9001234567");
        // No tap is needed here: the offer brings the order screen up by itself, with the order id
        // as an intent extra.
        assertTrue(host.until(() -> shown(R.id.bnAccept), 30));
        assertEquals(id, host.top().getIntent().getIntExtra("orderId", 0));
        // The info line starts with a minutes-and-seconds countdown for accepting the order.
        assertTrue(info().startsWith("На принятие заказа: 0:"));

        tap(R.id.bnAccept);
        tap(R.id.bnLast);
        // The label is polled because it does not change at once after the tap.
        assertTrue(host.until(() -> ((TextView) host.top().findViewById(R.id.bnLast)).getText().toString()
                .equals("Последний заказ: да"), 30));
        tap(R.id.bnInvitation);
        tap(R.id.bnOnBoard);
        tap(R.id.bnPerformed);
        // Once performed, the order leaves the current orders; only after that is the close button
        // tapped.
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).getCurrentOrders().byId(id) == null, 30));
        tap(R.id.bnClose);
        assertTrue(host.top() instanceof MainActivity);
        List<String> actions = actions("9001234567");
        // The logged actions must appear in the same order as the buttons were tapped.
        assertTrue(actions.indexOf("order_confirmed") < actions.indexOf("set_last"));
        assertTrue(actions.indexOf("set_last") < actions.indexOf("order_invitation"));
        assertTrue(actions.indexOf("order_invitation") < actions.indexOf("order_on_board"));
        assertTrue(actions.indexOf("order_on_board") < actions.indexOf("order_performed"));
        assertEquals(11, new JSONObject(Host.dispatcher("order", "id", "" + id)).getJSONObject("order").getInt("id_order_state"));
    }

    @Test
    public void declinedOfferAndCancelledOrderAreShownGone() throws Exception {
        onShift("9001234567", "1234");
        offer("login", "9001234567");
        // Declining and then closing must return to the main screen and leave order_denied in the
        // log.
        tap(R.id.bnDecline);
        tap(R.id.bnClose);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(actions("9001234567").contains("order_denied"));

        int id = offer("login", "9001234567");
        tap(R.id.bnAccept);
        assertTrue(host.until(() -> shown(R.id.bnInvitation), 30));
        // The screen is kept here so its identity can be compared after the order is offered
        // again.
        Activity screen = host.top();
        // offered again: the same screen shows the offer, no second one is stacked
        Host.dispatcher("state", "id", "" + id, "state", "2");
        assertTrue(host.until(() -> shown(R.id.bnAccept), 30));
        assertSame(screen, host.top());

        Host.dispatcher("cancel", "id", "" + id);
        // Cancelling on the server side turns the open screen into a closed order showing the
        // cancelled status.
        assertTrue(host.until(() -> info().equals("Заказ закрыт. Статус: Отменён"), 30));
        tap(R.id.bnClose);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void freePreliminaryOrderIsTakenWithTheChosenCarAndRefused() throws Exception {
        assertTrue(host.login("9002223344", "2222"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        shadowOf(host.top()).clickMenuItem(R.id.menu_preliminary);
        host.step();
        assertTrue(host.top() instanceof PreliminaryActivity);
        ListView free = host.top().findViewById(R.id.lvOrders);
        // Order 601 must be both present and have its data ready before its row is searched for.
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).getPreliminaryOrders().byId(601) != null
                && STDriverApp.getApplication(host.app).getPreliminaryOrders().byId(601).dataReady(), 30));
        host.step();
        // The row is found by order id, because its position in the list depends on sorting.
        int row = -1;
        for (int i = 0; i < free.getCount(); i++) {
            if (((taxi.step.driver.entity.Order) free.getItemAtPosition(i)).getId() == 601) {
                row = i;
            }
        }
        shadowOf(free).performItemClick(row);
        host.step();

        tap(R.id.bnTake);
        // Taking the order asks which car to use. The list offers two cars; picking the second
        // must make the server record car 22.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).getMyPreliminaryOrders().byId(601) != null, 30));
        JSONObject order = new JSONObject(Host.dispatcher("order", "id", "601")).getJSONObject("order");
        assertEquals(22, order.getInt("id_car"));

        tap(R.id.bnRefuse);
        // Refusing closes the order on screen. The server then holds state 1 for it and logs
        // preliminary_order_denied.
        assertTrue(host.until(() -> info().startsWith("Заказ закрыт"), 40));
        assertTrue(actions("9002223344").contains("preliminary_order_denied"));
        assertEquals(1, new JSONObject(Host.dispatcher("order", "id", "601")).getJSONObject("order").getInt("id_order_state"));
    }

    @Test
    public void takenOrderStartingInAnHourOpensWithReminder() throws Exception {
        assertTrue(host.login("9001234567", "1234"));
        // A date_start of +60m puts the start an hour ahead, which is the case the test name ties
        // to opening with a reminder.
        int id = offer("kind", "prelim", "login", "9001234567", "date_start", "+60m");
        assertTrue(host.until(() -> host.top() instanceof OrderActivity, 40));
        assertEquals(id, host.top().getIntent().getIntExtra("orderId", 0));
        // The screen must be started with showAlert set, and the latest dialog must be the
        // reminder naming this order's number.
        assertTrue(host.top().getIntent().getBooleanExtra("showAlert", false));
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) reminder.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Напоминание о предварительном заказе №" + id));
    }

    @Test
    public void driversOwnPreliminaryOrderIsOfferedAndAccepted() throws Exception {
        assertTrue(host.login("9001234567", "1234"));
        int id = offer("kind", "dprelim", "login", "9001234567");
        // The dprelim kind is offered like a regular order, so bnAccept comes up without any list
        // being opened.
        tap(R.id.bnAccept);
        assertEquals(id, host.top().getIntent().getIntExtra("orderId", 0));
        assertTrue(host.until(() -> shown(R.id.bnClose), 30));
        assertTrue(actions("9001234567").contains("order_confirmed"));
    }
}
