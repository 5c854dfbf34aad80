/*
 * Reacts to a choice in the transport type spinner of the car profile screen by handing the
 * matching brand list to CarProfileActivity.updateVidgets. Spinner position p maps to transport
 * type id p + 1. The brand list for that id is read from the application's store. When the store
 * holds nothing, a new thread runs the matching brands request, and its callbacks post the update
 * to the UI thread. The car's own brand is looked up once in the constructor and kept in a field,
 * which a loader replaces only when it loads the car's own type.
 */
package taxi.step.driver.tools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.activity.CarProfileActivity;
import taxi.step.driver.adapter.STDriverAdapter;
import taxi.step.driver.api.CarBrandsRequest;
import taxi.step.driver.api.EvacuatorBrandsRequest;
import taxi.step.driver.api.TruckBrandsRequest;
import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.TransportService;

/**
 * Листнер спиннера (выпадающего списка) "Тип транспорта" в профиле машины.
 */
public class TransportTypeSpinnerListener extends SpinnerListener {

    private int selectedModelPosition = -1;

    /**
     * The car's brand within its own type's brand list, or null if that list is missing or lacks
     * the car's brand id. It is the preselected brand passed on when brands come from the store
     * and when a load fails, whichever type is selected.
     */
    private CarBrand brand;

    private Car car;

    private AppCompatActivity activity;
    private TextView tvBrandError;
    private TextView tvModelError;
    private Spinner spBrand;
    private Spinner spModel;
    private static final String LOG_TAG = "TTypeSpinnerListener"; // should be shorter than 23 chars
    /**
     * Null on a fresh open and non-null when the activity is recreated, for example after
     * rotation. onItemSelected makes the same update call in both cases.
     */
    final Bundle savedInstanceState;

    CarProfileActivity carProfileActivity;

    public TransportTypeSpinnerListener(Bundle savedInstanceState, AppCompatActivity activity, TextView tvBrandError, TextView tvModelError, Spinner spBrand, Spinner spModel, CarProfileActivity carProfileActivity, Car car) {
        super();
        this.savedInstanceState = savedInstanceState;
        this.activity = activity;
        this.tvBrandError = tvBrandError;
        this.tvModelError = tvModelError;
        this.spBrand = spBrand;
        this.spModel = spModel;
        this.carProfileActivity = carProfileActivity;
        this.car = car;

        // The car is required because its type id and brand id drive the lookup below, and the
        // loaders read its brand id and type id again later.
        if (car == null) throw new NullPointerException();

        Log.i(LOG_TAG, "TransportTypeSpinnerListener ctor: idCar = " + car.getCarId() + "; car = " + (car == null ? "null" : car.getCarId() + "; carModelId = " + car.getCarModelId()));

        List<CarBrand> brands = STDriverApp.getApplication(activity).getCarBrands(car.getCarTransportServiceTypeId()); // получаем из БД список марок для данного типа транспорта
        brand = findBrand(car.getCarBrandId(), brands); // ищем в списке марку, к которой принадлежит эта машина. Возвращаем её или null
    }

    // после смены выбранного типа транспорта берем из БД (или загружаем) список марок для него
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i(LOG_TAG, "onItemSelected: " + position);

        // The raw cast assumes the spinner's adapter is an STDriverAdapter, and the chosen
        // position is recorded in that adapter.
        STDriverAdapter<TransportService> transportServiceAdapter = (STDriverAdapter) parent.getAdapter();
        transportServiceAdapter.setSelectedItemPosition(position);

        // Positions are zero-based and type ids start at 1, so position 1 (trucks) reads type id
        // 2. A null result means nothing is stored for that type yet and starts a network load. An
        // empty list counts as present and is passed on unchanged.
        List<CarBrand> brands = STDriverApp.getApplication(activity).getCarBrands(position + 1);
        if (brands == null) {
            // The brand error is hidden while a load runs. Positions other than 0, 1 and 2 start
            // no load and trigger no update.
            tvBrandError.setVisibility(View.GONE);
            switch (position) {
                case 0: {
                    loadCarBrands();
                    break;
                }
                case 1: {
                    loadTruckBrands();
                    break;
                }
                case 2: {
                    loadEvacuatorBrands();
                    break;
                }
            }
        } else {
            // An empty stored list leaves the brand error's visibility as it was.
            if (!brands.isEmpty()) tvBrandError.setVisibility(View.GONE);
            Log.i(LOG_TAG, "Марки есть: " + brands.size() + "; byUser = " + byUser);
            // byUser belongs to SpinnerListener and is reset here, so a later automatic selection
            // is not taken as a user one. Every branch below makes the same update call, so byUser
            // and savedInstanceState change nothing but that reset.
            if (byUser) {
                byUser = false;
                updateActivity(brands, position, brand);
            } else {
                if (savedInstanceState == null) {
                    // сюда попали автоматически при открытии активити
                    updateActivity(brands, position, brand);
                } else {
                    // сюда попали при изначальной загрузке активити, если повернули экран например
                    updateActivity(brands, position, brand);
                }
            }
        }
    }

    private void loadCarBrands() {
        // The request is executed inside a thread started here. Every widget change in its
        // callbacks goes through runOnUiThread, because Android views may only be changed on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new CarBrandsRequest(activity) {
                    @Override
                    protected void onSuccess(Object message) {
                        super.onSuccess(message);
                        // On a not-loaded result this loader swaps in an empty adapter on the
                        // brand spinner directly and skips updateActivity, unlike the truck and
                        // evacuator loaders. The brand field is left unchanged.
                        if (!isLoaded()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spBrand.setAdapter(new STDriverAdapter(activity, new ArrayList()));
                                    Toast.makeText(activity, "Список марок для данного типа транспорта пуст или что-то пошло не так", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // After a load the list is re-read from the app's store under type id 1,
                        // matching spinner position 0. The runnable gets this load's own list and
                        // brand; the brand field is set only for the car's own type.
                        final List<CarBrand> brands = STDriverApp.getApplication(activity).getCarBrands(1);
                        final CarBrand brand = findBrand(car.getCarBrandId(), brands);
                        if (car.getCarTransportServiceTypeId() == 1) TransportTypeSpinnerListener.this.brand = brand;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(brands, 0, brand);
                            }
                        });
                    }

                    @Override
                    protected void onFail(Object message) {
                        // Failure and fault both send an empty list for position 0 together with
                        // the brand field as it stands, so the activity still gets the car's
                        // previously found brand, or null.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(new ArrayList<>(), 0, brand);
                                Toast.makeText(activity, "Не удалось получить список марок. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    protected void onFault() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(new ArrayList<>(), 0, brand);
                                Toast.makeText(activity, "Не удалось получить список марок. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }.execute();
            }
        }).start();
    }

    private void loadTruckBrands() {
        Log.i(LOG_TAG, "loadTruckBrands started");
        new Thread(new Runnable() {
            @Override
            public void run() {
                new TruckBrandsRequest(activity) {
                    @Override
                    protected void onSuccess(Object message) {
                        super.onSuccess(message);
                        Log.i(LOG_TAG, "TransportTypeSpinnerListener: TruckBrandsRequest onSuccess");
                        // Unlike the car loader, a not-loaded result still goes through
                        // updateActivity, with an empty list for position 1 and the current brand
                        // field.
                        if (!isLoaded()) {
                            Log.i(LOG_TAG, "TransportTypeSpinnerListener: TruckBrandsRequest onSuccess " + "!isLoaded");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateActivity(new ArrayList<>(), 1, brand);
                                    Toast.makeText(activity, "Список марок для данного типа транспорта пуст или что-то пошло не так\"", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // Type id 2 is read back for spinner position 1. The brand field changes
                        // only if the car itself is of type 2, so loading trucks for a passenger
                        // car keeps that car's brand in the field.
                        final List<CarBrand> brands = STDriverApp.getApplication(activity).getCarBrands(2);
                        // The list may be null here. findBrand then returns null, and a null list
                        // reaches the activity.
                        Log.i(LOG_TAG, "TransportTypeSpinnerListener: brands size = " + (brands == null ? "null" : brands.size()));
                        final CarBrand brand = findBrand(car.getCarBrandId(), brands);
                        if (car.getCarTransportServiceTypeId() == 2) TransportTypeSpinnerListener.this.brand = brand;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(brands, 1, brand);
                            }
                        });
                    }

                    @Override
                    protected void onFail(Object message) {
                        // As in the car loader, failure and fault show an empty list and keep the
                        // previously found brand, here for position 1.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(new ArrayList<>(), 1, brand);
                                Toast.makeText(activity, "Не удалось получить список марок. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    protected void onFault() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(new ArrayList<>(), 1, brand);
                                Toast.makeText(activity, "Не удалось получить список марок. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }.execute();
            }
        }).start();
    }

    private void loadEvacuatorBrands() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new EvacuatorBrandsRequest(activity) {
                    @Override
                    protected void onSuccess(Object message) {
                        super.onSuccess(message);
                        // A not-loaded result sends an empty list for position 2, the same as the
                        // truck loader.
                        if (!isLoaded()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateActivity(new ArrayList<>(), 2, brand);
                                    Toast.makeText(activity, "Список марок для данного типа транспорта пуст или что-то пошло не так\"", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        // Type id 3 is read back for position 2. The field is updated only for
                        // cars of type 3, and the runnable gets this load's own list and brand.
                        final List<CarBrand> brands = STDriverApp.getApplication(activity).getCarBrands(3);
                        final CarBrand brand = findBrand(car.getCarBrandId(), brands);
                        if (car.getCarTransportServiceTypeId() == 3) TransportTypeSpinnerListener.this.brand = brand;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(brands, 2, brand);
                            }
                        });
                    }

                    @Override
                    protected void onFail(Object message) {
                        // Failure and fault send an empty list for position 2 with the current
                        // brand field and show the retry message.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(new ArrayList<>(), 2, brand);
                                Toast.makeText(activity, "Не удалось получить список марок. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    protected void onFault() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateActivity(new ArrayList<>(), 2, brand);
                                Toast.makeText(activity, "Не удалось получить список марок. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }.execute();
            }
        }).start();
    }

    /**
     * The activity receives the type id, e.g. position 2 becomes 3.
     */
    private void updateActivity(List<CarBrand> brandsList, int transportTypePosition, CarBrand carBrand) {
        carProfileActivity.updateVidgets(brandsList, carBrand, transportTypePosition + 1);
    }

    /**
     * Ищет среди списка марок (параметр) марку по id (параметр)
     * @param brandId
     * @param brands
     * @return Возвращает найденную марку по id. Если в списке искомой марки нет, то null
     */
    private CarBrand findBrand(int brandId, List<CarBrand> brands) {
        // A null list logs an error and yields null, just as a list without the id does.
        if (brands != null) {
            Log.i(LOG_TAG, "findBrands: searching for brandId = " + brandId + "; brands size = " + brands.size());
            // A linear scan that returns the first brand whose id equals brandId. For brandId 7 in
            // a list with ids 3, 7, 7, the element at index 1 is returned.
            for (int i=0; i<brands.size(); i++) {
                if (brandId == brands.get(i).getId()) {
                    Log.i(LOG_TAG, "findBrand: found brand id = " + brandId + "; name = " + brands.get(i).getName());
                    return brands.get(i);
                }
            }
        } else {
            Log.e(LOG_TAG, "findBrands: brands list is null");
        }
        Log.i(LOG_TAG, "findBrand: returning null");
        return null;
    }
}
