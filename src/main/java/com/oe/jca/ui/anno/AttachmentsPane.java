/*
 * Lists the attachments of one Annotations object as rows of file name plus a delete glyph, with a
 * drop area and an optional Browse button. Rows are built directly from
 * annotations.getAttachments(), and a weakly registered listener rebuilds them all on any change
 * to that list, so files copied by AnnoUtil.copyInAttachments or removed by doDelete appear
 * without a manual refresh. A double click opens an AnnoAttachDialog on the same data and
 * annotations. Deleting, dropping and browsing build paths from data.getLocalAttachPath(), so data
 * must be set before those actions.
 */
package com.oe.jca.ui.anno;

import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;
import com.oe.common.util.FileUtil;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class AttachmentsPane extends VBox {

    /**
     * Kept in a field because the list holds it only through a weak wrapper; the listener lives as
     * long as this pane.
     */
    private ListChangeListener<AnnoAttach> listener = (c) -> {
        // on any change
        buildFilesPanels();
    };

    private AssessmentData data;
    private Annotations annotations;
    private ObservableList<AnnoAttach> files;

    private ScrollPane filesScroller = new ScrollPane();

    private HBox addFileBox = new HBox();

    private VBox filesPanel = new VBox();

    /**
     * Cleared by the no-argument constructor, so a pane built that way never gets a Browse button.
     */
    private boolean buildBrowseButtton = true;

    private boolean readOnly = false;

    /**
     * Constructor
     */
    public AttachmentsPane() {
        // With null annotations nothing is shown until setAnnotations is called.
        this(null, null);
        buildBrowseButtton = false;
    }

    /**
     * Constructor
     */
    public AttachmentsPane(AssessmentData data, Annotations annotations) {

        // The annotations parameter is stored only through setAnnotations below, which also builds
        // the rows.
        this.data = data;

        getStyleClass().add("attach-pane");

        getChildren().addAll(filesScroller, addFileBox);
        VBox.setVgrow(filesScroller, Priority.ALWAYS);

        filesPanel.getStyleClass().add("files");
        filesPanel.setOnMouseClicked(event -> {
            // Any click count above one opens the attachments dialog.
            if (event.getClickCount() > 1) {
                showAttachDialog();
            }
        });
        filesPanel.setOnDragDropped(event -> dropFile(event));
        filesPanel.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            // Only file drags are accepted, and none while read-only.
            if (db.hasFiles() && !readOnly) {
                event.acceptTransferModes(TransferMode.COPY);
            }
        });

        filesScroller.setContent(filesPanel);
        filesScroller.setFitToHeight(true);
        filesScroller.setFitToWidth(true);

        // With null annotations files stays null, so setAnnotations must run before setReadOnly,
        // which rebuilds the rows.
        if (annotations != null) {
            setAnnotations(annotations);
        }

    }

    /**
     * Set the assessment data
     *
     * @param assessmentData the data
     */
    public void setData(AssessmentData assessmentData) {
        this.data = assessmentData;
    }

    /**
     * Set the annotations
     *
     * @param annotations the annotations
     */
    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
        files = annotations.getAttachments();

        // The pane observes the annotations' own list, so any change to it triggers a rebuild.
        files.addListener(new WeakListChangeListener<>(listener));

        buildFilesPanels();
        // The Browse button is added only for a pane built with data and annotations that is not
        // read-only at this point.
        if (buildBrowseButtton && !readOnly) {
            buildAddBox();
        }
    }

    private void buildFilesPanels() {
        // All rows are discarded and rebuilt from the current list on each call.
        filesPanel.getChildren().clear();

        // An empty list shows a centered drop-site message instead of rows.
        if (files.size() == 0) {
            Label label = new Label(JcaRes.get("breach.attach.dropsite"));
            filesPanel.getChildren().add(label);
            filesPanel.setAlignment(Pos.CENTER);

        } else {
            filesPanel.setAlignment(Pos.TOP_CENTER);
            filesPanel.setSpacing(5);
            filesPanel.setPadding(new Insets(0, 5, 0, 5));
            files.forEach(file -> {
                HBox fileBox = new HBox();
                fileBox.getStyleClass().add("attach");
                Label name = new Label(file.getFilename());

                // Clicking the red glyph asks to delete that row's attachment.
                Label click = Forms.createClickableGlyphiconLabel("\ue193", (event) -> {
                    doDelete(file);
                });
                click.setStyle("-fx-text-fill: red");

                HBox spacer = new HBox();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                fileBox.getChildren().addAll(name, spacer);
                // Read-only rows show only the name, with no delete glyph.
                if (!readOnly) {
                    fileBox.getChildren().add(click);
                }
                fileBox.setAlignment(Pos.CENTER);
                filesPanel.getChildren().add(fileBox);
                filesPanel.getChildren().add(new Separator());
            });
        }

    }

    private void doDelete(AnnoAttach file) {

        String msg = String.format(JcaRes.get("breach.attach.remove.confirm"), file.getFilename());
        if (!Message.confirm(Res.get("message.title.confirm"), msg)) {
            // do nothing, cancel by user
            return;
        }
        // deletes the file
        File f = new File(data.getLocalAttachPath().toFile(), file.getFilename());
        // A missing file is treated as already deleted; a failed delete keeps the entry and shows
        // an error.
        if (f.exists() && !f.delete()) {
            Message.error(Res.get("message.title.error"), String.format(Res.get("dialog.annoattach.fail.delete"), file.getFilename()));
            return;
        }

        // removes the entry from annotations
        files.remove(file);

    }

    private void buildAddBox() {
        addFileBox.setSpacing(0);
        addFileBox.setPadding(new Insets(0));

        Button btnBrowse = new Button(JcaRes.get("button.browse"));
        btnBrowse.getStyleClass().add("toggle-button");

        btnBrowse.setOnAction((event) -> {
            doBrowse();
        });
        addFileBox.getChildren().addAll(btnBrowse);
        btnBrowse.setPrefWidth(300);
        HBox.setHgrow(btnBrowse, Priority.ALWAYS);

    }

    private void dropFile(DragEvent event) {
        // The drop is marked complete even when read-only, but nothing is copied then.
        event.setDropCompleted(true);
        event.consume();
        if (readOnly) {
            return;
        }
        Dragboard db = event.getDragboard();
        List<File> srcList = FileUtil.filterExistingFiles(db.getFiles());

        // Deferred so the copy dialogs open after the drop handler returns; the list listener
        // redraws the rows.
        Platform.runLater(() -> {
            AnnoUtil.copyInAttachments(annotations, srcList, data.getLocalAttachPath().toFile());
        });

    }

    private void showAttachDialog() {
        String objType = Res.get("term.trajectory");

        String objName = data.documentGetName();

        // The dialog works on the same annotations, so changes it makes to the attachments list
        // also rebuild this pane.
        AnnoAttachDialog d = new AnnoAttachDialog(data, annotations, objType, objName, readOnly);
        d.showAndWait();

    }

    public void doBrowse() {
        FileChooser fc = new FileChooser();
        // The chooser has no owner window and returns null on cancel.
        List<File> files = fc.showOpenMultipleDialog(null);
        if (files == null || files.size() == 0) {
            // do nothing, cancel by user
            return;
        }

        AnnoUtil.copyInAttachments(annotations, files, data.getLocalAttachPath().toFile());

    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (readOnly) {
            // The Browse box is removed for good; setting readOnly back to false does not restore
            // it.
            getChildren().remove(addFileBox);
        }
        // and rebuild
        buildFilesPanels();

    }

}
