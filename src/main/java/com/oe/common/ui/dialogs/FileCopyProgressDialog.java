/*
 * Chains one FileCopyTask per source file. copyNext starts a task, and its success or failure
 * handler calls finished. finished adds the file's size to doneBytes and calls copyNext again
 * until the index passes the end. The bar adds doneBytes to the running task's bytesCopied and
 * divides by a total summed up front. Cancel stops the current task and closes with false.
 * destList must have at least as many entries as srcList.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.reports.FileCopyTask;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Copies each source file to the destination at the same index, one after the other, with a
 * progress bar over all bytes. A file that fails is reported and skipped. The result is true when
 * the run completes and false when the user cancels it.
 */
public class FileCopyProgressDialog extends Dialog<Boolean> {
    private final List<File> srcList;
    private final List<File> destList;
    /**
     * Filled in run order with the destinations whose task returned true.
     */
    private final List<File> procList = new ArrayList<>();
    private final Label fileLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar(0);
    private final LongProperty bytesCopied = new SimpleLongProperty();
    private final long totalBytes;
    /**
     * Bytes of the files already finished, whether they succeeded or not. The running file's bytes
     * are held in bytesCopied.
     */
    private long doneBytes;
    private int next;
    private FileCopyTask currentTask;

    public FileCopyProgressDialog(List<File> srcList, List<File> destList) {
        this.srcList = srcList;
        this.destList = destList;
        // File.length gives 0 for a missing file, so such a file adds nothing to the total.
        totalBytes = srcList.stream().mapToLong(File::length).sum();

        setTitle(Res.get("dialog.file.copy.progress.title"));
        progressBar.setPrefWidth(400);
        getDialogPane().setContent(new VBox(10, fileLabel, progressBar));
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Cancel is the only button, so any button means the user stopped the run.
        setResultConverter(button -> {
            if (currentTask != null) {
                currentTask.cancel();
            }
            return false;
        });
        // Example: with a total of 300, a finished first file of 100 and the second at 50 bytes,
        // the bar shows (100 + 50) / 300 = 0.5. A zero total shows a full bar instead of dividing
        // by zero.
        bytesCopied.addListener((observable, oldValue, newValue) -> progressBar.setProgress(
                totalBytes == 0 ? 1 : (double) (doneBytes + newValue.longValue()) / totalBytes));
        // DIALOG_SHOWN fires before the dialog is on screen; the run starts once it is.
        setOnShown(event -> Platform.runLater(this::copyNext));
    }

    /**
     * The destinations copied successfully.
     */
    public List<File> getProcList() {
        return procList;
    }

    private void copyNext() {
        // Stops the chain once the dialog has closed, for example when a handler fires after
        // Cancel.
        if (!isShowing()) {
            return;
        }
        if (next >= srcList.size()) {
            // The result is set before close, so the dialog keeps true rather than taking its
            // result from the Cancel converter.
            setResult(true);
            close();
            return;
        }
        File src = srcList.get(next);
        File dest = destList.get(next);
        // Advanced before the task starts, so either outcome moves on to the next pair.
        next++;
        fileLabel.setText(String.format(Res.get("dialog.file.copy.progress.copying"), src.getName()));
        // Resets the per-file count, so the bar falls back to doneBytes / totalBytes for the new
        // file.
        bytesCopied.set(0);
        FileCopyTask task = new FileCopyTask(bytesCopied, src, dest);
        task.setOnSucceeded(event -> {
            if (task.getValue()) {
                procList.add(dest);
            } else {
                showError(src, task.getErrorMessage());
            }
            finished(src);
        });
        task.setOnFailed(event -> {
            showError(src, task.getException() == null ? "" : task.getException().getMessage());
            finished(src);
        });
        currentTask = task;
        TaskUtil.start(task);
    }

    private void finished(File src) {
        doneBytes += src.length();
        copyNext();
    }

    private void showError(File src, String reason) {
        Message.error(Res.get("message.title.error"),
                String.format(Res.get("dialog.file.copy.progress.error"), src.getName(), reason));
    }
}
