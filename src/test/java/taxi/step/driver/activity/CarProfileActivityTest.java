/*
 * Tests the car screen reached from the driver's profile. It covers adding and editing cars of the
 * three transport types, with brand and model lists fetched from the server for each type. It also
 * covers plate checking, a car deleted before saving, choices kept across type switches and screen
 * recreation, and document photos uploaded per car. Helpers tap the profile's car rows and set
 * spinners as a touch followed by a selection, with host.step running pending work between steps.
 * Results are checked on screen, in the requests the server logged (Host.log) and in the driver
 * record it stored (Host.driver), read after the profile's own Save.
 */
package taxi.step.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.driver.activity.ProfileActivityTest.document;
import static taxi.step.driver.Host.driver;
import static taxi.step.driver.Host.log;
import static taxi.step.driver.activity.ProfileActivityTest.openProfile;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import taxi.step.driver.DeviceWebView;
import taxi.step.driver.Host;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;

@RunWith(RobolectricTestRunner.class)
public class CarProfileActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test has its own Host.
     */
    private final Host host = new Host();

    /** Taps a car's button on the profile (by plate) or "Добавить автомобиль" (null). */
    private void openCar(String plate) {
        // Starts from the add button and replaces it with the row whose edit button shows the
        // plate. A null plate matches no row, so the add button is tapped; if two rows share a
        // plate, the last one wins.
        View button = host.top().findViewById(R.id.bnAddCar);
        LinearLayout cars = host.top().findViewById(R.id.llCars);
        for (int i = 0; i < cars.getChildCount(); i++) {
            Button car = cars.getChildAt(i).findViewById(R.id.bnEditCar);
            if (car != null && car.getText().toString().equals(plate)) {
                button = car;
            }
        }
        button.performClick();
        host.step();
        assertTrue(host.top() instanceof CarProfileActivity);
    }

    private Spinner spinner(int id) {
        return host.top().findViewById(id);
    }

    private List<String> items(int id) {
        // Reads the adapter's items through String.valueOf, so they compare with plain string
        // lists. The spinner is looked up again on each pass, so it reads the screen currently on
        // top.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner(id).getCount(); i++) {
            items.add(String.valueOf(spinner(id).getItemAtPosition(i)));
        }
        return items;
    }

    private String selected(int id) {
        // String.valueOf turns an empty selection into "null", which never equals an expected
        // name.
        return String.valueOf(spinner(id).getSelectedItem());
    }

    /** The driver touches the spinner and picks the item. */
    private void choose(int id, String item) {
        Spinner spinner = spinner(id);
        long now = SystemClock.uptimeMillis();
        // The ACTION_DOWN at (1,1) reaches the spinner before setSelection, as a driver's touch
        // would. An item that is not in the list gives index -1.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(items(id).indexOf(item));
        host.step();
    }

    private void plate(String plate) {
        ((EditText) host.top().findViewById(R.id.edRegistartionPlate)).setText(plate);
    }

    private void save() {
        host.top().findViewById(R.id.bnSave).performClick();
        host.step();
    }

    private static String lastParam(String login, String action, String key) throws Exception {
        // Takes the last request of that action logged for the login; with none logged, get(-1)
        // throws.
        List<JSONObject> sent = log(login, action);
        return sent.get(sent.size() - 1).getJSONObject("params").getString(key);
    }

    /**
     * Matches on registration_plate and fails with the whole array in the message when no car
     * matches.
     */
    private static JSONObject car(JSONArray cars, String plate) throws Exception {
        for (int i = 0; i < cars.length(); i++) {
            if (cars.getJSONObject(i).getString("registration_plate").equals(plate)) {
                return cars.getJSONObject(i);
            }
        }
        throw new AssertionError("no car " + plate + " in " + cars);
    }

    @Test
    public void carTruckAndTowTruckAreAddedWithTheirBrandAndModelListsAndSaved() throws Exception {
        openProfile(host, "9008889900", "8888");

        openCar(null);
        assertEquals(List.of("Легковой", "Грузовой", "Эвакуатор"), items(R.id.spTransportService));
        // Car brands are there at once, while the first brand's models arrive only after a
        // request, hence the wait.
        assertEquals(List.of("Lada", "Toyota", "Hyundai", "Kia", "Renault"), items(R.id.spBrand));
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("Granta", "Vesta", "Largus")), 30));
        choose(R.id.spBrand, "Toyota");
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("Camry", "Corolla")), 30));
        choose(R.id.spModel, "Corolla");
        choose(R.id.spColor, "Синий");
        choose(R.id.spBodyType, "Универсал");
        choose(R.id.spYear, "2021");
        choose(R.id.spSeats, "5");
        plate("А12ВС77");
        // "А12ВС77" fails the plate check, so the error shows and the car screen stays open.
        save();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.tvRegistrationPlateError).getVisibility());
        assertTrue(host.top() instanceof CarProfileActivity);
        plate("t001tt77");   // Latin look-alikes pass the check
        save();
        assertTrue(host.top() instanceof ProfileActivity);

        openCar(null);
        // Choosing the truck type fetches truck brands and the first brand's models, and hides the
        // body-type spinner.
        choose(R.id.spTransportService, "Грузовой");
        assertTrue(host.until(() -> items(R.id.spBrand).equals(List.of("ГАЗ", "Mercedes-Benz", "Ford"))
                && items(R.id.spModel).equals(List.of("ГАЗель Next", "ГАЗель Бизнес")), 30));
        assertEquals(View.GONE, spinner(R.id.spBodyType).getVisibility());
        choose(R.id.spBrand, "Ford");
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("Transit")), 30));
        choose(R.id.spModel, "Transit");
        plate("М002ММ50");
        save();
        assertTrue(host.top() instanceof ProfileActivity);

        openCar(null);
        choose(R.id.spTransportService, "Эвакуатор");
        assertTrue(host.until(() -> items(R.id.spBrand).equals(List.of("ГАЗ", "Isuzu"))
                && items(R.id.spModel).equals(List.of("ГАЗон Next (эвакуатор)")), 30));
        choose(R.id.spBrand, "Isuzu");
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("NPR (эвакуатор)")), 30));
        choose(R.id.spModel, "NPR (эвакуатор)");
        plate("Х003ХХ777");
        save();
        assertTrue(host.texts().containsAll(List.of("t001tt77", "М002ММ50", "Х003ХХ777")));
        // a car added and deleted before Save is neither sent nor created
        openCar(null);
        // Waits for the first car brand's three models before the fourth car is saved.
        assertTrue(host.until(() -> items(R.id.spModel).size() == 3, 30));
        plate("Р678СТ50");
        save();
        LinearLayout rows = host.top().findViewById(R.id.llCars);
        // The last row is the car just added; its delete button takes it off the profile at once.
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.bnDeleteRestore).performClick();
        assertFalse(host.texts().contains("Р678СТ50"));

        // Only the profile's own Save sends set_profile and brings the main screen.
        host.top().findViewById(R.id.bnSave).performClick();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 30));
        // Toyota's id 2 was the last car brand whose models were asked for. The truck and
        // tow-truck brand lists were fetched once each, and the last model requests were for Ford
        // (203) and Isuzu (302).
        assertEquals("2", lastParam("9008889900", "car_models", "id_car_brand"));
        assertEquals(1, log("9008889900", "truck_brands").size());
        assertEquals("203", lastParam("9008889900", "truck_models", "id_truck_brand"));
        assertEquals(1, log("9008889900", "evacuator_brands").size());
        assertEquals("302", lastParam("9008889900", "evacuator_models", "id_evacuator_brand"));
        assertFalse(lastParam("9008889900", "set_profile", "cars").contains("Р678СТ50"));
        JSONArray cars = driver("9008889900").getJSONArray("cars");
        // Three cars are stored: the deleted one was never created.
        assertEquals(3, cars.length());
        JSONObject car = car(cars, "t001tt77");
        // The order is type, brand, model, body type, colour, year and seats; for example Toyota
        // is 2 and Corolla 112.
        assertEquals(List.of(1, 2, 112, 3, 5, 2021, 5), List.of(car.getInt("id_transport_service_type"),
                car.getInt("id_car_brand"), car.getInt("id_car_model"), car.getInt("id_car_body_type"),
                car.getInt("id_car_color"), car.getInt("car_year"), car.getInt("car_seats")));
        JSONObject truck = car(cars, "М002ММ50");
        assertEquals(List.of(2, 203, 2031), List.of(truck.getInt("id_transport_service_type"),
                truck.getInt("id_car_brand"), truck.getInt("id_car_model")));
        JSONObject towTruck = car(cars, "Х003ХХ777");
        assertEquals(List.of(3, 302, 3021), List.of(towTruck.getInt("id_transport_service_type"),
                towTruck.getInt("id_car_brand"), towTruck.getInt("id_car_model")));
    }

    @Test
    public void editedTruckKeepsItsBodyTypeAndItsBrandsModelsAreFetchedOnce() throws Exception {
        openProfile(host, "9003334455", "3333");
        openCar("М321ТТ50");
        // The existing truck opens with its type, brand and model selected once its model list has
        // arrived.
        assertEquals("Грузовой", selected(R.id.spTransportService));
        assertTrue(host.until(() -> "ГАЗель Next".equals(selected(R.id.spModel)), 30));
        assertEquals("ГАЗ", selected(R.id.spBrand));

        choose(R.id.spBrand, "Mercedes-Benz");
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("Sprinter")), 30));
        choose(R.id.spBrand, "ГАЗ");
        assertEquals(List.of("ГАЗель Next", "ГАЗель Бизнес"), items(R.id.spModel));
        // Two requests: one for ГАЗ when the screen opened and one for Mercedes-Benz. Going back
        // to ГАЗ made none.
        assertEquals(2, log("9003334455", "truck_models").size());   // ГАЗ's models came from the cache
        choose(R.id.spModel, "ГАЗель Бизнес");
        choose(R.id.spYear, "2020");
        save();
        assertTrue(host.top() instanceof ProfileActivity);

        host.top().findViewById(R.id.bnSave).performClick();
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 30));
        JSONObject truck = car(driver("9003334455").getJSONArray("cars"), "М321ТТ50");
        // Body type 5 is kept although trucks hide that spinner, next to the new model 2012 and
        // year 2020.
        assertEquals(List.of(2, 201, 2012, 5, 2020), List.of(truck.getInt("id_transport_service_type"),
                truck.getInt("id_car_brand"), truck.getInt("id_car_model"), truck.getInt("id_car_body_type"),
                truck.getInt("car_year")));
    }

    @Test
    public void carKeepsItsBrandAfterAnotherTypeIsShownAndItsModelWhenTheScreenIsRecreated() {
        openProfile(host, "9002223344", "2222");
        openCar("В456ОР77");
        assertTrue(host.until(() -> "Camry".equals(selected(R.id.spModel)), 30));
        assertEquals("Toyota", selected(R.id.spBrand));
        choose(R.id.spTransportService, "Грузовой");
        // Switching to trucks and back must bring Toyota's models back with Toyota still selected.
        assertTrue(host.until(() -> items(R.id.spBrand).equals(List.of("ГАЗ", "Mercedes-Benz", "Ford"))
                && items(R.id.spModel).equals(List.of("ГАЗель Next", "ГАЗель Бизнес")), 30));
        choose(R.id.spTransportService, "Легковой");
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("Camry", "Corolla")), 30));
        assertEquals("Toyota", selected(R.id.spBrand));

        choose(R.id.spModel, "Corolla");
        // After recreation the models are loaded again, and Corolla must still be selected.
        host.recreate();
        assertTrue(host.until(() -> items(R.id.spModel).equals(List.of("Camry", "Corolla")), 30));
        assertEquals("Corolla", selected(R.id.spModel));
    }

    @Test
    public void carDocumentPhotoWaitsThenIsUploadedForThatCarAndOpens() throws Exception {
        openProfile(host, "9001234567", "1234");
        openCar("А123ВС77");
        // This list belongs to the screen before recreation; its row 1 photo button opens the
        // camera.
        ListView asking = host.top().findViewById(R.id.lvDocuments);
        asking.getChildAt(1).findViewById(R.id.bnPhoto).performClick();   // Фото автомобиля
        host.step();
        // the system recreates the car's screen while the camera is in front
        host.recreate();
        // Looked up again after recreation, because the earlier ListView belongs to the destroyed
        // screen.
        ListView documents = host.top().findViewById(R.id.lvDocuments);
        host.shoot();
        // The photo is stored as 17_6_<digits>.jpg, the car id and document id later sent to the
        // server. The waiting icon shows until the upload ends.
        assertEquals(1, host.app.getFilesDir().list((dir, n) -> n.matches("17_6_\\d+\\.jpg")).length);
        assertEquals(View.VISIBLE, documents.getChildAt(1).findViewById(R.id.ivYetToLoad).getVisibility());

        // Waits until the server has stored document 6 for car 17.
        assertTrue(host.until(() -> document("9001234567", 17, 6) != null, 30));
        JSONObject sent = log("9001234567", "put_document").get(0).getJSONObject("params");
        assertEquals("17", sent.getString("id_car"));
        assertEquals("6", sent.getString("id_document"));
        // After the upload the view button shows and the waiting icon turns INVISIBLE, not GONE.
        assertTrue(host.until(() -> documents.getChildAt(1).findViewById(R.id.bnView).getVisibility() == View.VISIBLE
                && documents.getChildAt(1).findViewById(R.id.ivYetToLoad).getVisibility() == View.INVISIBLE, 30));

        documents.getChildAt(1).findViewById(R.id.bnView).performClick();
        host.step();
        assertTrue(host.top() instanceof DocumentActivity);
        // The document page is posted, not loaded: the form carries the document, the car and the
        // credentials, with a 7 put before the typed login.
        DeviceWebView page = Shadow.extract(host.top().findViewById(R.id.wvDocument));
        assertEquals("https://backend.example/api/?page=car_document&action=getDocument", page.postedUrl);
        assertEquals("id_document=6&id_car=17&login=79001234567&password=1234", page.postedData);
    }
}
