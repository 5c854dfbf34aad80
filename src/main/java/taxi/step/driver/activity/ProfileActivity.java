/*
 * Lets a driver edit their profile (name, up to three extra phones, a list of cars, and document
 * photos or videos) and then sends it to the server. Cars are edited in CarProfileActivity, which
 * is opened from per-car buttons and merged back in onActivityResult. Cars added here carry
 * negative ids until the server's reply swaps them for real ones. Document capture starts in
 * makePhoto, which stores the document id, kind and timestamp in fields that onActivityResult and
 * the file-name helpers read later, so those fields are carried across recreation in the saved
 * bundle. Document and service lists are rebuilt from the application object on resume and
 * whenever the event manager reports new files or documents.
 */
package taxi.step.driver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.EventManager;
import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.AddPhonesAdapter;
import taxi.step.driver.adapter.AdditionalServiceAdapter;
import taxi.step.driver.adapter.CarColorAdapter;
import taxi.step.driver.adapter.DocumentAdapter;
import taxi.step.driver.adapter.STDriverAdapter;
import taxi.step.driver.api.DocumentsRequest;
import taxi.step.driver.api.SetProfileRequest;
import taxi.step.driver.data.Profile;
import taxi.step.driver.entity.AdditionalService;
import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.Document;
import taxi.step.driver.event.DocumentsUpdatedListener;
import taxi.step.driver.event.FileLoadedListener;
import taxi.step.driver.tools.CarBrandSpinnerListener;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.SpinnerListener;
import taxi.step.driver.tools.Tools;
import taxi.step.driver.widget.ProgressButton;

/**
 * Receives file-load and document-update events only between onResume and onPause, while it is
 * registered with the application's event manager.
 */
public class ProfileActivity extends BaseActivity implements FileLoadedListener, DocumentsUpdatedListener {

    private final static String LOG_TAG = "ProfileActivity";

    /**
     * Bundle keys recording whether each error label was showing; written in onSaveInstanceState
     * and read back in onRestoreInstanceState.
     */
    private final static String NAME_ERROR = "tvNameError";
    private final static String REGISTRATION_PLATE_ERROR = "tvRegistrationPlateError";
    private final static String ERROR = "tvError";
    private final static String MODEL_ERROR = "tvModelError";

    /**
     * Bundle keys for the pending document capture, the document awaiting confirmation and the
     * edited extra phone list.
     */
    private final static String DOCUMENT = "document";
    private final static String ADD_PHONES = "addPhones";
    private final static String DOCUMENT_PRESENTATION = "documentPresentation";
    private final static String DOCUMENT_ID = "documentId";
    private final static String DOCUMENT_TIMESTAMP = "documentTimestamp";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a returned car edit.
     */
    private final static int TAKE_PICTURE = 101;
    private final static int CAR_PROFILE_REQUEST = 102;

    private ScrollView svScroll;

    private EditText edName;
    private EditText edRegistrationPlate;
    private EditText edLicence;

    private LinearLayout llLayout;
    private LinearLayout llOneCarInfo;
    private LinearLayout llCars;
    private Button bnAddCar;

    private Spinner spBrand;
    private Spinner spModel;
    private Spinner spBodyType;
    private Spinner spSeats;
    private Spinner spYear;
    private Spinner spColor;

    private Button bnAddPhone;
    private ListView lvAddPhones;
    private ListView lvDocuments;
    private ListView lvDriverAdditionalServices;
    private ListView lvOneCarAdditionalServices;

    private TextView tvNameError;
    private TextView tvRegistrationPlateError;
    private TextView tvError;
    private TextView tvModelError;

    private ProgressButton bnSave;

    /**
     * Also used by saveProfile to validate the extra phones before anything is sent.
     */
    AddPhonesAdapter addPhonesAdapter;

    /**
     * Cars from the application's profile plus cars added on this screen. Saved cars are only
     * flagged when deleted, while unsaved new cars are removed from the list outright.
     */
    private ArrayList<Car> cars;
    /**
     * The three maps are keyed by car id and hold each car's edit button, its delete/restore
     * button and the row containing both, so a listener that knows only an id can find its views.
     * The add-car button is stored under -1 at start.
     */
    private HashMap<Integer, Button> carsButtons;
    private HashMap<Integer, LinearLayout> carsButtonsLayouts;
    private HashMap<Integer, ImageButton> carsDeleteButtons;


    /**
     * Written from the saved bundle in onRestoreInstanceState.
     */
    private int selectedModelPosition = -1;

    /**
     * State of the capture started by makePhoto. onActivityResult needs the id and kind, and the
     * timestamp is part of both the temporary and final file names, so it must still hold the
     * value used when the file was first named.
     */
    private int documentId;
    private int documentPresentation;
    private long documentTimestamp;
    /**
     * Document waiting on the confirmation dialog; it is set only while that dialog is showing,
     * which lets a recreated activity reopen it.
     */
    private Document document;
    /**
     * Extra phone numbers, edited through addPhonesAdapter and passed to the profile by
     * saveProfile.
     */
    private ArrayList<String> addPhones;

    /**
     * Adds getTop() at each level up the parent chain until the parent is llLayout, giving the
     * view's offset inside the scrolled content. For example, a list at top 40 inside a block at
     * top 600 in llLayout yields 640. The view must sit inside llLayout, because the recursion
     * only stops there.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == llLayout) {
            return myView.getTop();
        }
        return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    public void onFileLoaded() {
        Log.i(LOG_TAG, "ProfileActivity.onFileLoaded()");
        // Redraws the document list on the UI thread, then starts a DocumentsRequest on the
        // calling thread to fetch the server's copy.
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
        Log.i("API", "ProfileActivity.onDocumentsUpdated()");
        // The event is handled through runOnUiThread because the list view may only be touched on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDocuments();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // The error labels are looked up before the text watchers below are attached, since those
        // watchers hide them.
        tvNameError = findViewById(R.id.tvNameError);
        tvRegistrationPlateError = findViewById(R.id.tvRegistrationPlateError);
        tvError = findViewById(R.id.tvError);
        tvModelError = findViewById(R.id.tvModelError);

        svScroll = findViewById(R.id.svScroll);
        llLayout = findViewById(R.id.llLayout);
        llOneCarInfo = findViewById(R.id.llOneCarInfo);
        llCars = findViewById(R.id.llCars);
        bnAddCar = findViewById(R.id.bnAddCar);


        edName = findViewById(R.id.edName);
        // Any edit to the name hides both the name error and the general save error that
        // saveProfile's request callbacks show.
        edName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tvNameError.setVisibility(View.GONE);
                tvError.setVisibility(View.GONE);
            }
        });

        edRegistrationPlate = findViewById(R.id.edRegistartionPlate);
        // Editing the plate likewise clears its own error and the general error.
        edRegistrationPlate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tvRegistrationPlateError.setVisibility(View.GONE);
                tvError.setVisibility(View.GONE);
            }
        });
        edLicence = findViewById(R.id.edLicence);

        spBrand = findViewById(R.id.spBrand);
        spModel = findViewById(R.id.spModel);
        spBodyType = findViewById(R.id.spBodyType);
        spSeats = findViewById(R.id.spSeats);
        spYear = findViewById(R.id.spYear);
        spColor = findViewById(R.id.spColor);

        // The brand list is for transport service type 1, the same type that default new cars get.
        spBrand.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarBrands(1)));

        cars = STDriverApp.getApplication(this).getProfile().getCars();
        Log.i(LOG_TAG, "number of cars = " + cars.size());

        carsButtonsLayouts = new HashMap<>();
        carsButtons = new HashMap<>();
        carsDeleteButtons = new HashMap<>();

        // The single-car block stays hidden; cars are shown as rows of buttons instead.
        llOneCarInfo.setVisibility(View.GONE);

        // Builds one row per car that is not flagged as deleted. Each row has an edit button
        // labelled with the plate and a delete/restore button, and both views go into the id-keyed
        // maps so the listeners can reach them later.
        for (int i = 0; i < cars.size(); i++) {

            if (cars.get(i).isDeleted()) continue;

            LinearLayout llCarButtons = (LinearLayout) getLayoutInflater().inflate(R.layout.item_car_buttons, llCars, false);
            carsButtonsLayouts.put(cars.get(i).getCarId(), llCarButtons);

            Button carButton = llCarButtons.findViewById(R.id.bnEditCar);
            carButton.setText(cars.get(i).getRegistrationPlate());
            carButton.setOnClickListener(new CarButtonClickListener(cars.get(i).getCarId()));
            carsButtons.put(cars.get(i).getCarId(), carButton);

            ImageButton carDeleteButton = llCarButtons.findViewById(R.id.bnDeleteRestore);
            carDeleteButton.setOnClickListener(new CarDeleteButtonClickListener(cars.get(i).getCarId()));
            carsDeleteButtons.put(cars.get(i).getCarId(), carDeleteButton);

            llCars.addView(llCarButtons);
        }

        // The add button opens the editor with id -1, which is not in the list, so the editor
        // receives a default car. After each new car is added, onActivityResult moves this button
        // to the next lower id.
        bnAddCar.setOnClickListener(new CarButtonClickListener(-1));
        carsButtons.put(-1, bnAddCar);

        // Body type, seat and year spinners use the application's lists; their starting positions
        // come from the profile further down, and only on a fresh start.
        spBodyType.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarBodyTypes()));
        spSeats.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarSeats()));
        spYear.setAdapter(new STDriverAdapter(this, STDriverApp.getApplication(this).getCarYears()));
        // The brand listener fills spModel for the selected brand, using the profile's model id
        // and the saved bundle to pick the model position.
        SpinnerListener brandListener = new CarBrandSpinnerListener(savedInstanceState, this, tvModelError, spModel, STDriverApp.getApplication(this).getProfile().getCarModelId());

        spBrand.setOnItemSelectedListener(brandListener);
        spBrand.setOnTouchListener(brandListener);

        spColor.setAdapter(new CarColorAdapter(this, STDriverApp.getApplication(this).getCarColors()));

        // One shared listener makes each spinner's adapter remember its selected position.
        MySelectedListener mySelectedListener = new MySelectedListener();
        spModel.setOnItemSelectedListener(mySelectedListener);
        spBodyType.setOnItemSelectedListener(mySelectedListener);
        spSeats.setOnItemSelectedListener(mySelectedListener);
        spYear.setOnItemSelectedListener(mySelectedListener);
        spColor.setOnItemSelectedListener(mySelectedListener);

        bnSave = findViewById(R.id.bnSave);
        bnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        //Телефоны
        TextView tvBasePhone = findViewById(R.id.tvBasePhone);
        // Shows the login stored in default preferences after the +7 prefix, or only the prefix if
        // no login is stored.
        tvBasePhone.setText("Ваш основной телефон: +7" + PreferenceManager.getDefaultSharedPreferences(this).getString("login", ""));
        lvAddPhones = findViewById(R.id.lvAddPhones);
        bnAddPhone = findViewById(R.id.bnAddPhone);
        // On a fresh start the phones come from the profile; after recreation the edited list
        // comes from the bundle, so unsaved edits are kept.
        if (savedInstanceState == null) {
            addPhones = STDriverApp.getApplication(this).getProfile().getAddPhones();
        } else {
            addPhones = savedInstanceState.getStringArrayList(ADD_PHONES);
        }
        // update resizes the list to fit all its rows, because it sits inside a ScrollView, and
        // hides the add button once there are three phones. When scrollTo is set, the scroll is
        // posted so that it runs after layout, when the list's top is known.
        addPhonesAdapter = new AddPhonesAdapter(this, addPhones) {
            @Override
            public void update(boolean scrollTo) {
                Tools.adjustListViewHeight(lvAddPhones);
                bnAddPhone.setVisibility(getCount() >= 3 ? View.GONE : View.VISIBLE);
                if (scrollTo) {
                    svScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            svScroll.smoothScrollTo(0, getRelativeTop(lvAddPhones));
                        }
                    });

                }
            }
        };
        lvAddPhones.setAdapter(addPhonesAdapter);
        // Sizes the list and sets the add button's visibility for the starting phone count,
        // without scrolling.
        addPhonesAdapter.update(false);

        bnAddPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhonesAdapter.addPhone();
            }
        });

        lvDocuments = findViewById(R.id.lvDocuments);
        setDocuments();

        lvDriverAdditionalServices = findViewById(R.id.lvDriverAdditionalServices);
        lvOneCarAdditionalServices = findViewById(R.id.lvOneCarAdditionalServices);
        setAdditionalServices();

        // Fills the fields from the profile only on a fresh start; after recreation the views
        // restore their own state and the bundle supplies the rest.
        if (savedInstanceState == null) {
            Profile profile = STDriverApp.getApplication(this).getProfile();
            edName.setText(profile.getName());
            edRegistrationPlate.setText(profile.getRegistrationPlate());

            String licence = profile.getLicence();
            if (licence != null) {
                edLicence.setText(licence);
            }

            // Each spinner is set to the position of the profile's value in its own adapter.
            spBrand.setSelection(((STDriverAdapter) spBrand.getAdapter()).getPosition(profile.getCarBrand()));
            spColor.setSelection(((CarColorAdapter) spColor.getAdapter()).getPosition(profile.getCarColor()));
            spBodyType.setSelection(((STDriverAdapter) spBodyType.getAdapter()).getPosition(profile.getCarBodyType()));
            spYear.setSelection(((STDriverAdapter) spYear.getAdapter()).getPosition(profile.getCarYear()));
            spSeats.setSelection(((STDriverAdapter) spSeats.getAdapter()).getPosition(profile.getCarSeats()));

            //Заставим получить документы с сервера
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request runs on this worker thread. onSuccess keeps the base handling
                    // and then redraws the list on the UI thread.
                    new DocumentsRequest(ProfileActivity.this) {
                        @Override
                        protected void onSuccess(Object message) {
                            super.onSuccess(message);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDocuments();
                                }
                            });
                        }
                    }.execute();
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for file and document events while the screen is visible, then redraws both
        // lists so they reflect any data loaded while paused.
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        eventManager.addFileLoadedListener(this);
        eventManager.addDocumentsUpdatedListener(this);
        setDocuments();
        setAdditionalServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventManager eventManager = STDriverApp.getApplication(this).getEventManager();
        // Unregisters so that no events reach this activity while it is paused.
        eventManager.removeFileLoadedListener(this);
        eventManager.removeDocumentsUpdatedListener(this);
    }

    /**
     * Shared by the model, body type, seats, year and colour spinners. It casts each adapter to
     * STDriverAdapter and stores the picked position there.
     */
    static class MySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ((STDriverAdapter) adapterView.getAdapter()).setSelectedItemPosition(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Opens CarProfileActivity for one car id, packing every field of the car and its additional
     * services into intent extras.
     */
    private class CarButtonClickListener implements View.OnClickListener {

        private int idCar;

        public CarButtonClickListener(int idCar) {
            this.idCar = idCar;
        }

        @Override
        public void onClick(View view) {
            // When the id is not in the list, as with the add button's negative ids, get fails and
            // the catch builds a default car: transport type 1, year 2019, four seats, zero brand,
            // model, body and colour ids, an empty plate and licence, and the application's car
            // additional services.
            int i = Tools.findCarIndexById(cars, idCar);
            Car car;
            try {
                car = cars.get(i);
            }
            catch (IndexOutOfBoundsException e) { // that is for adding new car
                car = new Car(idCar, 0, 0, 0,
                        0, 1,
                        2019, 4, "", "",
                        STDriverApp.getApplication(ProfileActivity.this).getCarAdditionalServices());
            }

            // The editor receives values rather than the Car itself; this car is replaced only
            // when the editor returns RESULT_OK.
            Intent intent = new Intent(ProfileActivity.this, CarProfileActivity.class);
            intent.putExtra(CarProfileActivity.ID_CAR_INTENT_EXTRA, car.getCarId());
            intent.putExtra(CarProfileActivity.TRANSPORT_SERVICE_TYPE_INTENT_EXTRA, car.getCarTransportServiceTypeId());
            Log.i(LOG_TAG, "CarButtonClickListener: transportServiceTypeId = " + car.getCarTransportServiceTypeId() + "; CarBrandId = " + car.getCarBrandId()
                    + "; CarModelId = " + car.getCarModelId() + "; CarColorId = " + car.getCarColorId()+ "; Additional services num = " + car.getAdditionalServices().size());
            intent.putExtra(CarProfileActivity.ID_CAR_BRAND_INTENT_EXTRA, car.getCarBrandId());
            intent.putExtra(CarProfileActivity.ID_CAR_MODEL_INTENT_EXTRA, car.getCarModelId());
            intent.putExtra(CarProfileActivity.ID_CAR_BODY_TYPE_INTENT_EXTRA, car.getCarBodyTypeId());
            intent.putExtra(CarProfileActivity.CAR_YEAR_INTENT_EXTRA, car.getCarYear());
            intent.putExtra(CarProfileActivity.NUM_OF_SEATS_INTENT_EXTRA, car.getCarSeats());
            intent.putExtra(CarProfileActivity.ID_CAR_COLOR_INTENT_EXTRA, car.getCarColorId());
            intent.putExtra(CarProfileActivity.REGISTRATION_PLATE_INTENT_EXTRA, car.getRegistrationPlate());
            intent.putExtra(CarProfileActivity.LICENSE_INTENT_EXTRA, car.getLicence());
            // Services are sent as a JSON array string of id, name and enabled, the same shape
            // onActivityResult parses back. If building the array fails, the objects added before
            // the failure are still sent.
            JSONArray additionalServicesJSON = new JSONArray();
            try {
                JSONObject additionalServiceJSON;
                for (AdditionalService service: car.getAdditionalServices()) {
                    additionalServiceJSON = new JSONObject();
                    additionalServiceJSON.put("id", service.getId());
                    additionalServiceJSON.put("name", service.getName());
                    additionalServiceJSON.put("enabled", service.enabled());
                    additionalServicesJSON.put(additionalServiceJSON);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            intent.putExtra(CarProfileActivity.CAR_ADDITIONAL_SERVICES_INTENT_EXTRA, additionalServicesJSON.toString());
            startActivityForResult(intent, CAR_PROFILE_REQUEST);
        }
    }

    /**
     * Toggles a saved car between deleted and kept, or removes an unsaved new car entirely.
     */
    private class CarDeleteButtonClickListener implements View.OnClickListener {
        private int idCar;

        public CarDeleteButtonClickListener(int idCar) {
            this.idCar =idCar;
        }

        @Override
        public void onClick(View view) {
            // The catch supplies a placeholder car with this id when get fails for an id missing
            // from the list.
            int i = Tools.findCarIndexById(cars, idCar);
            Car car;
            try {
                car = cars.get(i);
            }
            catch (ArrayIndexOutOfBoundsException e) { //that was added car
                car = new Car(idCar, 0, 0, 0, 0,
                        1,
                        2019, 4, "", "",
                        STDriverApp.getApplication(ProfileActivity.this).getCarAdditionalServices());
            }

            // A negative id marks a car added here and never saved, so its row and map entries are
            // removed and the car leaves the list. Cars with real ids are only flagged, and their
            // icon and edit button change so the flag can be undone.
            if (car.getCarId() < 0 && !car.isDeleted()) {  // this car was added and not saved yet
                LinearLayout carButtonsLayout = carsButtonsLayouts.get(idCar);
                carButtonsLayout.removeView(carsDeleteButtons.get(idCar));
                carButtonsLayout.removeView(carsButtons.get(idCar));
                llCars.removeView(carButtonsLayout);
                carsDeleteButtons.remove(idCar);
                carsButtons.remove(idCar);
                carsButtonsLayouts.remove(idCar);
                cars.remove(car);
            }
            else {
                // Restoring a car brings back the normal delete icon and re-enables editing.
                if (car.isDeleted()) {
                    car.setDeleted(false);
                    carsDeleteButtons.get(idCar).setImageResource(R.drawable.delete);
                    carsButtons.get(idCar).setEnabled(true);
                }
                else {
                    // Flagging a car shows the green trash icon and disables editing while the
                    // flag is set. saveProfile's success path then drops flagged cars through
                    // cleanDeletedCars.
                    car.setDeleted(true);
                    carsDeleteButtons.get(idCar).setImageResource(R.drawable.trash_green);
                    carsButtons.get(idCar).setEnabled(false);
                }
            }
        }
    }

    /**
     * Starts a camera capture for a document. The name is "t", the id, "_", the current time in
     * milliseconds, then .jpg for a photo or .mp4 otherwise; id 7 at time 1000 gives t7_1000.jpg.
     * The same expression stores the time in documentTimestamp, which getDocumentFile reads, so
     * this step must run before the path for the camera is built.
     */
    private void makePhoto(Document document) {
        try {
            FileOutputStream fileOutputStream = openFileOutput("t" + document.getId() + "_" + (documentTimestamp = new Date().getTime()) + (document.getPresentation() == Document.PHOTO ? ".jpg" : ".mp4"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Context.MODE_PRIVATE : Context.MODE_WORLD_WRITEABLE);
            fileOutputStream.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "makePhoto: exception = " + e.getMessage());
            e.printStackTrace();
        }

        // Only photos get EXTRA_OUTPUT, so the camera writes straight to the temporary file. For
        // video, onActivityResult copies the returned content URI into that file.
        Intent intent = new Intent(document.getPresentation() == Document.PHOTO ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        if (document.getPresentation() == Document.PHOTO) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getDocumentFile(document.getId(), document.getPresentation())));
        }
        Log.i(LOG_TAG, "File to: " + Uri.fromFile(getDocumentFile(document.getId(), document.getPresentation())));
        startActivityForResult(intent, TAKE_PICTURE);
        // Id and kind are kept in fields because the result arrives later, in onActivityResult.
        documentId = document.getId();
        documentPresentation = document.getPresentation();
    }

    /**
     * Asks before replacing a document that was already confirmed, because a new upload needs
     * confirmation again.
     */
    private void showDocumentFineDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ST Driver");
        builder.setMessage("Фото или видео документа уже было подтверждено администрацией. Если Вы загрузите новое, оно снова потребует подтверждения. Продолжить?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Reads the document field; AlertDialog runs the button handler before dismissing,
                // so the field is still set here.
                makePhoto(document);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Clearing the field on dismiss keeps onSaveInstanceState from saving it, so a later
        // rotation does not reopen the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                document = null;
            }
        });
        dialog.show();
    }

    /**
     * Does nothing until the application holds the driver's additional services. The list height
     * is then fitted to its rows, because the list sits inside the ScrollView.
     */
    private void setAdditionalServices() {
        if (STDriverApp.getApplication(this).getDriverAdditionalServices() == null) return;
        lvDriverAdditionalServices.setAdapter(new AdditionalServiceAdapter(this, STDriverApp.getApplication(this).getDriverAdditionalServices()));
        Log.i("API", "Tools.adjustListViewHeight(lvDriverAdditionalServices);");
        Tools.adjustListViewHeight(lvDriverAdditionalServices);
    }

    /**
     * Builds a new adapter from the application's document list on each call, and does nothing if
     * no list is loaded. The adapter routes three actions back here: capture, opening
     * DocumentActivity with the id and name, or a toast saying the file is still waiting to
     * upload.
     */
    private void setDocuments() {
        List<Document> documents = STDriverApp.getApplication(this).getDocuments();
        if (documents == null) return;
        lvDocuments.setAdapter(new DocumentAdapter(this, documents) {
            @Override
            protected void makePhoto(Document document) {
                // isFine is a Boolean that can be null; only an explicit true goes through the
                // confirmation dialog, and the document is stored first so the dialog can reach
                // it.
                if (document.isFine() != null && document.isFine()) {
                    ProfileActivity.this.document = document;
                    showDocumentFineDialog();
                }
                else {
                    ProfileActivity.this.makePhoto(document);
                }
            }

            @Override
            protected void viewDocument(Document document) {
                Intent intent = new Intent(ProfileActivity.this, DocumentActivity.class);
                intent.putExtra("id", document.getId());
                intent.putExtra("name", document.getName());
                startActivity(intent);
            }

            @Override
            protected void yetToLoad(Document document) {
                Toast.makeText(ProfileActivity.this, "Файл ожидает загрузки на сервер", Toast.LENGTH_LONG).show();
            }
        });
        Log.i("API", "Tools.adjustListViewHeight(lvDocuments);");
        Tools.adjustListViewHeight(lvDocuments);
    }

    /**
     * Temporary capture path built from the id, the kind and documentTimestamp. On Android P and
     * later it lies in a DriverDocs folder on external storage, which is created if missing; a
     * failed mkdirs is only logged. Earlier versions use the app's files directory.
     */
    private File getDocumentFile(int id, int presentation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "DriverDocs");
            if (!dir.exists()) {
                Log.i(LOG_TAG, dir.getAbsolutePath() + " doesn't exist, trying to create");
                if (!dir.mkdirs()) {
                    Log.e(LOG_TAG, "can't create " + dir.getAbsolutePath());
                }
                else {
                    Log.i(LOG_TAG, dir.getAbsolutePath() + " successfully created");
                }
            }
            else {
                Log.i(LOG_TAG, dir.getAbsolutePath() + " exists and can write = " + dir.canWrite());
            }
            return new File(Environment.getExternalStorageDirectory() + File.separator + "DriverDocs" + File.separator + "t" + id + "_" + documentTimestamp + (presentation == Document.PHOTO ? ".jpg" : ".mp4"));
        }
        return new File(getFilesDir() + File.separator + "t" + id + "_" + documentTimestamp + (presentation == Document.PHOTO ? ".jpg" : ".mp4"));
    }

    /**
     * Final document path in the app's files directory: the temporary name without the leading
     * "t", so t7_1000.jpg becomes 7_1000.jpg.
     */
    private File getFinalDocumentFile(int id, int presentation) {
        return new File(getFilesDir() + File.separator + id + "_" + documentTimestamp + (presentation == Document.PHOTO ? ".jpg" : ".mp4"));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the profile menu item, because this screen is the profile.
        menu.findItem(R.id.menu_profile).setVisible(false);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the error label visibility, the model spinner position under the brand listener's
        // key, the pending capture fields, the confirmation document while its dialog is open, and
        // the edited phones.
        super.onSaveInstanceState(outState);
        outState.putBoolean(NAME_ERROR, tvNameError.getVisibility() == View.VISIBLE);
        outState.putBoolean(REGISTRATION_PLATE_ERROR, tvRegistrationPlateError.getVisibility() == View.VISIBLE);
        outState.putBoolean(MODEL_ERROR, tvModelError.getVisibility() == View.VISIBLE);
        outState.putBoolean(ERROR, tvError.getVisibility() == View.VISIBLE);
        outState.putInt(CarBrandSpinnerListener.MODEL_INDEX, spModel.getSelectedItemPosition());
        outState.putInt(DOCUMENT_ID, documentId);
        outState.putInt(DOCUMENT_PRESENTATION, documentPresentation);
        outState.putLong(DOCUMENT_TIMESTAMP, documentTimestamp);
        if (document != null) {
            outState.putParcelable(DOCUMENT, document);
        }

        outState.putStringArrayList(ADD_PHONES, addPhones);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reapplies the saved labels and capture state. If a key is absent, the defaults are id 0,
        // PHOTO and time 0, and id 0 makes onActivityResult ignore a capture result.
        if (savedInstanceState.getBoolean(NAME_ERROR)) {
            tvNameError.setVisibility(View.VISIBLE);
        }
        if (savedInstanceState.getBoolean(REGISTRATION_PLATE_ERROR)) {
            tvRegistrationPlateError.setVisibility(View.VISIBLE);
        }
        if (savedInstanceState.getBoolean(MODEL_ERROR)) {
            tvModelError.setVisibility(View.VISIBLE);
        }
        if (savedInstanceState.getBoolean(ERROR)) {
            tvError.setVisibility(View.VISIBLE);
        }
        selectedModelPosition = savedInstanceState.getInt(CarBrandSpinnerListener.MODEL_INDEX);
        documentId = savedInstanceState.getInt(DOCUMENT_ID, 0);
        documentPresentation = savedInstanceState.getInt(DOCUMENT_PRESENTATION, Document.PHOTO);
        documentTimestamp = savedInstanceState.getLong(DOCUMENT_TIMESTAMP, 0);
        // A saved document means the confirmation dialog was open, so it is shown again.
        if ((document = savedInstanceState.getParcelable(DOCUMENT)) != null) {
            showDocumentFineDialog();
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("API", "BLOCKED: " + getIntent().hasExtra(Constants.BLOCKED));
        // Without either the profile-incomplete or the blocked extra, back goes to MainActivity
        // and clears the activities above it. With either extra, the default back handling runs.
        if (!getIntent().hasExtra("PROFILE INCOMPLETE") && !getIntent().hasExtra(Constants.BLOCKED)) {
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onProfileIncomplete() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "onActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode + "; documentPresentaton = " + documentPresentation);

        // A capture is processed only when it succeeded and makePhoto had stored a positive
        // document id.
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK && documentId > 0) {

            // A video comes back as a content URI, and its bytes are copied in 1024-byte chunks
            // into the temporary file. If the copy fails, the capture is dropped.
            if (documentPresentation == Document.VIDEO) {
                try {
                    AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                    FileInputStream fis = videoAsset.createInputStream();

                    File tmpFile = getDocumentFile(documentId, documentPresentation);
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
                    return;
                }
            }

            File picture = getDocumentFile(documentId, documentPresentation);
            Log.i(LOG_TAG, "Document ID: " + documentId);
            Log.i(LOG_TAG, "Document presentation: " + documentPresentation);
            Log.i(LOG_TAG, "Picture size: " + picture.length());
            // On P and later the temporary file on external storage is copied into the final file
            // in the files directory, and the temporary file is left in place; a failed copy is
            // only logged. Earlier versions keep both files in the files directory, so a rename
            // moves the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    File document = getFinalDocumentFile(documentId, documentPresentation);

                    FileOutputStream fos = new FileOutputStream(document);
                    File tmpFile = getDocumentFile(documentId, documentPresentation);
                    FileInputStream fis = new FileInputStream(tmpFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                    fis.close();
                    fos.close();

                    Log.i(LOG_TAG, "renamed = true");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                boolean rename = picture.renameTo(getFinalDocumentFile(documentId, documentPresentation));
                Log.i(LOG_TAG, "renamed = " + rename);
            }
            // Rebuilds the document list after the file has been moved or copied.
            setDocuments();
        }

        // Rebuilds a car from the editor's extras. Missing extras default to id -1, transport type
        // 1, zero ids, year 2019 and four seats.
        if (requestCode == CAR_PROFILE_REQUEST && resultCode == Activity.RESULT_OK) {
            int idCar = data.getIntExtra(CarProfileActivity.ID_CAR_INTENT_EXTRA, -1); //new car
            int transportService = data.getIntExtra(CarProfileActivity.TRANSPORT_SERVICE_TYPE_INTENT_EXTRA, 1);
            int idCarBrand = data.getIntExtra(CarProfileActivity.ID_CAR_BRAND_INTENT_EXTRA, 0);
            int idCarModel = data.getIntExtra(CarProfileActivity.ID_CAR_MODEL_INTENT_EXTRA, 0);
            int idCarBodyType = data.getIntExtra(CarProfileActivity.ID_CAR_BODY_TYPE_INTENT_EXTRA, 0);
            int idCarColor = data.getIntExtra(CarProfileActivity.ID_CAR_COLOR_INTENT_EXTRA, 0);
            int carYear = data.getIntExtra(CarProfileActivity.CAR_YEAR_INTENT_EXTRA, 2019);
            int carSeats = data.getIntExtra(CarProfileActivity.NUM_OF_SEATS_INTENT_EXTRA, 4);
            String registrationPlate = data.getStringExtra(CarProfileActivity.REGISTRATION_PLATE_INTENT_EXTRA);
            String license = data.getStringExtra(CarProfileActivity.LICENSE_INTENT_EXTRA);
            String additionalServicesStr = data.getStringExtra(CarProfileActivity.CAR_ADDITIONAL_SERVICES_INTENT_EXTRA);
            List<AdditionalService> additionalServices = new ArrayList<>();
            JSONArray additionalServicesJSON;
            // Parses the services JSON in the shape written by CarButtonClickListener, passing
            // false as the fourth AdditionalService argument. A parse error keeps the services
            // read before it.
            try {
                additionalServicesJSON = new JSONArray(additionalServicesStr);
                for (int i = 0; i < additionalServicesJSON.length(); i++) {
                    JSONObject additionalServiceJSON = additionalServicesJSON.getJSONObject(i);
                    int serviceId = additionalServiceJSON.optInt("id");
                    String name = additionalServiceJSON.optString("name");
                    boolean enabled = additionalServiceJSON.optBoolean("enabled");
                    AdditionalService additionalService = new AdditionalService(serviceId, name, enabled, false);
                    additionalServices.add(additionalService);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            Log.i(LOG_TAG, "onActivityResult CAR_PROFILE_REQUEST: idCar = " + idCar + "; transportService = " + transportService
                    + "; carBrand = " + idCarBrand + "; carModel = " + idCarModel + "; carBody = " + idCarBodyType
                    + "; carColorId = " + idCarColor + "; additional services = " + additionalServicesStr + "; license = " + license
                    + "; year = " + carYear + "; seats = " + carSeats + "; registration plate = " + registrationPlate);

            Car car = new Car(idCar, idCarBrand, idCarModel, idCarBodyType, idCarColor, transportService, carYear, carSeats, registrationPlate, license, additionalServices);
            // Colour, body, brand and model objects are looked up by id; the model search uses the
            // brand found for this car's transport type.
            car.setCarColor(Tools.findCarColorById(STDriverApp.getApplication(this).getCarColors(), idCarColor));
            car.setCarBodyType(Tools.findCarBodyById(STDriverApp.getApplication(this).getCarBodyTypes(), idCarBodyType));
            CarBrand carBrand = Tools.findCarBrandById(STDriverApp.getApplication(this).getCarBrands(transportService), idCarBrand);
            car.setCarBrand(carBrand);
            car.setCarModel(Tools.findCarModelById(STDriverApp.getApplication(this).getCarModels(carBrand), idCarModel));

            // A known id replaces the car in place and relabels its button. An unknown id, meaning
            // a new car, gets a new row, and the add button moves to the next lower id: after car
            // -1 is added it opens -2, so new cars never share an id.
            int i = Tools.findCarIndexById(cars, idCar);
            if (i != -1) {
                cars.set(i, car);
                Button carButton = carsButtons.get(idCar);
                if (carButton != null) {
                    carButton.setText(registrationPlate);
                }
            }
            else {
                cars.add(car);
                Log.e(LOG_TAG, "car not found by id = " + idCar + " adding new car");
                LinearLayout llCarButtons = (LinearLayout) getLayoutInflater().inflate(R.layout.item_car_buttons, llCars, false);
                carsButtonsLayouts.put(car.getCarId(), llCarButtons);

                Button carButton = llCarButtons.findViewById(R.id.bnEditCar);
                carButton.setText(car.getRegistrationPlate());
                carButton.setOnClickListener(new CarButtonClickListener(car.getCarId()));
                carsButtons.put(car.getCarId(), carButton);

                ImageButton carDeleteButton = llCarButtons.findViewById(R.id.bnDeleteRestore);
                carDeleteButton.setOnClickListener(new CarDeleteButtonClickListener(car.getCarId()));
                carsDeleteButtons.put(car.getCarId(), carDeleteButton);

                llCars.addView(llCarButtons);
                bnAddCar.setOnClickListener(new CarButtonClickListener(car.getCarId() - 1));
            }
        }
    }

/**
 * Validates the form, then sends the profile from a worker thread. An empty trimmed name shows its
 * error and scrolls to the field, and the phone adapter's validate flags bad extra phones; both
 * checks run so that every error is shown.
 */
private void saveProfile() {
        Log.i(LOG_TAG, "saveProfile");
        boolean error = false;

        String name = edName.getText().toString().trim();
        if (name.length() == 0) {
            tvNameError.setVisibility(View.VISIBLE);

            svScroll.post(new Runnable() {
                @Override
                public void run() {
                    svScroll.smoothScrollTo(0, getRelativeTop(edName));
                }
            });
            error = true;
        }

        if (!addPhonesAdapter.validate()) {
            Log.e(LOG_TAG, "additional phones are invalid");
            error = true;
        }

        // On a validation error, the save button's busy state is ended through runOnUiThread and
        // nothing is sent.
        if (error) {
            Log.e(LOG_TAG, "error while checking entered data");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bnSave.actionFinished();
                        }
                    });
                }
            }).start();
            return;
        }

        // The profile sent carries only the name, the extra phones and the cars.
        final Profile profile = new Profile();
        profile.setName(name);
        profile.setAddPhones(addPhones);
        profile.setCars(cars);
        Log.i(LOG_TAG, "before sending profile");

        new Thread(new Runnable() {
            @Override
            public void run() {
                new SetProfileRequest(ProfileActivity.this, profile) {
                    @Override
                    protected void onSuccess(final Object message) {
                        super.onSuccess(message);
                        Log.i("STDriver-Request", "SetProfileRequest: onSuccess");
                        JSONArray messageJSON = null;
                        // A reply, if present, is a JSON array pairing fake_car_id with
                        // real_car_id. Each matching car takes its real id, so it is no longer
                        // treated as unsaved; for example, -1 paired with 512 turns car -1 into
                        // car 512. Ids not found in the list are skipped.
                        if (message != null) {
                            try {
                                messageJSON = new JSONArray((String)message);
                                for (int i = 0; i < messageJSON.length(); i++) {
                                    JSONObject addedCarJSON = messageJSON.getJSONObject(i);
                                    int fakeCarId = addedCarJSON.optInt("fake_car_id");
                                    int realCarId = addedCarJSON.optInt("real_car_id");
                                    int index = Tools.findCarIndexById(cars, fakeCarId);
                                    if (index != -1) {
                                        Log.i("STDriver-Request", "SetProfileRequest: calling setCarId fake = " + fakeCarId + "; real = " + realCarId);
                                        cars.get(index).setCarId(realCarId);
                                    }
                                }
                            }
                            catch (JSONException e) {
                                Log.e("STDriver-Request", "SetProfileRequest: exception = " + e.getMessage());
                                e.printStackTrace();
                            }
                            Log.i("STDriver-Request", "SetProfileRequest: onSuccess message = " + messageJSON);
                        }
                        else  {
                            Log.i("STDriver-Request", "SetProfileRequest: onSuccess message is null");
                        }

                        // Cars flagged as deleted are dropped from the profile before it becomes
                        // the application's profile.
                        profile.cleanDeletedCars();
                        STDriverApp.getApplication(context).setProfile(profile);
                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                bnSave.actionFinished();
                                            }
                                      });
                        // In the blocked case the base back handling runs, which skips this
                        // class's onBackPressed and its jump to MainActivity.
                        if (getIntent().hasExtra(Constants.BLOCKED)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProfileActivity.super.onBackPressed();
                                }
                            });
                            return;
                        }

                        // Otherwise the screen closes. When it was opened for an incomplete
                        // profile, the flag is cleared and MainActivity is started.
                        finish();
                        if (getIntent().hasExtra("PROFILE INCOMPLETE")) {
                            STDriverApp.getApplication(context).setProfileIncomplete(false);
                            startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                        }
                    }

                    @Override
                    protected void onFail(Object message) {
                        // A failure shows the general error and ends the busy state. For the
                        // "Phone busy" message it also scrolls to the extra phones and shows a
                        // toast saying the phone is taken.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("STDriver-Request", "SetProfileRequest: onFail");
                                tvError.setVisibility(View.VISIBLE);
                                bnSave.actionFinished();
                                if ("Phone busy".equals(message)) {
                                    svScroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            svScroll.smoothScrollTo(0, getRelativeTop(lvAddPhones));
                                            Toast.makeText(ProfileActivity.this, "Телефон занят", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    protected void onFault() {
                        // A fault shows the same general error and ends the busy state, with no
                        // message to check.
                        Log.e("STDriver-Request", "SetProfileRequest: onFault");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvError.setVisibility(View.VISIBLE);
                                bnSave.actionFinished();
                            }
                        });
                    }

                }.execute();
            }
        }).start();
    }
}
