/*
 * Fetches car brands without blocking and stores them on the application and the profile. It also
 * points the profile at the brand whose id matches its stored brand id. loaded is set only when
 * the parsed list is non-empty, so isLoaded tells whether a usable list arrived.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarBrand;

public class CarBrandsRequest extends NonBlockingRequest {

	private boolean loaded;

	public CarBrandsRequest(Context context) {
		super(context, "car_brands");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			ArrayList<CarBrand> carBrands = new ArrayList<CarBrand>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				CarBrand carBrand = new CarBrand(
						jObj.getInt("id"),
						jObj.getString("name"));

				// If no brand matches, the profile's brand stays as it was.
				if (carBrand.getId() == STDriverApp.getApplication(context).getProfile().getCarBrandId()) {
					STDriverApp.getApplication(context).getProfile().setCarBrand(carBrand);
				}

				carBrands.add(carBrand);
			}

			STDriverApp.getApplication(context).setCarBrands(carBrands);

			STDriverApp.getApplication(context).getProfile().setCarBrands(carBrands, 1);

			if (!carBrands.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
