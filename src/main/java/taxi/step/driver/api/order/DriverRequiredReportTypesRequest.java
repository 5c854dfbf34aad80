/*
 * Requests the driver's required report types and only records whether a success came back. The
 * response body is not read; failures and faults are only logged.
 */
package taxi.step.driver.api.order;

import android.content.Context;
import android.util.Log;

import taxi.step.driver.api.Request;

public class DriverRequiredReportTypesRequest extends Request {
    private static final String LOG_TAG = "DriverRequiredReport";
    /**
     * Set only by onSuccess; it stays false after onFail or onFault.
     */
    private boolean loaded;

    public DriverRequiredReportTypesRequest(Context context) {
        super(context, "driver_required_report_types");
    }

    @Override
    protected void onSuccess(Object message) {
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
