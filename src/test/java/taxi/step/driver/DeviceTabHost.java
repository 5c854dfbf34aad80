package taxi.step.driver;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's TabHost: Robolectric's own shadow keeps tabs in a list without their indicator
 * views, so the framework's real TabHost and TabSpec run instead (robolectric.properties).
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
