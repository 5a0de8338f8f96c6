/*
 * Copies src to dest on a background thread and reports the running byte count into a LongProperty
 * that the caller owns. Because that property is only set through Platform.runLater, it can be
 * bound to UI controls. The Boolean result tells whether the copy ran to the end without error or
 * cancellation.
 */
package com.oe.common.reports;

import com.oe.common.tasks.CommonTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a file in chunks, setting bytesCopied on the FX thread after each chunk. A failure gives
 * false and getErrorMessage; a cancelled task stops after the current chunk.
 */
public class FileCopyTask extends CommonTask<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(FileCopyTask.class);
    /**
     * With 64 KiB reads, a 200 KiB file gives four updates: 65536, 131072, 196608 and 204800.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    private final LongProperty bytesCopied;
    private final File src;
    private final File dest;
    private String errorMessage;

    public FileCopyTask(LongProperty bytesCopied, File src, File dest) {
        super(FileCopyTask.class.getSimpleName(), "file_copy", src.getName());
        this.bytesCopied = bytesCopied;
        this.src = src;
        this.dest = dest;
    }

    @Override
    protected Boolean call() throws Exception {
        // A new assessment's attachment folder does not exist before its first attachment.
        dest.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] chunk = new byte[CHUNK_SIZE];
            long total = 0;
            int n;
            // The read happens before the cancel check, so after a cancel one more chunk may be
            // read and then dropped without being written; the loop ends when read returns -1 at
            // end of stream.
            while ((n = in.read(chunk)) > 0 && !isCancelled()) {
                out.write(chunk, 0, n);
                total += n;
                // The lambda needs an effectively final copy of total. The updates are queued in
                // order, so the last one sets the full size.
                long copied = total;
                Platform.runLater(() -> bytesCopied.set(copied));
            }
            // A cancel seen during the loop makes the result false even though the streams closed
            // normally.
            return !isCancelled();
        } catch (IOException ex) {
            log.error("Copying " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + " failed", ex);
            // Some exceptions have no message, so toString gives at least the exception class.
            errorMessage = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            return false;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
