/*
 * Exposes a byte window of a file as an InputStream. The constructor opens a buffered file stream,
 * skips to the start offset, and clamps the byte count so the window ends at or before the file's
 * end. Each read then takes one byte from the underlying stream until that count is used up.
 * IOExceptions from the constructor, read and close are rethrown as FileReadException.
 */
package taxi.step.driver.tools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FilePartInputStream extends InputStream {
    private static final String LOG_TAG = "FilePartInputStream";

    private InputStream inputStream;
    private int length;

    public FilePartInputStream(File file, long start, int length) throws FileNotFoundException, IOException {
        try {
            Log.i(LOG_TAG, "FilePartInputStream(" + file.getAbsolutePath() + ", " + start + ", " + length);
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.skip(start);
            this.length = length;

            // The count is clamped to the file's end. For a 100-byte file with start 90 and length
            // 20, this gives min(110, 100) - 90 = 10. If start lies beyond the file's end, the
            // count is negative and reads end at once.
            this.length = (int)(Math.min(length + start, file.length()) - start);
        } catch (IOException ex) {
            throw new FileReadException();
        }
    }

    @Override
    public int read() throws IOException {
        try {
            // The count is tested before it is decremented. Once it reaches zero, this and every
            // later call return -1 without touching the file.
            return length-- <= 0 ? -1 : inputStream.read();
        } catch (IOException ex) {
            throw new FileReadException();
        }
    }

    @Override
    public void close() throws IOException {
        try {
            inputStream.close();
            super.close();
        } catch (IOException ex) {
            throw new FileReadException();
        }
    }

    @Override
    public int available() {
        // Reports the bytes left in the window rather than what the underlying stream holds.
        return length;
    }
}
