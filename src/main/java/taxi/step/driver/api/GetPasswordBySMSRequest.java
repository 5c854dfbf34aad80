/*
 * Password request that uses the get_password action. It is abstract, so it is used through a
 * subclass.
 */
package taxi.step.driver.api;

import android.content.Context;

/**
 * "Получение пароля по SMS"
 */
public abstract class GetPasswordBySMSRequest extends GetPasswordRequest {

    protected GetPasswordBySMSRequest(Context context, String phone) {
        super(context, "get_password", phone);
    }

}
