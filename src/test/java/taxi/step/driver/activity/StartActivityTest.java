/*
 * Covers StartActivity: the login form and its switch to password recovery, storing a correct
 * login and password, and the messages for a wrong password and a server outage. It also covers
 * recovery by SMS or by call, and its refusals. recover() opens the app if no screen is up yet,
 * switches to the recovery form, enters a phone and presses the chosen button. message() and
 * dialogText() read text as the user sees it, empty when hidden or absent, so waits compare only
 * against visible text.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import taxi.step.driver.Host;
import taxi.step.driver.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Host host = new Host();

    @Test
    public void withNoStoredLoginShowsLoginFormAndPasswordRecovery() {
        Activity start = host.launch();
        assertTrue(start instanceof StartActivity);
        assertEquals(View.VISIBLE, start.findViewById(R.id.edLogin).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.edPassword).getVisibility());
        assertTrue(start.findViewById(R.id.bnLogin).isShown());
        assertEquals(View.GONE, start.findViewById(R.id.llGetPassword).getVisibility());

        start.findViewById(R.id.tvGetPassword).performClick();
        host.step();
        assertTrue(start.findViewById(R.id.llGetPassword).isShown());
        assertTrue(start.findViewById(R.id.bnGetPassword).isShown());
        // The two forms replace each other: the login part is gone while recovery is shown.
        assertEquals(View.GONE, start.findViewById(R.id.llLogin).getVisibility());
    }

    @Test
    public void rightPasswordOpensMainScreenAndIsStored() {
        assertTrue(host.login("9001234567", "1234"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals("9001234567", prefs.getString("login", null));
        // Both credentials are stored exactly as typed.
        assertEquals("1234", prefs.getString("password", null));
    }

    @Test
    public void loginFailuresShowTheirMessages() {
        assertFalse(host.login("9001234567", "0000"));
        assertEquals("В доступе отказано", message(R.id.tvMessage1));

        // The server is switched to failing, and then the same login form is submitted again.
        Host.dispatcher("down", "on", "1");
        host.top().findViewById(R.id.bnLogin).performClick();
        // The wait's result is not asserted; the assert below reports the actual message if the
        // expected one never came.
        host.until(() -> "Сбой связи с сервером".equals(message(R.id.tvMessage1)), 20);
        assertEquals("Сбой связи с сервером", message(R.id.tvMessage1));
    }

    @Test
    public void passwordBySmsIsFilledInAndLogsIn() throws Exception {
        recover("9002223344", R.id.bnGetPassword);
        assertTrue(host.until(() -> dialogText().equals("На указанный номер отправлено SMS с паролем"), 20));

        String text = new JSONObject(Host.dispatcher("sms", "phone", "9002223344")).getJSONObject("sms").getString("text");
        // The SMS text taken from the server is delivered to the app as an incoming message. The
        // app must fill in the password from it and log in.
        host.sms("79990001122", text);
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 20));
        assertEquals("9002223344", PreferenceManager.getDefaultSharedPreferences(host.app).getString("login", null));
    }

    @Test
    public void passwordByCallShowsTheCallDialog() {
        recover("9002223344", R.id.bnGetPasswordByCall);
        assertTrue(host.until(() -> dialogText().equals("На указанный номер сейчас будет сделан звонок с паролем"), 20));
    }

    @Test
    public void passwordRecoveryRefusals() {
        recover("90012", R.id.bnGetPassword);
        // A phone shorter than ten digits gets the prompt to enter the last ten digits.
        assertEquals("Веедите последние 10 цифр номера", message(R.id.tvMessage2));

        // The server is told to answer this phone with a refusal result.
        Host.dispatcher("pwresult", "phone", "9001234567", "result", "CANNOT WORK");
        recover("9001234567", R.id.bnGetPassword);
        host.until(() -> message(R.id.tvMessage2).equals("В предоставлении доступа отказано"), 20);
        assertEquals("В предоставлении доступа отказано", message(R.id.tvMessage2));
    }

    private void recover(String phone, int button) {
        // Reuses the screen left by an earlier call, so a second recovery in the same test runs on
        // the same activity.
        Activity start = host.top() == null ? host.launch() : host.top();
        start.findViewById(R.id.tvGetPassword).performClick();
        ((EditText) start.findViewById(R.id.edPhone)).setText(phone);
        start.findViewById(button).performClick();
        host.step();
    }

    private String message(int id) {
        TextView view = host.top().findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog, or one that is no longer showing, reads as empty.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }
}
