/*
 * Reacts to a car brand chosen in one spinner by filling a second spinner with that brand's
 * models. The list comes from the application object or, when that returns null, from a
 * CarModelsRequest run on a new background thread whose callbacks post all view changes through
 * runOnUiThread. After filling, the byUser flag inherited from SpinnerListener decides the next
 * step: a user change just resets the flag, while a programmatic change selects either the model
 * matching defaultModelId or the position restored from saved state under MODEL_INDEX.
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
import taxi.step.driver.api.CarModelsRequest;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarModel;

// Listener для спинера марки автомобиля
public class CarBrandSpinnerListener extends SpinnerListener {
	private static final String LOG_TAG = "xBrandSpinnerListener";
	/** The saved state's key for the selected model position, which the owning screen writes. */
	public static final String MODEL_INDEX = "MODEL_INDEX";
	final Bundle savedInstanceState;
	/**
	 * Stays -1 when there is no saved state or the MODEL_INDEX key is absent; it is read only when
	 * savedInstanceState is non-null.
	 */
	private int selectedModelPosition = -1;
	private AppCompatActivity activity;
	private TextView tvModelError;
	private Spinner spModel;
	private int defaultModelId;

	public CarBrandSpinnerListener(Bundle savedInstanceState, AppCompatActivity activity, TextView tvModelError, Spinner spModel, int defaultModelId) {
		Log.i(LOG_TAG, "CarBrandSpinnerListener ctor");
		this.savedInstanceState = savedInstanceState;
		this.activity = activity;
		this.tvModelError = tvModelError;
		this.spModel = spModel;
		this.defaultModelId = defaultModelId;
		if (savedInstanceState != null) {
			selectedModelPosition = savedInstanceState.getInt(MODEL_INDEX, -1);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		Log.i(LOG_TAG, "CarBrandSpinnerListener: Марка " + i + " выбрана");

		STDriverAdapter adapter = (STDriverAdapter) adapterView.getAdapter();
		// Marks the chosen brand in the brand adapter before its models are looked up.
		adapter.setSelectedItemPosition(i);

		final CarBrand brand = ((CarBrand) adapter.getItem(i));

		List<CarModel> models = STDriverApp.getApplication(activity).getCarModels(brand);
		// A null list triggers a network fetch, while an empty list is shown as it is, without
		// fetching.
		if (models == null) {
			tvModelError.setVisibility(View.GONE);
			// The request runs off the UI thread, so every spinner and toast change in its
			// callbacks is posted back with runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					new CarModelsRequest(activity, brand) {
						protected void onSuccess(Object response) {
							Log.i("STDriver-Request", "CarModelsRequest onSuccess");
							// The super call comes first because isLoaded() and carModels are read
							// right after it.
							super.onSuccess(response);
							if (!isLoaded()) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
									}
								});
							} else {
								// Copied into a final local so the UI-thread Runnable can capture
								// the list.
								final List<CarModel> carModels = this.carModels;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										spModel.setAdapter(new STDriverAdapter(activity, carModels));

										Log.i("STDriver-Request", "byUser: " + byUser);

										// When true, the flag is consumed and reset, and the
										// spinner keeps whatever selection the new adapter gives
										// it.
										if (byUser) {
											// Изменение спинера выбрано пользователем
											byUser = false;
										} else {
											// Изменение спинера задано программно

											if (savedInstanceState == null) {
												// Example: with defaultModelId 42 and models with
												// ids 10 and 42, findCarModel returns the second
												// model and the selection becomes position 1.
												CarModel model = findCarModel(defaultModelId, carModels);
												spModel.setSelection(((STDriverAdapter<CarModel>) spModel.getAdapter()).getPosition(model));
											} else {
												spModel.setSelection(selectedModelPosition);
											}
										}
									}
								});
							}
						}

						protected void onFail(Object response) {
							Log.i("STDriver-Request", "CarModelsRequest onFail");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									spModel.setAdapter(new STDriverAdapter(activity, new ArrayList()));
									Toast.makeText(activity, "Не удалось получить список моделей. Попробуйте позже.", Toast.LENGTH_LONG).show();
								}
							});
						}

						protected void onFault() {
							Log.i("STDriver-Request", "CarModelsRequest onFault");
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
			// The error label is hidden only for a non-empty list; an empty list leaves its
			// visibility unchanged.
			if (!models.isEmpty()) {
				tvModelError.setVisibility(View.GONE);
			}

			Log.i(LOG_TAG, "Модели есть: " + models.size());
			spModel.setAdapter(new STDriverAdapter(activity, models));

			Log.i(LOG_TAG, "byUser: " + byUser);

			if (byUser) {
				// Изменение спинера выбрано пользователем
				byUser = false;
			} else {
				// Изменение спинера задано программно

				if (savedInstanceState == null) {
					CarModel model = findCarModel(defaultModelId, models);
					spModel.setSelection(((STDriverAdapter<CarModel>) spModel.getAdapter()).getPosition(model));
				} else {
					spModel.setSelection(selectedModelPosition);
				}
			}
		}
	}

	/**
	 * Linear search returning the first model whose id equals idCarModel, or null when the list is
	 * null or has no match.
	 */
	private CarModel findCarModel(int idCarModel, List<CarModel> carModels) {
		if (carModels == null) {
			return null;
		}
		for (int i = 0; i < carModels.size(); i++) {
			if (idCarModel == carModels.get(i).getId()) {
				return carModels.get(i);
			}
		}
		return null;
	}
}
