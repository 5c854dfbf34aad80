/*
 * Fetches car colors, each with a name and an rgb string, without blocking. It stores the list on
 * the application and the profile, and points the profile at the color whose id matches its stored
 * color id. isLoaded becomes true only after a non-empty list is parsed.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.CarColor;

public class CarColorsRequest extends NonBlockingRequest {

	private boolean loaded;

	public CarColorsRequest(Context context) {
		super(context, "car_colors");
	}

	@Override
	protected void onSuccess(final Object message) {
		try {
			ArrayList<CarColor> carColors = new ArrayList<>();

			JSONArray jArr = (JSONArray)message;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);

				// An entry missing id, name or rgb throws, so the whole list is dropped and loaded
				// stays as it was.
				CarColor carColor = new CarColor(
						jObj.getInt("id"),
						jObj.getString("name"),
						jObj.getString("rgb"));

				if (carColor.getId() == STDriverApp.getApplication(context).getProfile().getCarColorId()) {
					STDriverApp.getApplication(context).getProfile().setCarColor(carColor);
				}

				carColors.add(carColor);
			}

			STDriverApp.getApplication(context).setCarColors(carColors);

			STDriverApp.getApplication(context).getProfile().setCarColors(carColors);

			if (!carColors.isEmpty()) loaded = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}
}
