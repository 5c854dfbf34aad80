/*
 * Shows an editable form for one vehicle, filled from the launching intent's extras, and hands the
 * edited values back as result extras under the same keys. It also lets the driver capture photos
 * or videos of that car's documents. onCreate copies the extras into fields, builds a Car,
 * resolves its ids against the application's lookup lists, binds the spinners and preselects them.
 * Save validates the plate and model, then returns the values, with additional services packed as
 * a JSON array. Capturing a document runs through makePhoto, the camera activity and then
 * onActivityResult. The pending document id, presentation and timestamp are kept in fields that
 * must survive recreation, so they are saved and restored with the instance state.
 */
package taxi.step.driver.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.AdditionalServiceAdapter;
import taxi.step.driver.adapter.CarColorAdapter;
import taxi.step.driver.adapter.DocumentAdapter;
import taxi.step.driver.adapter.STDriverAdapter;
import taxi.step.driver.api.DocumentsRequest;
import taxi.step.driver.entity.AdditionalService;
import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.CarBodyType;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarColor;
import taxi.step.driver.entity.CarModel;
import taxi.step.driver.entity.Document;
import taxi.step.driver.entity.TransportService;
import taxi.step.driver.event.DocumentsUpdatedListener;
import taxi.step.driver.event.FileLoadedListener;
import taxi.step.driver.tools.CarBrandSpinnerListener;
import taxi.step.driver.tools.EvacuatorBrandSpinnerListener;
import taxi.step.driver.tools.SpinnerListener;
import taxi.step.driver.tools.Tools;
import taxi.step.driver.tools.TransportTypeSpinnerListener;
import taxi.step.driver.tools.TruckBrandSpinnerListener;

/**
 * Implements both event-manager listener interfaces so it can be told when a file or the document
 * list changes. Both callbacks only rebuild the document list. It is registered in onResume and
 * removed in onPause.
 */
public class CarProfileActivity extends AppCompatActivity implements FileLoadedListener, DocumentsUpdatedListener {

    public static final String LOG_TAG = "ProfileActivity";

    /**
     * Each key is read in onCreate and written again by the Save handler, so the caller reads the
     * result with the same keys it used to launch.
     */
    public static final String ID_CAR_INTENT_EXTRA = "ID_CAR_INTENT_EXTRA";
    public static final String REGISTRATION_PLATE_INTENT_EXTRA = "REGISTRATION_PLATE_INTENT_EXTRA";
    public static final String ID_CAR_BRAND_INTENT_EXTRA = "ID_CAR_BRAND_INTENT_EXTRA";
    public static final String ID_CAR_MODEL_INTENT_EXTRA = "ID_CAR_MODEL_INTENT_EXTRA";
    public static final String ID_CAR_BODY_TYPE_INTENT_EXTRA = "ID_CAR_BODY_TYPE_INTENT_EXTRA";
    public static final String TRANSPORT_SERVICE_TYPE_INTENT_EXTRA = "TRANSPORT_SERVICE_TYPE_INTENT_EXTRA";
    public static final String ID_CAR_COLOR_INTENT_EXTRA = "ID_CAR_COLOR_INTENT_EXTRA";
    public static final String CAR_YEAR_INTENT_EXTRA = "CAR_YEAR_INTENT_EXTRA";
    public static final String NUM_OF_SEATS_INTENT_EXTRA = "NUM_OF_SEATS_INTENT_EXTRA";
    public static final String LICENSE_INTENT_EXTRA = "LICENSE_INTENT_EXTRA";
    public static final String CAR_ADDITIONAL_SERVICES_INTENT_EXTRA = "CAR_ADDITIONAL_SERVICES_INTENT_EXTRA";

    /**
     * Request code for the camera intent; onActivityResult ignores every result that does not
     * carry it.
     */
    private static final int TAKE_PICTURE = 101;

    /**
     * Bundle keys for the pending capture state, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static final String DOCUMENT_ID = "documentId";
    private static final String DOCUMENT_PRESENTATION = "documentPresentation";
    private static final String DOCUMENT_TIMESTAMP = "documentTimestamp";

    private static final String DOCUMENT = "document";

    private static final String ADD_PHONES = "addPhones";

    private TextView tvHeader;
    private ScrollView svScroll;
    private LinearLayout llLayout;

    private Spinner spTransportService;
    private EditText edRegistrationPlate;
    private TextView tvRegistrationPlateError;
    private TextView tvBrandError;
    private TextView tvModelError;
    private Spinner spModel;
    private Spinner spBrand;
    private Spinner spBodyType;
    private Spinner spSeats;
    private EditText edLicense;
    private Spinner spYear;
    private Spinner spColor;
    private ListView lvAdditionalServices;
    private ListView lvDocuments;
    private TextView tvDocumentsPhotosHint;
    private TextView tvDocumentsHint;
    private Button bnSave;
    private Button bnCancel;

    /**
     * Set by makePhoto just after the camera is launched and read by onActivityResult. A value of
     * 0 makes onActivityResult ignore the result.
     */
    private int documentId;
    private int documentPresentation;
    /**
     * Part of every temporary and final document file name. getDocumentFile and
     * getFinalDocumentFile read this field, not a parameter, so it must hold the capture's
     * timestamp before either is called.
     */
    private long documentTimestamp;

    /**
     * Holds the document whose upload waits on the confirmation dialog, because the dialog's
     * button handler runs later; the dismiss listener clears it.
     */
    private Document document;

    List<AdditionalService> additionalServices;

    String license;

    /**
     * Copies of the launch extras; the Car built from them is what the form is bound to and what
     * Save reads the car id and services from.
     */
    int idCar;
    int idCarBrand;
    int idCarModel;
    int idCarBodyType;
    int idCarColor;
    int idTransportServiceType;
    int carYear;
    int carSeats;
    String registrationPlate;
    Car car;

    /**
     * Kept so spinner listeners created later in updateVidgets get the same saved state as those
     * built in onCreate.
     */
    Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        setContentView(R.layout.activity_car_profile);

        Intent data = getIntent();
        if (data != null) {

            // -1 marks a car with no id yet; further down it swaps the photos hint for the plain
            // documents hint.
            idCar = data.getIntExtra(ID_CAR_INTENT_EXTRA, -1);

            // Missing extras fall back to transport type 1, brand, model, body type and colour 0,
            // year 2019 and 4 seats.
            idTransportServiceType = data.getIntExtra(TRANSPORT_SERVICE_TYPE_INTENT_EXTRA, 1);
            idCarBrand = data.getIntExtra(ID_CAR_BRAND_INTENT_EXTRA, 0);
            idCarModel = data.getIntExtra(ID_CAR_MODEL_INTENT_EXTRA, 0);

            Log.i(LOG_TAG, "CarProfileActivity: From intent received idCarBrand = " + idCarBrand + "; idCarModel = " + idCarModel);

            idCarBodyType = data.getIntExtra(ID_CAR_BODY_TYPE_INTENT_EXTRA, 0);
            carYear = data.getIntExtra(CAR_YEAR_INTENT_EXTRA, 2019);
            carSeats = data.getIntExtra(NUM_OF_SEATS_INTENT_EXTRA, 4);
            idCarColor = data.getIntExtra(ID_CAR_COLOR_INTENT_EXTRA, 0);
            registrationPlate = data.getStringExtra(REGISTRATION_PLATE_INTENT_EXTRA);
            license = data.getStringExtra(LICENSE_INTENT_EXTRA);

            String additionalServicesStr = data.getStringExtra(CAR_ADDITIONAL_SERVICES_INTENT_EXTRA);

            Log.i(LOG_TAG, "CarProfileActivity: additionalServicesStr = " + additionalServicesStr);

            // The try covers the whole loop, so a parse failure keeps the services added before
            // it, possibly none, and the activity carries on.
            additionalServices = new ArrayList<>();
            try {
                JSONArray additionalServicesJSON = new JSONArray(additionalServicesStr);
                for (int i = 0; i < additionalServicesJSON.length(); ++i) {
                    JSONObject additionalServiceJSON = additionalServicesJSON.getJSONObject(i);

                    // optInt, optString and optBoolean give 0, an empty string and false when a
                    // key is absent, so an incomplete entry still becomes a service.
                    int serviceId = additionalServiceJSON.optInt("id");
                    String name = additionalServiceJSON.optString("name");
                    boolean enabled = additionalServiceJSON.optBoolean("enabled");

                    AdditionalService additionalService = new AdditionalService(serviceId, name, enabled, false);

                    additionalServices.add(additionalService);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate: exception = " + e.getMessage());
                e.printStackTrace();
            }

            car = new Car(idCar, idCarBrand, idCarModel, idCarBodyType, idCarColor, idTransportServiceType, carYear, carSeats, registrationPlate, license, additionalServices);

            // Turns the ids into objects from the application's cached lists. Brands are looked up
            // in the list for this transport type, and models in the list of the brand just found,
            // so the model only resolves if the brand did.
            car.setCarColor(Tools.findCarColorById(STDriverApp.getApplication(this).getCarColors(), idCarColor));
            car.setCarBodyType(Tools.findCarBodyById(STDriverApp.getApplication(this).getCarBodyTypes(), idCarBodyType));
            CarBrand carBrand = Tools.findCarBrandById(STDriverApp.getApplication(this).getCarBrands(idTransportServiceType), idCarBrand);
            car.setCarBrand(carBrand);
            car.setCarModel(Tools.findCarModelById(STDriverApp.getApplication(this).getCarModels(carBrand), idCarModel));
        }

        tvHeader = (TextView) findViewById(R.id.tvHeader);
        spTransportService = (Spinner) findViewById(R.id.spTransportService);
        edRegistrationPlate = (EditText) findViewById(R.id.edRegistartionPlate);
        svScroll = (ScrollView) findViewById(R.id.svScroll);
        llLayout = (LinearLayout) findViewById(R.id.llLayout);
        edLicense = (EditText) findViewById(R.id.edLicence);
        spBrand = (Spinner) findViewById(R.id.spBrand);
        tvRegistrationPlateError = (TextView) findViewById(R.id.tvRegistrationPlateError);
        tvBrandError = (TextView) findViewById(R.id.tvBrandError);
        tvModelError = (TextView) findViewById(R.id.tvModelError);
        spModel = (Spinner) findViewById(R.id.spModel);
        spBodyType = (Spinner) findViewById(R.id.spBodyType);
        spSeats = (Spinner) findViewById(R.id.spSeats);

        // Body type and seats are bound here only for transport type 1; the seats adapter is set
        // again further down for every type.
        if (car.getCarTransportServiceTypeId() == 1) {

            List<CarBodyType> carBodyTypes = STDriverApp.getApplication(this).getCarBodyTypes();

            if (carBodyTypes != null) {
                for (CarBodyType carBodyType: carBodyTypes) {
                    Log.i(LOG_TAG, "onCreate: carBodyType name = " + carBodyType.getName() + "; id = " + carBodyType.getId());
                }
            }

            spBodyType.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarBodyTypes()));

            Log.i(LOG_TAG, "onCreate: car body type = " + car.getCarBodyType() + "; car body type id = " + car.getCarBodyTypeId() + "; position in adapter = " + ((STDriverAdapter)spBodyType.getAdapter()).getPosition(car.getCarBodyType()));
            // The spinner position comes from the adapter's position of the resolved body-type
            // object, not from its id.
            spBodyType.setSelection(((STDriverAdapter)spBodyType.getAdapter()).getPosition(car.getCarBodyType()));
            spSeats.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarSeats()));
        }

        spYear = (Spinner) findViewById(R.id.spYear);
        spColor = (Spinner) findViewById(R.id.spColor);

        lvAdditionalServices = (ListView) findViewById(R.id.lvAdditionalServices);
        lvDocuments = (ListView) findViewById(R.id.lvDocuments);
        tvDocumentsPhotosHint = (TextView) findViewById(R.id.tvDocumentsPhotosHint);
        tvDocumentsHint = (TextView) findViewById(R.id.tvDocumetsHint);

        if (idCar == -1) {
            tvDocumentsPhotosHint.setVisibility(View.GONE);
            tvDocumentsHint.setVisibility(View.VISIBLE);
        }

        bnSave = (Button) findViewById(R.id.bnSave);
        bnCancel = (Button) findViewById(R.id.bnCancel);

        // The document list is built here and rebuilt in onResume and whenever documents change.
        setDocuments();

        spTransportService.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getTransportServices()));

        // When no brands are loaded for this transport type, an empty adapter is installed so the
        // brand spinner still has an adapter for the getPosition call below.
        if (STDriverApp.getApplication(this).getCarBrands(car.getCarTransportServiceTypeId()) != null) {

            spBrand.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarBrands(car.getCarTransportServiceTypeId())));
        } else {
            spBrand.setAdapter(new STDriverAdapter(this, new ArrayList()));

            Log.e(LOG_TAG, "Car brands are not loaded for transport service type = " + car.getCarTransportServiceTypeId());
        }

        spYear.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarYears()));

        spColor.setAdapter(new CarColorAdapter(this, STDriverApp.getApplication(this).getCarColors()));

        // Listens to both item selection and touch on the transport spinner; it gets the brand and
        // model spinners and the Car.
        TransportTypeSpinnerListener transportTypeListener = new TransportTypeSpinnerListener(savedInstanceState, this, tvBrandError, tvModelError, spBrand, spModel, this, car);
        spTransportService.setOnItemSelectedListener(transportTypeListener);
        spTransportService.setOnTouchListener(transportTypeListener);

        spSeats.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarSeats()));

        SpinnerListener brandListener = new CarBrandSpinnerListener(savedInstanceState, this, tvModelError, spModel, car.getCarModelId());
        spBrand.setOnItemSelectedListener(brandListener);
        spBrand.setOnTouchListener(brandListener);

        // A single listener instance is shared by the remaining spinners.
        ProfileActivity.MySelectedListener mySelectedListener = new ProfileActivity.MySelectedListener();

        spModel.setOnItemSelectedListener(mySelectedListener);
        spBodyType.setOnItemSelectedListener(mySelectedListener);
        spSeats.setOnItemSelectedListener(mySelectedListener);
        spYear.setOnItemSelectedListener(mySelectedListener);
        spColor.setOnItemSelectedListener(mySelectedListener);

        // The position is the type id minus one: type 2 selects position 1, which only matches
        // when the transport list holds id 1 at position 0 and continues in id order.
        spTransportService.setSelection(car.getCarTransportServiceTypeId() - 1);
        edRegistrationPlate.setText(car.getRegistrationPlate());
        spBrand.setSelection(((STDriverAdapter) spBrand.getAdapter()).getPosition(car.getCarBrand()));
        // Unlike the other spinners, the model id itself is passed as the position.
        spModel.setSelection(car.getCarModelId());
        spYear.setSelection(((STDriverAdapter) spYear.getAdapter()).getPosition(car.getCarYear()));
        spSeats.setSelection(((STDriverAdapter) spSeats.getAdapter()).getPosition(car.getCarSeats()));
        spColor.setSelection(((CarColorAdapter)spColor.getAdapter()).getPosition(car.getCarColor()));
        edLicense.setText(car.getLicence());

        bnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                TransportService transportService;
                CarBrand carBrand;
                CarModel carModel;
                CarBodyType carBodyType;
                CarColor carColor;
                int carYear;
                int seats;

                // The spinners hold entity objects, and year and seats hold Integer items that are
                // unboxed here.
                transportService = (TransportService)spTransportService.getSelectedItem();
                carBrand = (CarBrand)spBrand.getSelectedItem();
                carModel = (CarModel)spModel.getSelectedItem();
                carBodyType = (CarBodyType)spBodyType.getSelectedItem();
                carColor = (CarColor)spColor.getSelectedItem();
                carYear = (Integer)spYear.getSelectedItem();
                seats = (Integer)spSeats.getSelectedItem();

                String registrationPlate = edRegistrationPlate.getText().toString().trim();

                // A rejected plate shows the error text, scrolls to the field and returns without
                // setting a result, so the screen stays open.
                if (!Tools.checkRegistrationPlate(registrationPlate)) {
                    tvRegistrationPlateError.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the layout has taken in the newly visible
                    // error text.
                    svScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            svScroll.smoothScrollTo(0, getRelativeTop(edRegistrationPlate));
                        }
                    });

                    return;
                }

                // The licence is taken untrimmed, unlike the plate above.
                String license = edLicense.getText().toString();

                // The model spinner has no selected item when its adapter is empty, for example
                // right after updateVidgets installs an empty model list.
                if (spModel.getSelectedItem() == null) {
                    tvModelError.setVisibility(View.VISIBLE);
                    svScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            svScroll.smoothScrollTo(0, getRelativeTop(spModel));
                        }
                    });

                    return;
                }

                Intent data = new Intent();

                // The car id is passed through as received, so a new car comes back as -1.
                data.putExtra(ID_CAR_INTENT_EXTRA, car.getCarId());
                data.putExtra(TRANSPORT_SERVICE_TYPE_INTENT_EXTRA, transportService.getId());
                data.putExtra(ID_CAR_BRAND_INTENT_EXTRA, carBrand.getId());
                data.putExtra(ID_CAR_MODEL_INTENT_EXTRA, carModel.getId());
                // If the body-type spinner has no selected item, the id the car arrived with is
                // returned instead.
                data.putExtra(ID_CAR_BODY_TYPE_INTENT_EXTRA, carBodyType == null ? car.getCarBodyTypeId() : carBodyType.getId());
                data.putExtra(ID_CAR_COLOR_INTENT_EXTRA, carColor.getId());
                data.putExtra(CAR_YEAR_INTENT_EXTRA, carYear);
                data.putExtra(NUM_OF_SEATS_INTENT_EXTRA, seats);
                data.putExtra(REGISTRATION_PLATE_INTENT_EXTRA, registrationPlate);
                data.putExtra(LICENSE_INTENT_EXTRA, license);

                // Services are written back in the same id, name and enabled shape that onCreate
                // parses.
                List<AdditionalService> additionalServices = car.getAdditionalServices();

                try {

                    JSONArray additionalServicesJSON = new JSONArray();

                    for (AdditionalService additionalService: additionalServices) {
                        JSONObject additionalServiceJSON = new JSONObject();
                        additionalServiceJSON.put("id", additionalService.getId());
                        additionalServiceJSON.put("name", additionalService.getName());
                        additionalServiceJSON.put("enabled", additionalService.enabled());

                        additionalServicesJSON.put(additionalServiceJSON);
                    }

                    data.putExtra(CAR_ADDITIONAL_SERVICES_INTENT_EXTRA, additionalServicesJSON.toString());
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Exception while parsing additional services: e = " + e.getMessage());
                }

                setResult(RESULT_OK, data);
                finish();
            }
        });

        bnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel returns no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and removing in onPause means events only arrive while the screen is in
        // the foreground.
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();

        eventManager.addFileLoadedListener(this);
        eventManager.addDocumentsUpdatedListener(this);

        // Both lists are rebuilt on every resume, including the return from the camera.
        setDocuments();

        setAdditionalServices();
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();

        eventManager.removeFileLoadedListener(this);
        eventManager.removeDocumentsUpdatedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model position is saved under the brand listener's key. The pending capture state is
        // saved because the activity can be recreated while the camera is in front.
        outState.putInt(CarBrandSpinnerListener.MODEL_INDEX, spModel.getSelectedItemPosition());
        outState.putInt(DOCUMENT_ID, documentId);
        outState.putInt(DOCUMENT_PRESENTATION, documentPresentation);
        outState.putLong(DOCUMENT_TIMESTAMP, documentTimestamp);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this before onActivityResult, so a recreated activity still knows which
        // document the camera result belongs to. The defaults are document 0, which makes the
        // result ignored, PHOTO and timestamp 0.
        documentId = savedInstanceState.getInt(DOCUMENT_ID, 0);
        documentPresentation = savedInstanceState.getInt(DOCUMENT_PRESENTATION, Document.PHOTO);
        documentTimestamp = savedInstanceState.getLong(DOCUMENT_TIMESTAMP, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(LOG_TAG, "onActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode + "; documentPresentaton = " + documentPresentation);

        // Only a successful camera result for a known document is processed; anything else leaves
        // the files and list as they are.
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && documentId > 0) {
            // For video no output file was given to the camera, so the recording is read from the
            // content Uri in the result. It is copied into the temporary document file in
            // 1024-byte chunks.
            if (documentPresentation == Document.VIDEO) {
                try {
                    AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                    FileInputStream fis = videoAsset.createInputStream();

                    File tmpFile = getDocumentFile(idCar, documentId, documentPresentation);

                    FileOutputStream fos = new FileOutputStream(tmpFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }

                    fis.close();
                    fos.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // If the copy fails, the method returns before moving the file or refreshing
                    // the list.
                    return;
                }

            }

            // For photos this is the file the camera wrote through EXTRA_OUTPUT; for video it is
            // the copy just made.
            File picture = getDocumentFile(idCar, documentId, documentPresentation);

            Log.i(LOG_TAG, "Document idCar: " + idCar);
            Log.i(LOG_TAG, "Document ID: " + documentId);
            Log.i(LOG_TAG, "Document presentation: " + documentPresentation);
            Log.i(LOG_TAG, "Picture size: " + picture.length());

            // From P on, the temporary file is on external storage and the final one in the app's
            // files directory, so the bytes are copied rather than renamed. The temporary file is
            // left in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    File document = getFinalDocumentFile(idCar, documentId, documentPresentation);
                    FileOutputStream fos = new FileOutputStream(document);

                    File tmpFile = getDocumentFile(idCar, documentId, documentPresentation);

                    FileInputStream fis = new FileInputStream(tmpFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }

                    fis.close();
                    fos.close();

                    Log.i(LOG_TAG, "renamed = true; name = " + document.getAbsolutePath());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Below P both files are in the app's files directory, so a rename moves it. Its
                // outcome is only logged.
                boolean renamed = picture.renameTo(getFinalDocumentFile(idCar, documentId, documentPresentation));
                Log.i(LOG_TAG, "renamed = " + renamed);
            }

            // Rebuilds the list so the newly stored file is shown.
            setDocuments();
        }
    }

    @Override
    public void onFileLoaded() {
        Log.i(LOG_TAG, "ProfileActivity.onFileLoaded()");

        // The list rebuild is posted to the UI thread because view changes must run there; a
        // DocumentsRequest is then started.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDocuments();
            }
        });

        new DocumentsRequest(this).execute();
    }

    @Override
    public void onDocumentsUpdated() {
        Log.i(LOG_TAG, "ProfileActivity.onDocumentsUpdated()");
        // Only refreshes the list, on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDocuments();
            }
        });
    }

    /**
     * Rebinds the brand spinner to the given list for a new transport type. It first clears the
     * model list, then installs the brand listener for that type: 1 car, 2 truck, 3 evacuator, and
     * the car listener for any other value. It then selects the given brand and sets which
     * car-only fields are visible. The idTransportServiceType field is only logged here, never
     * updated.
     */
    public void updateVidgets(List<CarBrand> brandsList, CarBrand carBrand, int transportType) {

        Log.i(LOG_TAG, "updateVidgets: idTransportServiceType = " + idTransportServiceType);

        // Clearing models first drops the models of the previous brand list instead of leaving
        // them selectable.
        spModel.setAdapter(new STDriverAdapter(this, new ArrayList()));
        spBrand.setAdapter(new STDriverAdapter(this, brandsList));

        SpinnerListener brandListener;

        switch (transportType) {
            case 1: {
                brandListener = new CarBrandSpinnerListener(savedInstanceState, this, tvModelError, spModel,  car.getCarModelId());
                break;
            }
            case 2: {
                brandListener = new TruckBrandSpinnerListener(savedInstanceState, this, tvModelError, spModel,  car.getCarModelId());
                break;
            }
            case 3: {
                brandListener = new EvacuatorBrandSpinnerListener(savedInstanceState, this, tvModelError, spModel, car.getCarModelId());
                break;
            }
            default: {
                brandListener = new CarBrandSpinnerListener(savedInstanceState, this, tvModelError, spModel,  car.getCarModelId());
                break;
            }
        }

        spBrand.setOnItemSelectedListener(brandListener);
        spBrand.setOnTouchListener(brandListener);

        if (carBrand != null) {
            Log.i(LOG_TAG, "updateVidgets: carBrandId = " + carBrand.getName());
        } else {
            Log.i(LOG_TAG, "updateVidgets: carBrand is null");
        }

        Log.i(LOG_TAG, "updateVidgets: Setting spBrand to position = " + ((STDriverAdapter)spBrand.getAdapter()).getPosition(carBrand));
        // The position is looked up from the brand object passed in, which may be null.
        spBrand.setSelection(((STDriverAdapter)spBrand.getAdapter()).getPosition(carBrand));

        // Body type, seats and additional services are shown only for type 1 and hidden for 2 and
        // 3; any other type leaves their visibility unchanged.
        switch (transportType) {
            case 1: {

                TextView tvBodyType = (TextView) findViewById(R.id.tvBodyType);
                TextView tvSeats = (TextView) findViewById(R.id.tvSeats);
                TextView tvAdditionalServices = (TextView) findViewById(R.id.tvAdditionalServices);

                tvBodyType.setVisibility(View.VISIBLE);
                spBodyType.setVisibility(View.VISIBLE);
                tvSeats.setVisibility(View.VISIBLE);
                spSeats.setVisibility(View.VISIBLE);
                tvAdditionalServices.setVisibility(View.VISIBLE);
                lvAdditionalServices.setVisibility(View.VISIBLE);

                break;
            }
            case 2: {

                TextView tvBodyType = (TextView) findViewById(R.id.tvBodyType);
                TextView tvSeats = (TextView) findViewById(R.id.tvSeats);
                TextView tvAdditionalServices = (TextView) findViewById(R.id.tvAdditionalServices);

                tvBodyType.setVisibility(View.GONE);
                spBodyType.setVisibility(View.GONE);
                tvSeats.setVisibility(View.GONE);
                spSeats.setVisibility(View.GONE);
                tvAdditionalServices.setVisibility(View.GONE);
                lvAdditionalServices.setVisibility(View.GONE);

                break;
            }
            case 3: {

                TextView tvBodyType = (TextView) findViewById(R.id.tvBodyType);
                TextView tvSeats = (TextView) findViewById(R.id.tvSeats);
                TextView tvAdditionalServices = (TextView) findViewById(R.id.tvAdditionalServices);

                tvBodyType.setVisibility(View.GONE);
                spBodyType.setVisibility(View.GONE);
                tvSeats.setVisibility(View.GONE);
                spSeats.setVisibility(View.GONE);
                tvAdditionalServices.setVisibility(View.GONE);
                lvAdditionalServices.setVisibility(View.GONE);

                break;
            }

        }
    }

    /**
     * Binds the services list to the Car's own list. Save later serialises that same list.
     */
    private void setAdditionalServices() {

        Log.i(LOG_TAG, "additional services size = " + car.getAdditionalServices().size());

        lvAdditionalServices.setAdapter(
                new AdditionalServiceAdapter(
                        this,
                        car.getAdditionalServices()));

        Log.i(LOG_TAG, "Tools.adjustListViewHeight(lvAdditionalServices);");

        // The list height is recalculated after each new adapter, here and in setDocuments.
        Tools.adjustListViewHeight(lvAdditionalServices);
    }

    private void setDocuments() {

        // Documents are read fresh from the profile for this car id on every call, and a new
        // adapter is built each time.
        List<Document> documents = STDriverApp.getApplication(this).getProfile().getCarDocuments(idCar);

        Log.i(LOG_TAG, "found " + documents.size() + " documents for car id = " + idCar);

        lvDocuments.setAdapter(
                new DocumentAdapter(this, documents) {
                    // Tapping capture goes straight to the camera unless the document is already
                    // confirmed; then the driver must confirm first.
                    @Override
                    protected void makePhoto(final Document document) {

                        // A null confirmation state counts as not confirmed.
                        if (document.isFine() == null || !document.isFine()) {
                            CarProfileActivity.this.makePhoto(document);
                        } else {
                            CarProfileActivity.this.document = document;
                            CarProfileActivity.this.showDocumentFineDialog();
                        }

                    }

                    @Override
                    protected void viewDocument(final Document document) {
                        // Opens the document screen with the document id, its name and the car id.
                        Intent documentScreen = new Intent(CarProfileActivity.this, DocumentActivity.class);
                        documentScreen.putExtra("id", document.getId());
                        documentScreen.putExtra("name", document.getName());
                        documentScreen.putExtra("id_car", CarProfileActivity.this.car.getCarId());

                        CarProfileActivity.this.startActivity(documentScreen);
                    }

                    @Override
                    protected void yetToLoad(Document document) {
                        // The toast says the file is waiting to be uploaded to the server.
                        Toast.makeText(CarProfileActivity.this, "Файл ожидает загрузки на сервер", Toast.LENGTH_LONG).show();
                    }
                });

        Tools.adjustListViewHeight(lvDocuments);
    }

    /**
     * Returns the temporary file the capture is written to. From P on, it is in the DriverDocs
     * folder on external storage, which is created if missing; a failure to create it is only
     * logged. Below P it is in the app's files directory. For car 12, document 3, timestamp 1000
     * and a photo the name is t12_3_1000.jpg; a video gets .mp4.
     */
    private File getDocumentFile(int idCar, int id, int presentation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            {
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "DriverDocs");
                if (!file.exists()) {
                    Log.i(LOG_TAG, file.getAbsolutePath() + " doesn't exist, trying to create");
                    if (!file.mkdirs()) {
                        Log.e(LOG_TAG, "can't create " + file.getAbsolutePath());
                    } else {
                        Log.i(LOG_TAG, file.getAbsolutePath() + " successfully created");
                    }
                } else {
                    Log.i(LOG_TAG, file.getAbsolutePath() + " exists and can write = " + file.canWrite());
                }
            }

            return new File(Environment.getExternalStorageDirectory() + File.separator + "DriverDocs" + File.separator + "t" + idCar + "_" + id + "_" + documentTimestamp + (presentation == Document.PHOTO ? ".jpg" : ".mp4"));
        } else {
            // This path is the same file makePhoto creates with openFileOutput, because that call
            // writes into the files directory.
            return new File(getFilesDir() + File.separator + "t" + idCar + "_" + id + "_" + documentTimestamp + (presentation == Document.PHOTO ? ".jpg" : ".mp4"));
        }
    }

    /**
     * Always in the app's files directory, with the same name minus the leading "t": car 12,
     * document 3, timestamp 1000, photo gives 12_3_1000.jpg.
     */
    private File getFinalDocumentFile(int idCar, int id, int presentation) {
        return new File(getFilesDir() + File.separator + idCar + "_" + id + "_" + documentTimestamp + (presentation == Document.PHOTO ? ".jpg" : ".mp4"));
    }

    private void makePhoto(final Document document) {

        try {
            // Records a new timestamp for this capture and creates an empty file under the
            // temporary name, closing it at once. Below P it is created world-writeable, the mode
            // that lets another app write to it. A failure is only logged, and the camera is still
            // launched.
            FileOutputStream stream = openFileOutput("t" + idCar + "_" + document.getId() + "_" + (documentTimestamp = new Date().getTime()) + (document.getPresentation() == Document.PHOTO ? ".jpg" : ".mp4"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Context.MODE_PRIVATE : Context.MODE_WORLD_WRITEABLE);
            stream.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "makePhoto: exception = " + e.getMessage());
            e.printStackTrace();
        }

        // Photo documents open the still-camera intent, and any other presentation opens the video
        // intent.
        Intent takePictureIntent = new Intent(document.getPresentation() == Document.PHOTO ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);

        if (document.getPresentation() == Document.PHOTO) {
            // Only photos get an output file; video results arrive as a Uri in the result intent
            // and are copied in onActivityResult.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getDocumentFile(idCar, document.getId(), document.getPresentation())));
        }

        Log.i(LOG_TAG, "File to: " + Uri.fromFile(getDocumentFile(idCar, document.getId(), document.getPresentation())));

        startActivityForResult(takePictureIntent, TAKE_PICTURE);
        // Stored after the launch call but before any result can arrive, since the result is
        // delivered to a later callback.
        documentId = document.getId();
        documentPresentation = document.getPresentation();
    }

    /**
     * Asks before replacing a document that the administration has already confirmed, since a new
     * upload needs confirming again. OK captures the document held in the field; cancel just
     * closes the dialog.
     */
    private void showDocumentFineDialog() {
        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
        confirmationDialog.setTitle("ST Driver");
        confirmationDialog.setMessage("Фото или видео документа уже было подтверждено администрацией. Если Вы загрузите новое, оно снова потребует подтверждения. Продолжить?");

        confirmationDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                CarProfileActivity.this.makePhoto(CarProfileActivity.this.document);
            }
        });

        confirmationDialog.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = confirmationDialog.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the held document whenever the dialog closes.
                CarProfileActivity.this.document = null;
            }
        });
        dialog.show();
    }

    /**
     * Sums each view's top offset up the parent chain until the parent is llLayout, giving a y
     * position inside that layout to scroll to. A view at top 40 inside a container at top 300 in
     * llLayout gives 340. The view must lie inside llLayout.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == llLayout) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }
}
