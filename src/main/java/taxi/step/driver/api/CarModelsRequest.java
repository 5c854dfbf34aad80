/*
 * Fetches the models of one car brand without blocking, sending the brand's id as id_car_brand.
 * The parsed list is kept in the protected carModels field and stored on the application under
 * that brand. It is also used to point the profile at the model whose id matches its stored model
 * id. The constructor is protected, so instances come from subclasses.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarModel;
import taxi.step.driver.tools.RequestParam;

public class CarModelsRequest extends NonBlockingRequest {

	protected List<CarModel> carModels;
	private CarBrand carBrand;
	private boolean loaded;

	protected CarModelsRequest(Context context, CarBrand carBrand) {
		super(context, "car_models");
		this.carBrand = carBrand;
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
		params.add(new RequestParam("id_car_brand", String.valueOf(carBrand.getId())));
		return true;
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			ArrayList<CarModel> carModels = new ArrayList<>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				CarModel carModel = new CarModel(
						jObj.getInt("id"),
						jObj.getString("name"));

				if (carModel.getId() == STDriverApp.getApplication(context).getProfile().getCarModelId()) {
					STDriverApp.getApplication(context).getProfile().setCarModel(carModel);
				}

				carModels.add(carModel);
			}

			// The field is set only after the whole array has parsed; a parse error leaves it null
			// or holding its earlier list.
			this.carModels = carModels;

			STDriverApp.getApplication(context).setCarModels(carBrand, carModels);

			// An empty response stores an empty list for the brand but does not set loaded.
			if (!carModels.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
