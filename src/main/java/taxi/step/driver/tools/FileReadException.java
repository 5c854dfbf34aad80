/*
 * An IOException subtype, with no message or cause, that FilePartInputStream throws in place of
 * the IOExceptions it catches.
 */
package taxi.step.driver.tools;

import java.io.IOException;

public class FileReadException extends IOException {
}
