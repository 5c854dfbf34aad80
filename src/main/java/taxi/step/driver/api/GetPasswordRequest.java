/*
 * Builds the shared parameters for password requests, while the subclasses supply the action name.
 * It sends the phone as login and the device ANDROID_ID. If the asset referrer.txt can be read and
 * is not empty, its text is sent as id_referrer.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.provider.Settings;

import java.io.InputStream;
import java.util.List;

import taxi.step.driver.tools.RequestParam;

/**
 * "Получение пароля"
 */
public abstract class GetPasswordRequest extends NonBlockingRequest {

    private String phone;

    GetPasswordRequest(Context context, String action, String phone) {
        super(context, action);
        this.phone = phone;
    }

    @Override
    protected boolean setParams(List<RequestParam> params) {
        params.add(new RequestParam("login", phone));
        params.add(new RequestParam("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));

        try {
            InputStream is = context.getAssets().open("referrer.txt");
            // The buffer is sized from available(), and a single read is expected to fill it.
            byte[] b = new byte[is.available()];
            int c = is.read(b);

            if (c > 0) {
                params.add(new RequestParam("id_referrer", new String(b)));
            }

            is.close();
        } catch (Exception e) {
            // A failure such as a missing asset is sent to the server as an "exception" parameter
            // instead of stopping the request, and true is still returned.
            params.add(new RequestParam("exception", e.getMessage()));
        }

        return true;
    }
}
