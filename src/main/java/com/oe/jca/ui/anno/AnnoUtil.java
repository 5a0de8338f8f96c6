package com.oe.jca.ui.anno;

import com.oe.common.bundles.Res;
import com.oe.common.ui.dialogs.FileCopyProgressDialog;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.jca.JcaConst;
import com.oe.jca.model.Annotations;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnoUtil {

    private final static Logger log = LoggerFactory.getLogger(AnnoUtil.class);

    /**
     * Utility static method to help copy files to attachment directory
     *
     * @param annotations the annotations receiving the copied attachments
     * @param srcList the files to copy
     * @param attachDir the attachment directory
     */
    public static void copyInAttachments(Annotations annotations, List<File> srcList, File attachDir) {

        // prepare a file list for destination
        List<File> destList = FileUtil.createDestinationFileList(srcList, attachDir);
        // if there are already existing files in dest, then ask for confirm
        List<File> duplicates = FileUtil.filterExistingFiles(destList);
        // Declining the duplicate warning aborts the whole copy, not only the duplicated files.
        if (duplicates.size() > 0) {
            StringBuilder buf = new StringBuilder(Res.get("dialog.file.copy.progress.error.duplicate"));
            for (File f : duplicates) {
                buf.append("\n");
                buf.append(f.getName());
            }
            if (!Message.confirm(Res.get("message.title.confirm"), buf.toString())) {
                // do nothing, cancel by user
                return;
            }
        }

        List<File> bigs = new ArrayList<>();
        try {

            // files larger than 190 MB are too big
            for (File file : srcList) {
                // 199229440 bytes = 190 × 1024 × 1024, so the limit is 190 MB.
                if (Files.size(file.toPath()) > JcaConst.MAX_ATTACH_FILESIZE) {
                    bigs.add(file);
                }
            }

            if (!bigs.isEmpty()) {

                // bytes to Mo 
                long mo = JcaConst.MAX_ATTACH_FILESIZE / (1024 * 1024);

                String text = bigs.size() == 1
                        ? String.format(Res.get("dialog.annoattach.toobig"), bigs.get(0).getName(), mo)
                        : String.format(Res.get("dialog.annoattach.toobigs"), mo) + bigs.stream().map(File::getName).collect(Collectors.joining("\n"));

                ArrayList<ButtonType> buttons = new ArrayList<>();
                // Skip is offered only when several files were chosen. Cancel is always offered.
                if (srcList.size() > 1) {
                    buttons.add(new ButtonType(Res.get("dialog.annoattach.toobig.skip"), ButtonBar.ButtonData.OK_DONE));
                }
                buttons.add(ButtonType.CANCEL);

                boolean confirm = Message.customConfirm(Res.get("common.warning"), Res.get("dialog.annoattach.toobig.header"),
                        text,
                        500, 200,
                        buttons.toArray(new ButtonType[buttons.size()]));
                if (!confirm) {
                    return;
                }

                // The caller's list may be unmodifiable (the file chooser's is), so the skipped files
                // leave a copy of it. The destination list is rebuilt so it matches the shortened
                // source list.
                srcList = new ArrayList<>(srcList);
                srcList.removeAll(bigs);
                destList = FileUtil.createDestinationFileList(srcList, attachDir);
            }

        } catch (IOException e) {
            // If a size cannot be read, the error is shown and the copy still proceeds with the
            // lists as they stood.
            log.error("copyInAttachments: error while getting files sizes", e);
            Message.exception("", e);
        }

        FileCopyProgressDialog d = new FileCopyProgressDialog(srcList, destList);
        Optional<Boolean> result = d.showAndWait();
        // Attachments are registered only when the dialog returns true, and only for the files it
        // reports as processed, by name.
        if (result.isPresent() && result.get()) {
            // register the copied files as attachments
            for (File f : d.getProcList()) {
                annotations.safeAddAttachment(f.getName());
            }
        }
    }

}
