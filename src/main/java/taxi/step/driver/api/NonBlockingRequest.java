/*
 * Base type for requests marked non-blocking; it only passes context and action upward.
 */
package taxi.step.driver.api;

import android.content.Context;

/**
 * Неблокирующий запрос
 */
public abstract class NonBlockingRequest extends Request {

	protected NonBlockingRequest(Context context, String action) {
		super(context, action);
	}
	
}
