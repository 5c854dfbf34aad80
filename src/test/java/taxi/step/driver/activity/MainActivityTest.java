/*
 * Robolectric tests for the main screen after login: profile loading, the shift button with its
 * refusals, the balance and rating subtitle, current orders, location reports, a background
 * notification and exit. Each test logs in one of several driver logins through Host, then clicks
 * on the screen and changes server state through Host.dispatcher. actions() and driver() read back
 * what the app sent and what the server holds for that login. Profile loads, shift changes and
 * list updates arrive asynchronously, so checks go through host.until with a bound. The helpers
 * read the shift button label, the app's shift flag and the latest dialog's message.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.driver.Host.actions;
import static taxi.step.driver.Host.driver;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import taxi.step.driver.CoreService;
import taxi.step.driver.Host;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.widget.ProgressButton;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();

    /**
     * The shift button is a ViewGroup; this returns the text of its first TextView child, or an
     * empty string if it has none, so the label can be compared with Начать смену or Завершить
     * смену.
     */
    private String shiftText() {
        android.view.ViewGroup button = host.top().findViewById(R.id.bnShift);
        for (int i = 0; i < button.getChildCount(); i++) {
            if (button.getChildAt(i) instanceof TextView) {
                return ((TextView) button.getChildAt(i)).getText().toString();
            }
        }
        return "";
    }

    /**
     * Reads the application's shift flag rather than the button label.
     */
    private boolean onShift() {
        return STDriverApp.getApplication(host.app).isOnShift();
    }

    /**
     * Message of the latest AlertDialog, or an empty string when no dialog has been shown or it is
     * no longer showing, so until conditions can call it before any dialog exists.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void afterLoginProfileLoadsItsSevenListsInOrder() {
        assertTrue(host.login("9001234567", "1234"));
        STDriverApp app = STDriverApp.getApplication(host.app);
        assertTrue(host.until(app::isProfileLoaded, 30));
        List<String> actions = actions("9001234567");
        // Finds where the profile lists start in the action log; the next seven actions must be
        // exactly these lists in this order. If order_states is absent, indexOf gives -1 and
        // subList throws.
        int at = actions.indexOf("order_states");
        assertEquals(List.of("order_states", "transport_services", "car_brands", "car_body_types", "car_colors",
                "documents", "get_additional_services"), actions.subList(at, at + 7));
        // For this login the loaded profile must be judged complete.
        assertFalse(app.isProfileIncomplete());
    }

    @Test
    public void incompleteProfileOpensProfileScreenWithOtherItemsHidden() {
        // The login result is not asserted here; for this driver the app must end up on
        // ProfileActivity with the PROFILE INCOMPLETE extra.
        host.login("9004445566", "4444");
        assertTrue(host.until(() -> host.top() instanceof ProfileActivity, 30));
        assertTrue(host.top().getIntent().hasExtra("PROFILE INCOMPLETE"));
        // In that mode the toolbar menu hides work items such as current orders and finances but
        // keeps exit visible.
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) host.top().findViewById(R.id.my_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_current).isVisible());
        assertFalse(menu.findItem(R.id.menu_finances).isVisible());
        assertTrue(menu.findItem(R.id.menu_exit).isVisible());
    }

    @Test
    public void shiftWithOneCarStartsAfterDocumentsWarningAndFinishes() throws Exception {
        // Sets a block date two days ahead before login; the test then waits until the app has
        // both that date (getBlockAt non-null) and the loaded profile.
        Host.dispatcher("blockat", "login", "9001234567", "at", "+2d");
        assertTrue(host.login("9001234567", "1234"));
        ProgressButton bnShift = host.top().findViewById(R.id.bnShift);
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).getBlockAt() != null
                && STDriverApp.getApplication(host.app).isProfileLoaded(), 30));

        // First click: a dialog lists missing or rejected documents, yet the shift still starts,
        // as the label turns to Завершить смену and the search info panel is visible.
        bnShift.performClick();
        assertTrue(host.until(() -> dialogText().startsWith("У Вас не загружены или отклонены следующие документы:"), 20));
        assertTrue(dialogText().contains("Водительское удостоверение"));
        assertTrue(host.until(() -> "Завершить смену".equals(shiftText()), 30));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llSearchInfo).getVisibility());
        // No car chooser was answered here, and the server's shift record holds car 17.
        assertEquals(17, driver("9001234567").getJSONObject("shift").getInt("id_car"));

        // Second click ends the shift: the label returns to Начать смену, a finish_shift action is
        // logged and the server's shift is off.
        bnShift.performClick();
        assertTrue(host.until(() -> "Начать смену".equals(shiftText()), 30));
        assertTrue(actions("9001234567").contains("finish_shift"));
        assertFalse(driver("9001234567").getJSONObject("shift").getBoolean("on"));
    }

    @Test
    public void shiftWithTwoCarsStartsWithTheChosenCar() throws Exception {
        // For this driver the click opens a chooser with two entries whose items show plates;
        // picking index 1 must start the shift with car 22.
        assertTrue(host.login("9002223344", "2222"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        host.step();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("Е789КХ99", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser).clickOnItem(1);
        assertTrue(host.until(this::onShift, 30));
        assertEquals(22, driver("9002223344").getJSONObject("shift").getInt("id_car"));
    }

    @Test
    public void shiftWithNoCarShowsToast() {
        // With no configured car the click is answered by a toast, checked right after the click
        // without waiting.
        assertTrue(host.login("9008889900", "8888"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        assertEquals("Нет сконфигурированных автомобилей для выхода на смену", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shiftRefusalsWhileTheScreenIsOpen() {
        // The start is refused with a negative-balance dialog and the shift flag stays off.
        assertTrue(host.login("9005556677", "5555"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(() -> dialogText().startsWith("Нельзя начать смену с отрицательным балансом"), 30));
        assertFalse(onShift());

        // finishing with a current order is refused too: the shift stays on
        Host.dispatcher("transaction", "login", "9005556677", "amount", "1000");
        // The refusal dialog is dismissed before the next click; the 1000 top-up just sent lets
        // this start succeed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(this::onShift, 30));
        // A state-10 order is added; once the app lists it as current, finishing the shift is
        // refused by toast and the shift stays on.
        Host.dispatcher("offer", "login", "9005556677", "state", "10");
        assertTrue(host.until(() -> !STDriverApp.getApplication(host.app).getCurrentOrders().getOrders().isEmpty(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(() -> "Нельзя завершить смену, если есть текущие заказы".equals(ShadowToast.getTextOfLatestToast()), 30));
        assertTrue(onShift());
    }

    @Test
    public void outdatedVersionInBackgroundPostsNotificationThatOpensNotificationActivity() {
        assertTrue(host.login("9001234567", "1234"));
        ProgressButton bnShift = host.top().findViewById(R.id.bnShift);
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        bnShift.performClick();
        assertTrue(host.until(this::onShift, 30));

        // the shift ends by timeout while the app is in the background; CoreService asks for it again
        host.home();
        // Version 2 is set as required from an hour ago, making the installed version outdated,
        // and the shift is then switched off with the timeout flag while the app is in the
        // background.
        Host.dispatcher("version", "version", "2", "before", "-1h");
        Host.dispatcher("shift", "login", "9001234567", "on", "0", "timeout", "1");
        // Waits for any notification to be posted, then checks the text of the first one.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.until(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 30));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Нельзя начать смену, приложение устарело", shadowOf(notification).getContentText().toString());

        // send() throws a checked exception, so it is wrapped to fail the test with its cause; the
        // intent must bring NotificationActivity to the top showing the same reason.
        try {
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        assertTrue(host.until(() -> host.top() instanceof NotificationActivity, 10));
        TextView reason = host.top().findViewById(R.id.tvNotification);
        assertTrue(host.until(() -> reason.getText().toString().equals("Нельзя начать смену, приложение устарело"), 10));
    }

    @Test
    public void balanceAndRatingFollowTheServer() {
        assertTrue(host.login("9001234567", "1234"));
        // The subtitle joins balance and rating. String.valueOf turns a null subtitle into the
        // text null, which fails the comparison until the values load instead of throwing.
        assertTrue(host.until(() -> String.valueOf(((android.support.v7.app.AppCompatActivity) host.top())
                .getSupportActionBar().getSubtitle()).equals("Баланс: 1523.50  Рейтинг: 4.8"), 30));
        // A 100 top-up must show in the subtitle as 1523.50 + 100 = 1623.50 with no user action.
        Host.dispatcher("transaction", "login", "9001234567", "amount", "100");
        assertTrue(host.until(() -> String.valueOf(((android.support.v7.app.AppCompatActivity) host.top())
                .getSupportActionBar().getSubtitle()).startsWith("Баланс: 1623.50"), 30));
    }

    @Test
    public void currentOrderAppearsOpensAndLeavesAtShiftEnd() throws Exception {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(this::onShift, 30));
        // The offer reply carries the new order's id, kept to compare with the intent extra later;
        // this order must appear as current with the given source address.
        int id = new JSONObject(Host.dispatcher("offer", "login", "9001234567", "state", "8",
                "source", "ул. Тверская, 1")).getInt("id");

        ListView lvOrders = host.top().findViewById(R.id.lvOrders);
        // Waits for the row and for the order's dataReady, since the row text is read only once
        // its details are in; the extra step lets the list redraw.
        assertTrue(host.until(() -> lvOrders.getCount() == 1
                && STDriverApp.getApplication(host.app).getCurrentOrders().getOrders().get(0).dataReady(), 30));
        host.step();
        assertTrue(((TextView) lvOrders.getAdapter().getView(0, null, lvOrders)).getText().toString().contains("ул. Тверская, 1"));
        // While a current order is listed, the search info panel is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.llSearchInfo).getVisibility());
        shadowOf(lvOrders).performItemClick(0);
        host.step();
        assertTrue(host.top() instanceof OrderActivity);
        // The row opens OrderActivity with orderId equal to the server id; getIntExtra gives 0 if
        // the extra is missing.
        assertEquals(id, host.top().getIntent().getIntExtra("orderId", 0));
        host.top().finish();
        host.step();

        // Ending the shift on the server must empty the current list on the main screen.
        Host.dispatcher("shift", "login", "9001234567", "on", "0");
        assertTrue(host.until(() -> lvOrders.getCount() == 0, 30));
    }

    @Test
    public void locationReachesTheServerOnShift() throws Exception {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(this::onShift, 30));
        // host.position feeds a fix of 55.75, 37.61; on shift a location action must reach the
        // server, with the latitude matching within 1e-6.
        host.position(55.75, 37.61);
        assertTrue(host.until(() -> actions("9001234567").contains("location"), 30));
        assertEquals(55.75, driver("9001234567").getJSONObject("position").getDouble("lat"), 1e-6);
    }

    @Test
    public void truckDriverSendsPositionOffShift() throws Exception {
        // The position is set before login; for this driver it must reach the server while the
        // shift stays off, as the onShift check confirms.
        host.position(55.70, 37.45);
        assertTrue(host.login("9003334455", "3333"));
        assertTrue(host.until(() -> actions("9003334455").contains("location"), 60));
        assertFalse(onShift());
        assertEquals(55.70, driver("9003334455").getJSONObject("position").getDouble("lat"), 1e-6);
    }

    @Test
    public void exitStopsServicesAndFinishesShiftUnlessOrdersRemain() {
        assertTrue(host.login("9001234567", "1234"));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        host.top().findViewById(R.id.bnShift).performClick();
        assertTrue(host.until(this::onShift, 30));
        Host.dispatcher("offer", "login", "9001234567", "state", "10");
        assertTrue(host.until(() -> !STDriverApp.getApplication(host.app).getCurrentOrders().getOrders().isEmpty(), 30));
        // Exit with a current order is refused by toast, checked right after the click.
        shadowOf(host.top()).clickMenuItem(R.id.menu_exit);
        assertEquals("Нельзя завершить работу, если есть текущие заказы", ShadowToast.getTextOfLatestToast());

        Host.dispatcher("shift", "login", "9001234567", "on", "0");
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).getCurrentOrders().getOrders().isEmpty(), 30));
        // Counts the finish_shift actions already logged, so a new one sent by exit can be told
        // apart from earlier ones.
        int finishes = java.util.Collections.frequency(actions("9001234567"), "finish_shift");
        shadowOf(host.top()).clickMenuItem(R.id.menu_exit);
        assertTrue(host.until(() -> java.util.Collections.frequency(actions("9001234567"), "finish_shift") > finishes, 10));
        // After exit CoreService is no longer running and no activity is left on top.
        assertNull(host.service(CoreService.class));
        assertNull(host.top());
    }
}
