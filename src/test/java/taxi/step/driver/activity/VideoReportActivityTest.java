/*
 * Follows a video report from recording to viewing. The list first shows a placeholder row. A
 * recorded file then waits in the app's files under a report_ prefix and is listed by its name.
 * After upload, the row shows a title built from the sent upload time plus a review mark. Its view
 * button opens ReportActivity, which posts the driver's credentials to the report's URL.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.driver.Host.driver;
import static taxi.step.driver.Host.log;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import taxi.step.driver.DeviceWebView;
import taxi.step.driver.Host;
import taxi.step.driver.R;

@RunWith(RobolectricTestRunner.class)
public class VideoReportActivityTest {

    private final Host host = new Host();

    private String row(int i) {
        ListView reports = host.top().findViewById(R.id.lvReport);
        // Reads the name text of a row by its visible child index.
        return ((TextView) reports.getChildAt(i).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void recordedReportIsUploadedListedAndOpensWithItsTitle() throws Exception {
        assertTrue(host.login("9001234567", "1234"));
        shadowOf(host.top()).clickMenuItem(R.id.menu_videoreport);
        host.step();
        assertTrue(host.top() instanceof VideoReportActivity);
        assertTrue(host.until(() -> row(0).equals("Отсутствуют"), 30));

        host.top().findViewById(R.id.start_report).performClick();
        host.step();
        File video = host.shoot();
        File[] waiting = host.app.getFilesDir().listFiles((dir, n) -> n.startsWith("report_"));
        assertEquals(1, waiting.length);
        assertEquals(video.length(), waiting[0].length());
        // While the file waits, the row title is its file name with report_ replaced by the title
        // prefix.
        assertEquals(waiting[0].getName().replace("report_", "Отчёт от "), row(0));

        assertTrue(host.until(() -> "Отчет успешно отправлен".equals(ShadowToast.getTextOfLatestToast()), 30));
        JSONObject sent = log("9001234567", "put_report").get(0).getJSONObject("params");
        JSONObject report = driver("9001234567").getJSONArray("reports").getJSONObject(0);
        assertEquals(video.length(), report.getInt("size"));
        // The title is rebuilt from the upload_time the app sent, in the same pattern. hh is the
        // 12-hour clock, so afternoon times read the same as morning ones.
        String title = "Отчёт от " + new SimpleDateFormat("dd.MM.yyyy hh-mm-ss").format(new Date(sent.getLong("upload_time")));
        assertTrue(host.until(() -> row(0).equals(title + " ⌛ в проверке"), 30));
        // The local file is removed once the upload succeeds.
        assertEquals(0, host.app.getFilesDir().list((dir, n) -> n.startsWith("report_")).length);

        ListView reports = host.top().findViewById(R.id.lvReport);
        View view = reports.getChildAt(0).findViewById(R.id.bnView);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        host.step();
        assertTrue(host.top() instanceof ReportActivity);
        assertEquals(title, String.valueOf(host.top().getTitle()));
        DeviceWebView page = Shadow.extract(host.top().findViewById(R.id.wvDocument));
        assertEquals(report.getString("url"), page.postedUrl);
        // The credentials are posted form-encoded, with the login prefixed with 7.
        assertEquals("login=79001234567&password=1234", page.postedData);
    }
}
