/*
 * Loads reports into Report objects, each with a name, a url and optional is_fine and comment
 * values, and replaces the application's report list. Failures and faults are only logged.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import taxi.step.driver.STDriverApp;
import taxi.step.driver.entity.Report;

public class GetReportsRequest extends Request {

    private static final String LOG_TAG = "GetReportsRequest";

    private boolean loaded;

    public GetReportsRequest(Context context) {
        super(context, "get_reports");
    }

    @Override
    protected void onSuccess(Object message) {
        try {

            ArrayList<Report> reports = new ArrayList<>();
            JSONArray messageArray = (JSONArray)message;
            JSONObject item;
            Report report;
            for (int i = 0; i < messageArray.length(); i++) {
                item = messageArray.getJSONObject(i);
                Log.i(LOG_TAG, "item = " + item.toString());
                // The first argument is the constant 1 for every report. is_fine and comment stay
                // null when the server sends null.
                report = new Report(
                        1,
                        item.getString("name"),
                        item.getString("url"),
                        item.isNull("is_fine") ? null : item.getBoolean("is_fine"),
                        item.isNull("comment") ? null : item.getString("comment")
                );
                reports.add(report);
            }

            // Reached only when every item parsed, so a single bad item keeps the previous report
            // list.
            STDriverApp.getApplication(context).setReports(reports);

            loaded = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // Set again outside the try so that a parse failure still marks the response as handled.
        // isLoaded therefore does not mean that any reports were stored.
        loaded = true;
    }

    @Override
    protected void onFail(Object message) {
        Log.i(LOG_TAG, "GetReportsRequest: onFail, message = " + message);
    }

    @Override
    protected void onFault() {
        Log.i(LOG_TAG, "GetReportsRequest: onFault");
    }

    public boolean isLoaded() {
        return loaded;
    }

}
