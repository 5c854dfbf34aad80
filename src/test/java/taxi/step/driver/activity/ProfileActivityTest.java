/*
 * Checks the driver profile screen: the data it shows, saving an edited name with extra phones and
 * services, and refusing an empty name or a phone another driver holds. It also covers uploading
 * document photos and videos. Static helpers log in and open the profile from the menu, read list
 * rows by child position, and look up an uploaded document on the server's side. Uploaded files
 * wait in the app's files directory. The tests poll until the server holds the document and the
 * local file is gone, then check the logged put_document parameters.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.driver.Host.driver;
import static taxi.step.driver.Host.log;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import taxi.step.driver.DeviceWebView;
import taxi.step.driver.Host;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {


    private final Host host = new Host();

    /** The document the stand-in keeps for the driver (car 0) or a car, or null. */
    static JSONObject document(String login, int car, int id) {
        JSONArray docs = driver(login).optJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.optJSONObject(i);
            // A document whose size is null counts as absent, so only an uploaded document
            // matches.
            if (doc.optInt("id") == id && doc.optInt("id_car") == car && !doc.isNull("size")) {
                return doc;
            }
        }
        return null;
    }

    /** Logs in, waits for the profile to load and opens it from the menu. */
    static ProfileActivity openProfile(Host host, String login, String password) {
        assertTrue(host.login(login, password));
        assertTrue(host.until(() -> STDriverApp.getApplication(host.app).isProfileLoaded(), 30));
        shadowOf(host.top()).clickMenuItem(R.id.menu_profile);
        host.step();
        assertTrue(host.top() instanceof ProfileActivity);
        return (ProfileActivity) host.top();
    }

    private static View row(ListView list, int i) {
        // getChildAt counts from the first visible row, so indexes match on-screen positions only
        // while the list is not scrolled.
        return list.getChildAt(i);
    }

    private static String name(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void profileShowsTheDriverAndSavesEditedNamePhonesAndServices() throws Exception {
        ProfileActivity profile = openProfile(host, "9001234567", "1234");
        // Passing texts.toString() as the message lists every text on screen if any expected one
        // is missing.
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Иванов Иван Петрович", "А123ВС77",
                "Ваш основной телефон: +79001234567", "9007654321", "Паспорт✓ проверено",
                "Водительское удостоверение✗ отклонено: Фото размыто", "Видео-знакомство", "Некурящий водитель")));
        ListView services = profile.findViewById(R.id.lvDriverAdditionalServices);
        // The first service starts enabled and the second does not. Enabling the second below
        // makes the saved list [1,2].
        assertTrue(((CheckBox) row(services, 0).findViewById(R.id.cbxEnabled)).isChecked());
        assertFalse(((CheckBox) row(services, 1).findViewById(R.id.cbxEnabled)).isChecked());

        ((EditText) profile.findViewById(R.id.edName)).setText("Иванов Иван");
        View bnAddPhone = profile.findViewById(R.id.bnAddPhone);
        // Two taps add two rows to the existing phone, reaching three. After that the add button
        // is gone.
        bnAddPhone.performClick();
        bnAddPhone.performClick();
        host.step();
        assertEquals(View.GONE, bnAddPhone.getVisibility());   // three phones at most
        ListView phones = profile.findViewById(R.id.lvAddPhones);
        ((EditText) row(phones, 1).findViewById(R.id.edPhone)).setText("9161234567");
        ((EditText) row(phones, 2).findViewById(R.id.edPhone)).setText("9161234568");
        ((CheckBox) row(services, 1).findViewById(R.id.cbxEnabled)).setChecked(true);
        // Saving returns to the main screen once the server accepts the change.
        profile.findViewById(R.id.bnSave).performClick();

        assertTrue(host.until(() -> host.top() instanceof MainActivity, 30));
        JSONObject sent = log("9001234567", "set_profile").get(0).getJSONObject("params");
        // Each ten-digit phone gains a leading 7 when sent, while the server's stored record below
        // keeps the ten digits.
        assertEquals("[\"79007654321\",\"79161234567\",\"79161234568\"]", sent.getString("add_phones"));
        JSONObject driver = driver("9001234567");
        assertEquals("Иванов Иван", driver.getString("name"));
        assertEquals("[\"9007654321\",\"9161234567\",\"9161234568\"]", driver.getJSONArray("add_phones").toString());
        assertEquals("[1,2]", driver.getJSONArray("additional_services").toString());
        // The app's own profile object must carry the new name as well.
        assertEquals("Иванов Иван", STDriverApp.getApplication(host.app).getProfile().getName());
    }

    @Test
    public void emptyNameIsRefusedBeforeSendingAndABusyPhoneIsShown() throws Exception {
        ProfileActivity profile = openProfile(host, "9001234567", "1234");
        EditText edName = profile.findViewById(R.id.edName);
        // A name made of a single space counts as empty and is refused.
        edName.setText(" ");
        profile.findViewById(R.id.bnSave).performClick();
        host.step();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvNameError).getVisibility());
        // Nothing reaches the server when the name is refused.
        assertTrue(log("9001234567", "set_profile").isEmpty());

        edName.setText("Иванов Иван Петрович");
        // Editing the name hides the error at once, without another save.
        assertEquals(View.GONE, profile.findViewById(R.id.tvNameError).getVisibility());
        ListView phones = profile.findViewById(R.id.lvAddPhones);
        ((EditText) row(phones, 0).findViewById(R.id.edPhone)).setText("9002223344");   // another driver's
        profile.findViewById(R.id.bnSave).performClick();
        // The server refuses a phone that belongs to another login. The app shows a toast and the
        // error line and stays on the profile, and the stored phones stay as they were.
        assertTrue(host.until(() -> "Телефон занят".equals(ShadowToast.getTextOfLatestToast()), 30));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvError).getVisibility());
        assertSame(profile, host.top());
        assertEquals("[\"9007654321\"]", driver("9001234567").getJSONArray("add_phones").toString());
    }

    @Test
    public void documentPhotoIsUploadedThenShownLoadedAndOpens() throws Exception {
        // The password is first changed on the server to one containing & and +, so the posted
        // data below has to URL-encode them.
        Host.dispatcher("password", "login", "9001234567", "password", "12&4+");
        ProfileActivity profile = openProfile(host, "9001234567", "12&4+");
        ListView documents = profile.findViewById(R.id.lvDocuments);
        // The upload spinner sits INVISIBLE rather than GONE while nothing is waiting.
        assertEquals(View.INVISIBLE, row(documents, 1).findViewById(R.id.ivYetToLoad).getVisibility());
        row(documents, 1).findViewById(R.id.bnPhoto).performClick();   // Водительское удостоверение, rejected
        host.step();
        File shot = host.shoot();

        // the photo waits in the app's files until CoreService sends it
        File[] waiting = host.app.getFilesDir().listFiles((dir, n) -> n.matches("2_\\d+\\.jpg"));
        // The waiting file's name is the document id 2, an underscore, digits and .jpg.
        assertEquals(1, waiting.length);
        assertEquals(shot.length(), waiting[0].length());
        View spinner = row(documents, 1).findViewById(R.id.ivYetToLoad);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Tapping the spinner only shows a toast saying the file is waiting for upload.
        spinner.performClick();
        assertEquals("Файл ожидает загрузки на сервер", ShadowToast.getTextOfLatestToast());

        // Done once the local file is deleted and the server holds document 2 for the driver.
        assertTrue(host.until(() -> !waiting[0].exists() && document("9001234567", 0, 2) != null, 30));
        assertEquals(shot.length(), document("9001234567", 0, 2).getInt("size"));
        JSONObject sent = log("9001234567", "put_document").get(0).getJSONObject("params");
        assertEquals("2", sent.getString("id_document"));
        // A document of the driver's own is sent without id_car.
        assertFalse(sent.has("id_car"));
        assertTrue(host.until(() -> name(documents, 1).equals("Водительское удостоверение")
                && row(documents, 1).findViewById(R.id.bnView).getVisibility() == View.VISIBLE, 30));
        assertEquals(View.INVISIBLE, row(documents, 1).findViewById(R.id.ivYetToLoad).getVisibility());

        row(documents, 1).findViewById(R.id.bnView).performClick();
        host.step();
        assertTrue(host.top() instanceof DocumentActivity);
        assertEquals("Водительское удостоверение", host.top().getTitle().toString());
        DeviceWebView page = Shadow.extract(host.top().findViewById(R.id.wvDocument));
        // Viewing posts the document id and the credentials, with & encoded as %26 and + as %2B,
        // and the login prefixed with 7.
        assertEquals("https://backend.example/api/?page=driver_document&action=getDocument", page.postedUrl);
        assertEquals("id_document=2&login=79001234567&password=12%264%2B", page.postedData);
    }

    @Test
    public void documentVideoOverTenMebibytesGoesInTwoPartsThatTheServerJoins() throws Exception {
        ProfileActivity profile = openProfile(host, "9001234567", "1234");
        ListView documents = profile.findViewById(R.id.lvDocuments);
        row(documents, 2).findViewById(R.id.bnPhoto).performClick();   // Видео-знакомство
        host.step();
        // 10485760 bytes is ten mebibytes, so 1000 more bytes forces a second part.
        host.shoot(10485760 + 1000);

        assertTrue(host.until(() -> document("9001234567", 0, 3) != null, 30));
        List<JSONObject> parts = log("9001234567", "put_document");
        assertEquals(2, parts.size());
        // Parts are numbered from 1 as strings. The first carries exactly 10485760 bytes and the
        // second carries the remaining 1000.
        assertEquals("1", parts.get(0).getJSONObject("params").getString("part_index"));
        assertEquals(10485760, parts.get(0).getInt("file"));
        assertEquals("2", parts.get(1).getJSONObject("params").getString("part_index"));
        assertEquals(1000, parts.get(1).getInt("file"));
        // The server joins the parts into a single document of the full size.
        assertEquals(10485760 + 1000, document("9001234567", 0, 3).getInt("size"));
        // No file starting with 3_ is left in the app's files once the parts have been sent.
        assertEquals(0, host.app.getFilesDir().listFiles((dir, n) -> n.startsWith("3_")).length);
    }
}
