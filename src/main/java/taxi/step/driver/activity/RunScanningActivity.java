/*
 * Declares an empty class with no members or behaviour.
 */
package taxi.step.driver.activity;

public class RunScanningActivity {
}
