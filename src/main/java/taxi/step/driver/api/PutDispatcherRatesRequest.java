/*
 * Sends dispatcher ratings to the server as one JSON object keyed by dispatcher id and ignores the
 * reply.
 */
package taxi.step.driver.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.driver.data.DispatcherRating;
import taxi.step.driver.tools.RequestParam;

public class PutDispatcherRatesRequest extends Request {
	private static final String LOG_TAG = "STDriver-PutDispRatingReq";
	private ArrayList<DispatcherRating> ratings;
	
	public PutDispatcherRatesRequest(Context context, ArrayList<DispatcherRating> ratings) {
		super(context, "put_dispatcher_rates");
		this.ratings = ratings;
	}

	@Override
	protected boolean setParams(List<RequestParam> params) {
        JSONObject ratingsJSON = new JSONObject();
        
        try {
        	
        	for (int i=0; i<ratings.size(); i++) {
        		// Builds e.g. {"12": 5}; a repeated id overwrites the earlier rating.
        		ratingsJSON.put(Integer.toString(ratings.get(i).id), ratings.get(i).rate);
        	}
        	
			params.add(new RequestParam("ratings", ratingsJSON.toString()));
        } catch (JSONException e) {
        	// On a JSON error no ratings parameter is added and false is returned.
        	return false;
        }
        
		return true;
	}

	@Override
	protected void onSuccess(Object message) {
		
	}
}
