// Stand-in for org.clapper:ocutil's org.clapper.util.io.IOExceptionExt (that library is not
// served by Maven Central). Like the original it is NOT an IOException: LoggingService catches it
// after catch (IOException). Thrown by the stand-in RollingFileWriter when it cannot open its file.
package org.clapper.util.io;

public class IOExceptionExt extends Exception {
    private static final long serialVersionUID = 1L;

    public IOExceptionExt(String message) {
        super(message);
    }

    public IOExceptionExt(String message, Throwable cause) {
        super(message, cause);
    }
}
