package taxi.step.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxi.step.driver.activity.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    private final Host host = new Host();

    private static int logins(String login) {
        return Host.log(login, "login").size();
    }

    @Test
    public void lostSessionLogsInAgainByItself() {
        assertTrue(host.login("9001234567", "1234"));
        int before = logins("9001234567");
        Host.dispatcher("drop", "login", "9001234567");
        // Succeeds only once the server has logged more login requests than before the drop,
        // within 30 seconds.
        assertTrue(host.until(() -> logins("9001234567") > before, 30));
        assertTrue(STDriverApp.getApplication(host.app).isLoggedIn());
    }

    @Test
    public void accessDeniedOnAutomaticLoginRemovesPasswordAndShowsLoginForm() {
        assertTrue(host.login("9001234567", "1234"));
        // The server now expects another password, so the app's automatic re-login after the drop
        // is refused.
        Host.dispatcher("password", "login", "9001234567", "password", "4321");
        Host.dispatcher("drop", "login", "9001234567");
        assertTrue(host.until(() -> host.top() instanceof StartActivity, 30));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("password"));
    }
}
