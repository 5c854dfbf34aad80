/*
 * Fills the model spinner whenever a truck brand is picked in the brand spinner. onItemSelected
 * marks the chosen adapter position, asks the application for that brand's model list, and either
 * uses it at once or, when the app returns null, runs a TruckModelsRequest on a new thread whose
 * callbacks post back to the UI thread. In both paths the model spinner gets a fresh
 * STDriverAdapter, and unless the inherited byUser flag is set, the spinner is moved to the model
 * whose id is modelId, found by findModel. Failures and empty results leave the model spinner with
 * an empty adapter and show a long toast.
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
import taxi.step.driver.adapter.STDriverAdapter;
import taxi.step.driver.api.TruckModelsRequest;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarModel;

public class TruckBrandSpinnerListener extends SpinnerListener {
    private static final String LOG_TAG = "xBrandSpinnerListener";

    private AppCompatActivity activity;
    private TextView tvModelError;
    private Spinner spModel;

    final Bundle savedInstanceState;
    /**
     * Id of the model to preselect once a brand's models are shown; the -1 default is always
     * replaced by the constructor argument.
     */
    private int modelId = -1;

    public TruckBrandSpinnerListener(Bundle savedInstanceState, AppCompatActivity activity, TextView tvModelError,
                                Spinner spModel, int modelId) {
        Log.i(LOG_TAG, "TruckBrandSpinnerListener ctor");
        this.savedInstanceState = savedInstanceState;
        this.activity = activity;
        this.tvModelError = tvModelError;
        this.spModel = spModel;
        this.modelId = modelId;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i(LOG_TAG, "TruckBrandSpinnerListener: item " + position + " selected");
        final STDriverAdapter<CarBrand> adapter = (STDriverAdapter) parent.getAdapter();
        // Records the selection on the adapter itself before the models are looked up, so the
        // adapter knows the current brand even while a request is still running.
        adapter.setSelectedItemPosition(position);
        final CarBrand brand = adapter.getItem(position);
        Log.i(LOG_TAG, "TruckBrandSpinnerListener: brand = " + brand.getName() + "; id = " + brand.getId());
        // A null list makes this listener fetch the models over the network; a non-null list, even
        // an empty one, is used directly.
        List<CarModel> models = STDriverApp.getApplication(activity).getTruckModels(brand);
        if (models == null) {
            Log.i(LOG_TAG, "TruckBrandSpinnerListener models == null");
            // The error text stays hidden while the request runs.
            tvModelError.setVisibility(View.GONE);
            // The request is created and executed off the UI thread, so every callback below wraps
            // its view changes in runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "TruckBrandSpinnerListener creating TruckModelsRequest");
                    new TruckModelsRequest(activity, brand) {
                        @Override
                        protected void onSuccess(Object data) {
                            Log.i(LOG_TAG, "TruckModelsRequest onSuccess");
                            super.onSuccess(data);
                            // isLoaded() is read after super.onSuccess has handled the response;
                            // when it is false the model spinner gets an empty adapter rather than
                            // keeping the previous brand's models.
                            if (!isLoaded()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spModel.setAdapter(new STDriverAdapter(activity, new ArrayList<>()));
                                        Toast.makeText(activity, "Список моделей для данной марки пуст, или что-то пошло не так",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                // Pins the request's truckModels reference in a final local so the
                                // posted runnable uses the list as it was when onSuccess ran.
                                final List<CarModel> truckModels = this.truckModels;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        spModel.setAdapter(new STDriverAdapter(activity, truckModels));

                                        Log.i(LOG_TAG, "TruckBrandSpinnerListener: byUser: " + byUser);
                                        // byUser acts as a one-shot flag: when set it is cleared
                                        // here and the stored modelId is not applied, so only the
                                        // next brand change will preselect again.
                                        if (byUser) {
                                            byUser = false;
                                        } else {
                                            if (savedInstanceState == null) {
                                                spModel.setSelection(
                                                        ((STDriverAdapter) spModel.getAdapter())
                                                                .getPosition(findModel(modelId, truckModels)));

                                            } else {
                                                spModel.setSelection(
                                                        ((STDriverAdapter) spModel.getAdapter())
                                                                .getPosition(findModel(modelId, truckModels)));
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        protected void onFail(Object data) {
                            Log.i(LOG_TAG, "TruckModelsRequest onFail");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty adapter keeps the spinner from showing models of a
                                    // previously selected brand.
                                    spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
                                    Toast.makeText(activity, "Не удалось получить список моделей. Попробуйте позже.",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        protected void onFault() {
                            Log.i("STDriver-Request", "TruckModelsRequest onFault");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // onFault gets the same UI treatment and message as onFail.
                                    spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
                                    Toast.makeText(activity, "Не удалось получить список моделей. Попробуйте позже.",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }.execute();
                }
            }).start();
        } else {
            // An empty list leaves tvModelError's visibility as it was.
            if (!models.isEmpty()) {
                tvModelError.setVisibility(View.GONE);
            }
            Log.i(LOG_TAG, "Модели есть: " + models.size());
            // Same adapter swap and preselection as the network path, but done synchronously on
            // the calling thread.
            spModel.setAdapter(new STDriverAdapter(activity, models));

            Log.i(LOG_TAG, "byUser: " + byUser);
            if (byUser) {
                byUser = false;
            } else {
                if (savedInstanceState == null) {
                    spModel.setSelection(
                            ((STDriverAdapter) spModel.getAdapter()).getPosition(findModel(modelId, models)));

                } else {
                    spModel.setSelection(
                            ((STDriverAdapter) spModel.getAdapter()).getPosition(findModel(modelId, models)));
                }
            }
        }
    }

    /**
     * Linear search returning the first CarModel whose getId() equals modelId, or null when the
     * list is null or holds no match; for example modelId -1 gives null unless some model really
     * has id -1.
     */
    private CarModel findModel(int modelId, List<CarModel> models) {
        if (models != null) {
            Log.i(LOG_TAG, "findModel: searching for modelId = " + modelId + "; models size = " + models.size());
            for (int i = 0; i < models.size(); i++) {
                if (modelId == models.get(i).getId()) {
                    Log.i(LOG_TAG, "findModel: found model id = " + modelId + "; name = " + models.get(i).getName());
                    return models.get(i);
                }
            }
        } else {
            Log.e(LOG_TAG, "findModel: models list is null");
        }
        Log.i(LOG_TAG, "findModel: returning null");
        return null;
    }

}
