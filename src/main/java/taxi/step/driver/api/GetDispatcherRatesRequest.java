/*
 * Reads an array of ratings into DispatcherRating objects, each carrying the author's user id,
 * name and rate, and stores the list on the application. A response that is not a JSONArray is
 * only logged.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.data.DispatcherRating;

public class GetDispatcherRatesRequest extends Request {

    private static final String LOG_TAG = "STDriver-GetDisRateReq";

    public GetDispatcherRatesRequest(Context context) {
        super(context, "get_dispatcher_rates");
    }

    @Override
    protected void onSuccess(Object message) {
        if (message instanceof JSONArray) {
            try {

                JSONArray ratingsJSONArray = (JSONArray) message;
                int size = ratingsJSONArray.length();
                ArrayList<DispatcherRating> dispatcherRatings = new ArrayList<>();
                for(int i = 0; i < size; i++) {
                    // optJSONObject returns null for an entry that is not an object, and the
                    // optInt call below then throws, which drops the whole list.
                    JSONObject rateJSONObject = ratingsJSONArray.optJSONObject(i);

                    DispatcherRating dispatcherRating = new DispatcherRating();
                    dispatcherRating.id = rateJSONObject.optInt("id_user_author");
                    dispatcherRating.name = rateJSONObject.optString("name");
                    // optInt yields 0 when rate is missing, null or non-numeric, which is the same
                    // value the code uses below for "no rating".
                    dispatcherRating.rate = rateJSONObject.optInt("rate");
                    if (dispatcherRating.rate == null) {
                        dispatcherRating.rate = 0; // 0 - не было оценки!
                    }

                    dispatcherRatings.add(dispatcherRating);
                }
                STDriverApp.getApplication(context).setDispatcherRates(dispatcherRatings);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e(LOG_TAG, "message is not JSONObject");
        }

    }

}
