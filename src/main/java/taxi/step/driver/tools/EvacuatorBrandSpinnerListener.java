/*
 * Fills an evacuator model spinner when a brand is chosen, using the application's cached
 * evacuator models or, if that returns null, an EvacuatorModelsRequest run on a new background
 * thread. Results, failures and faults all reach the views through runOnUiThread, and each failure
 * leaves an empty adapter plus a toast. Unlike the car listener, a programmatic change always
 * selects the model whose id equals modelId, in both branches of the saved-state check, so the
 * saved Bundle never changes which model is chosen.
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
import taxi.step.driver.api.EvacuatorModelsRequest;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarModel;

// Listener для спинера марки эвакуатора
public class EvacuatorBrandSpinnerListener extends SpinnerListener {
	private static final String LOG_TAG = "xBrandSpinnerListener";
	final Bundle savedInstanceState;
	private AppCompatActivity activity;
	private TextView tvModelError;
	private Spinner spModel;
	/**
	 * The -1 initializer is always overwritten by the constructor's modelId argument.
	 */
	private int modelId = -1;

	public EvacuatorBrandSpinnerListener(Bundle savedInstanceState, AppCompatActivity activity, TextView tvModelError, Spinner spModel, int modelId) {
		Log.i(LOG_TAG, "EvacuatorBrandSpinnerListener ctor");
		this.savedInstanceState = savedInstanceState;
		this.activity = activity;
		this.tvModelError = tvModelError;
		this.spModel = spModel;
		this.modelId = modelId;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		Log.i(LOG_TAG, "EvacuatorBrandSpinnerListener: Марка " + i + " выбрана");

		STDriverAdapter adapter = (STDriverAdapter) adapterView.getAdapter();
		// Records the chosen brand position in the brand adapter before its models are looked up.
		adapter.setSelectedItemPosition(i);

		final CarBrand brand = ((CarBrand) adapter.getItem(i));

		List<CarModel> models = STDriverApp.getApplication(activity).getEvacuatorModels(brand);
		// Only a null list leads to a fetch; an empty non-null list is set on the spinner
		// directly.
		if (models == null) {
			tvModelError.setVisibility(View.GONE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					new EvacuatorModelsRequest(activity, brand) {
						protected void onSuccess(Object response) {
							Log.i("STDriver-Request", "EvacuatorModelsRequest onSuccess");
							// The super call runs first because isLoaded() and evacuatorModels are
							// read after it.
							super.onSuccess(response);
							// Not loaded: the spinner is emptied and a toast reports an empty list
							// or another problem.
							if (!isLoaded()) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
										Toast.makeText(activity, "Список моделей для данной марки пуст, или что-то пошло не так", Toast.LENGTH_LONG).show();
									}
								});
							} else {
								// A final copy, so the UI-thread Runnable can capture the loaded
								// list.
								final List<CarModel> evacuatorModels = this.evacuatorModels;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										spModel.setAdapter(new STDriverAdapter(activity, evacuatorModels));

										Log.i("STDriver-Request", "byUser: " + byUser);

										// A user-made change only resets the flag and leaves the
										// adapter's default selection.
										if (byUser) {
											// Изменение спинера выбрано пользователем
											byUser = false;
										} else {
											// Изменение спинера задано программно

											if (savedInstanceState == null) {
												// Example: with modelId 7 and models with ids 3, 7
												// and 9, findModel returns the middle model and
												// position 1 is selected.
												CarModel model = findModel(modelId, evacuatorModels);
												spModel.setSelection(((STDriverAdapter<CarModel>) spModel.getAdapter()).getPosition(model));
											} else {
												spModel.setSelection(((STDriverAdapter<CarModel>) spModel.getAdapter()).getPosition(findModel(modelId, evacuatorModels)));
											}
										}
									}
								});
							}
						}

						protected void onFail(Object response) {
							Log.i("STDriver-Request", "EvacuatorModelsRequest onFail");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
									Toast.makeText(activity, "Не удалось получить список моделей. Попробуйте позже.", Toast.LENGTH_LONG).show();
								}
							});
						}

						protected void onFault() {
							Log.i("STDriver-Request", "EvacuatorModelsRequest onFault");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
									Toast.makeText(activity, "Не удалось получить список моделей. Попробуйте позже.", Toast.LENGTH_LONG).show();
								}
							});
						}
					}.execute();
				}
			}).start();
		} else {
			// The error label is hidden only when there is at least one model.
			if (!models.isEmpty()) {
				tvModelError.setVisibility(View.GONE);
			}

			Log.i("API", "Модели есть: " + models.size());
			spModel.setAdapter(new STDriverAdapter(activity, models));

			Log.i("API", "byUser: " + byUser);

			if (byUser) {
				// Изменение спинера выбрано пользователем
				byUser = false;
			} else {
				// Изменение спинера задано программно

				if (savedInstanceState == null) {
					// Both branches select the same position, that of the model matching modelId.
					spModel.setSelection(((STDriverAdapter<CarModel>) spModel.getAdapter()).getPosition(findModel(modelId, models)));
				} else {
					spModel.setSelection(((STDriverAdapter<CarModel>) spModel.getAdapter()).getPosition(findModel(modelId, models)));
				}
			}
		}
	}

	/**
	 * Linear search for the first model with the given id, logging each outcome; it returns null
	 * when the list is null or holds no match.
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
