/*
 * Shows an assessment's attachments as a sortable three-column table (name with icon, date,
 * author) and lets the user open, add, delete, download and drag files in and out. The table shows
 * its own observable list, copied from annotations.getAttachments() and refilled after each
 * copy-in through AnnoUtil.copyInAttachments, while deletion removes the entry from both lists.
 * setData must run before any action or drag, because every file is located as
 * data.getLocalAttachPath() plus the attachment's file name. The readOnly flag is checked only by
 * the drag-over and drop handlers, and dragFromTable keeps the table from accepting a drag it
 * started itself.
 */
package com.oe.jca.ui.anno;

import com.oe.common.bundles.Res;
import com.oe.common.ui.dialogs.FileCopyProgressDialog;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * The Table control used in the {@link AnnoAttachDialog}
 */
public class AnnoAttachTable {

    /**
     * The data + local path where to put the files
     */
    private AssessmentData data;
    /**
     * The annotations holding the attachments
     */
    private Annotations annotations;

    /**
     * The files that are attached to the assessment data
     */
    private ObservableList<AnnoAttach> attachments;

    /**
     * The sorted table
     */
    private SortedList<AnnoAttach> sortedAttachments;

    /**
     * The table
     */
    private TableView<AnnoAttach> table;

    /**
     * IS the table read-only
     */
    private boolean readOnly = false;

    /**
     * A drag and drop has started from the table
     */
    private boolean dragFromTable = false;

    /**
     * Constructor
     */
    public AnnoAttachTable() {
        // A separate list filled by addAll, so a change to the annotations shows in the table only
        // after the clear-and-addAll refresh done in setData, doAdd and the drop handler.
        attachments = FXCollections.observableArrayList();
        sortedAttachments = new SortedList<>(attachments);

        // The table shows the sorted view, so the selected item comes from the sorted order while
        // attachments keeps insertion order.
        table = new TableView<>(sortedAttachments);
        table.setPlaceholder(new Label(Res.get("dialog.annoattach.placeholder")));

        //Apply stylesheet classes, which defines the cell pseudo-classes used for background, etc
        table.getStyleClass().add("table-view-anno");

        table.setEditable(false);

        table.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The second press of a primary-button double click opens the selected attachment,
                // the same as calling doView.
                if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
                    doView();
                }
            }
        });

        // Clicking a column header changes the table's comparator, and this binding makes the
        // SortedList apply it; without it the headers would not reorder rows.
        sortedAttachments.comparatorProperty().bind(table.comparatorProperty());

        table.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                // Returning without accepting a transfer mode leaves the drop refused, both for
                // drags started in this table and for every drag while read-only.
                if (dragFromTable || readOnly) {
                    return;
                }
                Dragboard db = event.getDragboard();
                if (db.hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY);
                    // Drag-over fires repeatedly while the pointer moves, so the check keeps the
                    // style class from being added many times, which a single remove call would
                    // not fully undo.
                    if (!table.getStyleClass().contains("table-view-anno-drag-over")) {
                        table.getStyleClass().add("table-view-anno-drag-over");
                    }
                } else {
                    // A drag without files gets no accepted mode, so it cannot be dropped, and any
                    // highlight left from an earlier file drag is cleared.
                    table.getStyleClass().remove("table-view-anno-drag-over");
                    event.consume();
                }
            }
        });

        table.setOnDragExited(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                table.getStyleClass().remove("table-view-anno-drag-over");
                event.consume();
            }
        });

        table.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                table.getStyleClass().remove("table-view-anno-drag-over");
                // The drop is reported complete before the read-only check, so a drop in read-only
                // mode is still marked complete yet copies nothing.
                event.setDropCompleted(true);
                event.consume();
                if (readOnly) {
                    return;
                }
                Dragboard db = event.getDragboard();
                // Only files that still exist on disk are passed on to the copy.
                List<File> srcList = FileUtil.filterExistingFiles(db.getFiles());

                // The copy shows confirm and progress dialogs, so it is deferred until the drop
                // handler has returned.
                Platform.runLater(() -> {
                    AnnoUtil.copyInAttachments(annotations, srcList, data.getLocalAttachPath().toFile());
                    // The table list is rebuilt from the annotations, which now include the newly
                    // copied file names.
                    attachments.clear();
                    attachments.addAll(annotations.getAttachments());
                });
            }

        });

        table.setOnDragDetected((MouseEvent me) -> {
            AnnoAttach attach = table.getSelectionModel().getSelectedItem();
            if (attach == null) {
                return;
            }
            // A press whose target is a Rectangle node never starts a drag.
            if (me.getTarget() instanceof Rectangle) {
                // target is a Rectangle: no drag is started
            } else {
                // Set before the drag starts so this table's drag-over handler ignores its own
                // drag; the drag-done handler clears it.
                dragFromTable = true;
                // Only a copy is offered, so a drop target can't move the attachment file away.
                Dragboard db = table.startDragAndDrop(TransferMode.COPY);

                // The dragboard carries the real attachment file from the local attachment
                // directory, so a drop target receives the stored file.
                File attachDir = data.getLocalAttachPath().toFile();
                File attachFile = new File(attachDir, attach.getFilename());

                List<File> files = new ArrayList<>();
                files.add(attachFile);

                ClipboardContent filesToCopyClipboard = new ClipboardContent();
                filesToCopyClipboard.putFiles(files);
                db.setContent(filesToCopyClipboard);

                // consume
                me.consume();
            }

        });

        table.setOnDragDone(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent me) {
                // Cleared when the drag ends, whether or not it was dropped, so later external
                // drags are accepted again.
                dragFromTable = false;
                me.consume();
            }
        });

        // --------------------------------------------------------------
        // Attachment name column (name + icon)
        // --------------------------------------------------------------
        TableColumn<AnnoAttach, String> colName = new TableColumn<>(Res.get("dialog.annoattach.colname.name"));
        colName.setCellValueFactory((cdf) -> {
            // Returning the property itself keeps the cell in step when the file name changes.
            return cdf.getValue().filenameProperty();
        });
        colName.setCellFactory(new NameCellFactory());
        table.getColumns().add(colName);
        // Rows start sorted by file name.
        table.getSortOrder().add(colName);

        // --------------------------------------------------------------
        // Document Date column
        // --------------------------------------------------------------
        TableColumn<AnnoAttach, Number> colDate = new TableColumn<>(Res.get("dialog.annoattach.colname.date"));
        colDate.setCellValueFactory((cdf) -> {
            // The date is a number of milliseconds, formatted for display by LabelWithDate.
            return cdf.getValue().dateProperty();
        });
        colDate.setCellFactory(new DateCellFactory());
        table.getColumns().add(colDate);

        // --------------------------------------------------------------
        // Author column
        // --------------------------------------------------------------
        TableColumn<AnnoAttach, String> colAuth = new TableColumn<>(Res.get("dialog.annoattache.colname.author"));
        colAuth.setCellValueFactory((cdf) -> {
            return cdf.getValue().authorProperty();
        });
        table.getColumns().add(colAuth);

    }

    /**
     * @return the main node for this control
     */
    public Node getTopLevelNode() {
        return table;
    }

    /**
     * Init the table with data and annotations
     *
     * @param data the assessment data
     * @param annotations the annotations where to get the attachments
     */
    public void setData(AssessmentData data, Annotations annotations) {
        // Both references are kept for later actions, which build every file path from data and
        // update annotations.
        this.data = data;
        this.annotations = annotations;

        attachments.clear();
        // Replaces the whole table list with the attachments of the given annotations.
        attachments.addAll(annotations.getAttachments());
    }

    /**
     * The list can be read-only
     *
     * @param readOnly the read-only state
     */
    public void setReadOnly(boolean readOnly) {
        // Only the drag-over and drop handlers check this flag.
        this.readOnly = readOnly;
    }

    /**
     * Add listener on selection changes
     *
     * @param listener the listener
     */
    public void addSelectionChangedListener(InvalidationListener listener) {
        // The listener runs when the selected item becomes invalid, for example when the selection
        // changes or is cleared.
        table.getSelectionModel().selectedItemProperty().addListener(listener);
    }

    /**
     * @return <code>true</code> if there's a selection in the table
     */
    public boolean hasSelection() {
        return (table.getSelectionModel().getSelectedItem() != null);
    }

    /**
     * Opens the selection
     */
    public void doView() {
        AnnoAttach attach = table.getSelectionModel().getSelectedItem();
        if (attach == null) {
            // With no selection there is nothing to open.
            return;
        }

        File attachDir = data.getLocalAttachPath().toFile();
        File attachFile = new File(attachDir, attach.getFilename());

        // The entry can exist while its file is gone from the attachment directory; an error is
        // shown instead of opening a missing path.
        if (!attachFile.exists()) {
            String title = Res.get("message.title.internal.error");
            String msg = Res.get("dialog.annoattach.file.not.found");
            Message.error(title, msg,"");
            return;
        }

        HostServices hostServices = ServiceUtil.get(HostServices.class);
        hostServices.showDocument("file://" + attachFile.getAbsolutePath());
    }

    /**
     * Add a new attachment (select a file)
     */
    public void doAdd(Window owner) {
        FileChooser fc = new FileChooser();
        List<File> files = fc.showOpenMultipleDialog(owner);
        // The chooser returns null when the user cancels.
        if (files == null || files.size() == 0) {
            // do nothing, cancel by user
            return;
        }

        // The copy may ask about duplicates or large files and may be cancelled; the list is
        // refreshed from the annotations either way.
        AnnoUtil.copyInAttachments(annotations, files, data.getLocalAttachPath().toFile());
        attachments.clear();
        attachments.addAll(annotations.getAttachments());
    }

    /**
     * Delete the current attachment
     */
    public void doDelete() {
        AnnoAttach attach = table.getSelectionModel().getSelectedItem();
        if (attach == null) {
            return;
        }

        // The confirmation message is filled in with the attachment's file name.
        String msg = String.format(Res.get("dialog.annoattach.confirm.delete"), attach.getFilename());
        if (!Message.confirm(Res.get("message.title.confirm"), msg)) {
            // do nothing, cancel by user
            return;
        }

        // deletes the file
        File f = new File(data.getLocalAttachPath().toFile(), attach.getFilename());
        // A missing file counts as already deleted; only a failed delete stops here, leaving the
        // entry in both lists.
        if (f.exists() && !f.delete()) {
            Message.error(Res.get("message.title.error"), String.format(Res.get("dialog.annoattach.fail.delete"), attach.getFilename()));
            return;
        }

        // removes the entry from annotations
        annotations.getAttachments().remove(attach);
        // The entry is removed from the table list too, because that list is separate from the
        // annotations list.
        attachments.remove(attach);
    }

    /**
     * Download the selected file and saves it to disk
     */
    public void doDownload(Window owner) {
        AnnoAttach attach = table.getSelectionModel().getSelectedItem();
        if (attach == null) {
            return;
        }

        FileChooser fc = new FileChooser();
        // The save dialog starts in the user's home folder, suggesting the attachment's own file
        // name.
        fc.setInitialDirectory(new File(System.getProperty("user.home")));
        fc.setInitialFileName(attach.getFilename());
        File dest = fc.showSaveDialog(owner);
        if (dest == null) {
            return;
        }

        File src = new File(data.getLocalAttachPath().toFile(), attach.getFilename());
        List<File> srcList = new ArrayList<>();
        srcList.add(src);
        List<File> destList = new ArrayList<>();
        destList.add(dest);

        // The copy dialog takes parallel lists, pairing sources and destinations by index; here
        // each list has one file.
        FileCopyProgressDialog d = new FileCopyProgressDialog(srcList, destList);
        d.showAndWait();

    }

    /**
     * Custom rendering of the table cell to support text and icon
     */
    class NameCellFactory implements Callback<TableColumn<AnnoAttach, String>, TableCell<AnnoAttach, String>> {

        @Override
        public TableCell call(final TableColumn param) {
            // Each cell the column asks for is a new LabelWithIcon.
            return new LabelWithIcon();
        }
    }

    /**
     * Custom rendering of the table cell to support text and icon
     */
    class LabelWithIcon extends TableCell<AnnoAttach, String> {

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Reused cells that become empty must drop both text and icon, or they would show a
            // stale row.
            if (empty) {
                this.setText(null);
                this.setGraphic(null);
            } else {
                this.setText(getString());
                // A new icon view is created on each update of a non-empty cell.
                this.setGraphic(new ImageView("image/IconFinder/attachment_16.png"));
            }
        }

        /**
         * Gets the string describing the item
         *
         */
        private String getString() {
            // A null value shows as empty text instead of failing.
            return getItem() == null ? "" : getItem().toString();
        }
    }

    /**
     * Custom rendering of the table cell which is a date
     */
    class DateCellFactory implements Callback<TableColumn<AnnoAttach, Number>, TableCell<AnnoAttach, Number>> {

        @Override
        public TableCell call(final TableColumn column) {
            // Each date cell is a new LabelWithDate, each with its own formatter.
            return new LabelWithDate();
        }
    }

    /**
     * Custom rendering of the table cell which is a date
     */
    class LabelWithDate extends TableCell<AnnoAttach, Number> {

        /**
         * Formats in the default time zone and locale; in UTC a value of 0 shows as 01-Jan-1970
         * 00:00.
         */
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells show no text; a null date in a non-empty cell shows as an empty string.
            this.setText(empty ? null : getString());
        }

        /**
         * Gets the string describing the item
         *
         */
        private String getString() {
            if (getItem() == null) {
                return "";
            }
            // The number is read as milliseconds since the epoch, for example 86400000 is one day
            // after it.
            Date date = new Date(getItem().longValue());
            return format.format(date);
        }
    }
}
