/*
 * Parses the truck brand reply, a JSON array of {id, name} objects, into CarBrand entries, stores
 * them in the app and the profile, and notes in loaded whether any arrived.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarBrand;

/**
 * Replaces the truck brand list and resolves the brands of the profile's truck cars.
 */
public class TruckBrandsRequest extends NonBlockingRequest {

	private boolean loaded;

	public TruckBrandsRequest(Context context) {
		super(context, "truck_brands");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			ArrayList<CarBrand> truckBrands = new ArrayList<CarBrand>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				truckBrands.add(new CarBrand(
						jObj.getInt("id"),
						jObj.getString("name")));
			}

			STDriverApp.getApplication(context).setTruckBrands(truckBrands);

			// Runs after the app list is stored, so an exception here still leaves that list
			// replaced but loaded false.
			STDriverApp.getApplication(context).getProfile().setCarBrands(truckBrands, 2);

			// An empty array is still stored but reports not loaded.
			if (!truckBrands.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
