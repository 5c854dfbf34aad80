/*
 * Callback receiving the new filter range as a pair of from and to dates.
 */
package taxi.step.driver.event;

import java.util.Date;

public interface FilterChangedListener {
	void onFilterChanged(Date from, Date to);
}
