/*
 * Sends the finish_shift action and ignores the response, since onSuccess does nothing.
 */
package taxi.step.driver.api;

import android.content.Context;

public class FinishShiftRequest extends Request {

    public FinishShiftRequest(Context context) {
        super(context, "finish_shift");
    }

    @Override
    protected void onSuccess(Object message) {
    }
}
