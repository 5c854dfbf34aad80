/*
 * Reads average_rate from the first element of an array response and stores it on the application
 * as a double.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

import taxi.step.driver.STDriverApp;

public class GetRatingRequest extends Request {

    private static final String LOG_TAG = "STDriver-GetRatingReq";

    public GetRatingRequest(Context context) {
        super(context, "get_rating");
    }

    @Override
    protected void onSuccess(Object message) {
        if (message instanceof JSONArray) {
            try {
                JSONArray array = (JSONArray) message;
                // A missing key gives "" from optString and an empty array gives null from
                // optJSONObject. Either way the catch is reached and the stored rating is left
                // unchanged.
                String rating = array.optJSONObject(0).optString("average_rate");
                STDriverApp.getApplication(context).setRating(Double.parseDouble(rating));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e(LOG_TAG, "message is not JSONObject");
        }

    }

}
