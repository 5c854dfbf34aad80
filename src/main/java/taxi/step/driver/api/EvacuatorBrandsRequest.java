/*
 * Parses the evacuator brand reply, a JSON array of {id, name} objects, into CarBrand entries,
 * stores them in the app and the profile, and notes in loaded whether any arrived.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarBrand;

/**
 * Replaces the evacuator brand list and resolves the brands of the profile's evacuator cars.
 */
public class EvacuatorBrandsRequest extends NonBlockingRequest {

	private boolean loaded;

	public EvacuatorBrandsRequest(Context context) {
		super(context, "evacuator_brands");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			ArrayList<CarBrand> evacuatorBrands = new ArrayList<CarBrand>();

			// A reply that is not an array throws here, and the catch leaves loaded false.
			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				evacuatorBrands.add(new CarBrand(
						jObj.getInt("id"),
						jObj.getString("name")));
			}

			STDriverApp.getApplication(context).setEvacuatorBrands(evacuatorBrands);

			// Runs after the app list is stored, so an exception here still leaves that list
			// replaced but loaded false.
			STDriverApp.getApplication(context).getProfile().setCarBrands(evacuatorBrands, 3);

			if (!evacuatorBrands.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
