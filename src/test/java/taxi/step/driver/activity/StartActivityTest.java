package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxi.step.driver.Host;
import taxi.step.driver.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void withNoStoredLoginShowsLoginFormAndPasswordRecovery() {
        Host host = new Host();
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
        assertEquals(View.GONE, start.findViewById(R.id.llLogin).getVisibility());
    }
}
