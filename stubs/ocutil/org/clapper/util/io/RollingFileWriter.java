// Stand-in for org.clapper:ocutil's org.clapper.util.io.RollingFileWriter (that library is not
// served by Maven Central), with the members LoggingService calls.
//
// The file name pattern holds "${n}": "" for the current file, ".N" for backup N
// (".../logcat${n}.txt" -> logcat.txt, logcat.0.txt ... logcat.<maxRolledOverFiles-1>.txt).
// An existing current file is appended to. Before a write that would take the current file past
// maxRolledFileSize bytes, the writer rolls over, in this order:
//   1. the current file is closed;
//   2. the backups shift up by one (the one numbered maxRolledOverFiles-1 is deleted);
//   3. the current file becomes backup 0;
//   4. the RolloverCallback is called (so it sees every backup, including the fresh ".0",
//      and may rename them away - LoggingService renames them to log_<time>.N.txt);
//   5. a new, empty current file is opened and the callback's message, if not null, is written
//      as its first line.
// A println(String) line is never split across two files. Every println is flushed to the file.
// Compression is not done: COMPRESS_BACKUPS is accepted but backups stay uncompressed.
package org.clapper.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class RollingFileWriter extends PrintWriter {

    public enum Compression {
        COMPRESS_BACKUPS,
        DONT_COMPRESS_BACKUPS
    }

    public interface RolloverCallback {
        /** Called at each roll-over; the returned text (if not null) starts the new file. */
        String getRollOverMessage();
    }

    private static final String INDEX_TOKEN = "${n}";

    private final Target target;

    public RollingFileWriter(String fileNamePattern, String charsetName, long maxRolledFileSize,
                             int maxRolledOverFiles, Compression compression,
                             RolloverCallback callback) throws IOExceptionExt {
        this(new Target(fileNamePattern, charsetName, maxRolledFileSize, maxRolledOverFiles, callback));
    }

    private RollingFileWriter(Target target) {
        super(target, true);
        this.target = target;
    }

    @Override
    public void println(String line) {
        synchronized (lock) {
            try {
                target.makeRoomFor(String.valueOf(line) + System.lineSeparator());
            } catch (IOException e) {
                setError();
                return;
            }
            super.println(line);
        }
    }

    /** The Writer under the PrintWriter: writes bytes to the current file and rolls it over. */
    private static final class Target extends Writer {
        private final String pattern;
        private final Charset charset;
        private final long maxSize;
        private final int maxBackups;
        private final RolloverCallback callback;
        private OutputStream out;
        private long size;

        Target(String pattern, String charsetName, long maxSize, int maxBackups,
               RolloverCallback callback) throws IOExceptionExt {
            if (pattern == null) {
                throw new IOExceptionExt("file name pattern is null");
            }
            this.pattern = pattern;
            try {
                this.charset = Charset.forName(charsetName);
            } catch (IllegalArgumentException e) {
                throw new IOExceptionExt("unknown charset: " + charsetName, e);
            }
            this.maxSize = maxSize;
            this.maxBackups = maxBackups;
            this.callback = callback;
            File current = file(-1);
            try {
                out = new FileOutputStream(current, true);
            } catch (IOException e) {
                throw new IOExceptionExt("can't open " + current, e);
            }
            size = current.length();
        }

        /** index -1: the current file; 0..: backups. */
        private File file(int index) {
            String suffix = index < 0 ? "" : "." + index;
            if (pattern.contains(INDEX_TOKEN)) {
                return new File(pattern.replace(INDEX_TOKEN, suffix));
            }
            return new File(pattern + suffix);
        }

        /** Rolls over first if text would take a non-empty current file past the size limit. */
        void makeRoomFor(String text) throws IOException {
            makeRoomFor(text.getBytes(charset).length);
        }

        private void makeRoomFor(long bytes) throws IOException {
            if (maxSize > 0 && size > 0 && size + bytes > maxSize) {
                rollOver();
            }
        }

        private void rollOver() throws IOException {
            OutputStream old = out;
            out = null;
            if (old != null) {
                old.close();
            }
            File current = file(-1);
            if (maxBackups > 0) {
                File oldest = file(maxBackups - 1);
                if (oldest.exists() && !oldest.delete()) {
                    throw new IOException("can't delete " + oldest);
                }
                for (int i = maxBackups - 2; i >= 0; i--) {
                    File from = file(i);
                    if (from.exists() && !from.renameTo(file(i + 1))) {
                        throw new IOException("can't rename " + from);
                    }
                }
                if (!current.renameTo(file(0))) {
                    throw new IOException("can't rename " + current);
                }
            } else if (current.exists() && !current.delete()) {
                throw new IOException("can't delete " + current);
            }
            String message = callback != null ? callback.getRollOverMessage() : null;
            out = new FileOutputStream(current, false);
            size = 0;
            if (message != null) {
                writeBytes((message + System.lineSeparator()).getBytes(charset));
            }
        }

        private void writeBytes(byte[] bytes) throws IOException {
            if (out == null) {
                // An earlier roll-over failed part-way: carry on in the current file.
                File current = file(-1);
                out = new FileOutputStream(current, true);
                size = current.length();
            }
            out.write(bytes);
            size += bytes.length;
        }

        @Override
        public void write(char[] buf, int off, int len) throws IOException {
            synchronized (lock) {
                byte[] bytes = new String(buf, off, len).getBytes(charset);
                makeRoomFor(bytes.length);
                writeBytes(bytes);
            }
        }

        @Override
        public void flush() throws IOException {
            synchronized (lock) {
                if (out != null) {
                    out.flush();
                }
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (lock) {
                if (out != null) {
                    out.close();
                    out = null;
                }
            }
        }
    }
}
