package com.oe.jca.ui.anno;

import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.ui.Forms;
import com.oe.common.ui.dialogs.TextAreaDialog;
import com.oe.common.util.Message;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoNote;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

/**
 * Pane for displaying list of annotation notes
 */
public class NotesPane extends VBox {

    ObservableList<AnnoNote> notes;

    /**
     * Kept in a field because the list only holds it through a WeakListChangeListener; a listener
     * referenced nowhere else could be collected, and list changes would stop rebuilding the
     * layout.
     */
    ListChangeListener<AnnoNote> annoNoteListChangeListener = c -> buildNotesPanels();

    private boolean readOnly;

    /**
     * Creates the pane with its context menu for adding notes
     */
    public NotesPane(ObservableList<AnnoNote> notes) {

        // add context menu
        MenuItem menuItem = new MenuItem(JcaRes.get("breach.note.menu.add"), Forms.createClickableLabel("", "image/IconFinder/add_comment.png", event -> doAdd()));
        menuItem.setOnAction(event -> doAdd());
        ContextMenu contextMenu = new ContextMenu(menuItem);
        // A read-only pane offers no menu, so no note can be added there.
        setOnContextMenuRequested(event -> {
            if (!readOnly) contextMenu.show(NotesPane.this, Side.RIGHT, 0, 0);
        });

        if (notes != null) {
            setNotes(notes);
        }

    }

    public void setNotes(ObservableList<AnnoNote> notes) {

        this.notes = notes;

        buildNotesPanels();

        // Attached after the first build, so only later changes trigger rebuilds; the weak wrapper
        // lives as long as the field listener, that is, as long as this pane.
        this.notes.addListener(new WeakListChangeListener<>(annoNoteListChangeListener));
    }

    /**
     * builds layout given the list of Annotation Notes
     */
    void buildNotesPanels() {

        // Every rebuild replaces the whole layout, including the add row, so read-only changes
        // take effect here.
        getChildren().clear();

        VBox content = new VBox();
        content.setSpacing(5);
        content.setPadding(new Insets(0, 5, 0, 5));
        content.setFillWidth(true);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);

        // The sorted view leaves the backing list unchanged and shows the newest first: notes
        // dated 100 and 200 appear as 200, then 100. Each note is followed by a separator.
        notes.sorted((o1, o2) -> Long.compare(o2.getDate(), o1.getDate())).forEach(annoNote -> {
            NotePanel notePanel = new NotePanel(annoNote, readOnly);
            content.getChildren().add(notePanel.getTopLevelNode());
            content.getChildren().add(new Separator());
        });

        getChildren().add(scroll);

        // The add row exists only when editable; setReadOnly rebuilds, so toggling adds or removes
        // it.
        if (!readOnly) {
            HBox addNotes = new HBox(5);
            addNotes.setPadding(new Insets(5));

            addNotes.setAlignment(Pos.TOP_LEFT);
            TextField tf = new TextField();
            tf.setMaxWidth(260);
            tf.setPromptText(JcaRes.get("breach.note.add.prompt"));
            tf.setOnKeyPressed(event -> {
                // Only empty text is ignored, so whitespace-only text still creates a note.
                if (event.getCode().equals(KeyCode.ENTER) && !tf.getText().isEmpty()) {
                    createNote(tf.getText());
                    tf.clear();
                }
            });

            Label add = Forms.createClickableLabel("", "image/IconFinder/add_comment.png", 24, 24,
                    event -> {
                        if (!tf.getText().isEmpty()) {
                            createNote(tf.getText());
                            tf.clear();
                        }
                    });

            add.setStyle("-fx-text-fill: green");

            addNotes.getChildren().addAll(tf, add);
            HBox.setHgrow(tf, Priority.ALWAYS);

            getChildren().add(addNotes);
        }

        setFillWidth(true);

        VBox.setVgrow(scroll, Priority.ALWAYS);

    }


    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        buildNotesPanels();
    }

    /**
     * Displays a dialog for editing an annotation note
     *
     * @param annoNote The annotation note to edit
     */
    private void doEdit(AnnoNote annoNote) {
        TextAreaDialog editDialog = new TextAreaDialog("", JcaRes.get("breach.note.edit.title"), annoNote.getValue());
        // Double-clicking a note's text opens this dialog even in read-only mode, so its content
        // is disabled there and its result is not applied.
        editDialog.getDialogPane().getContent().setDisable(readOnly);
        editDialog.showAndWait().filter(text -> !readOnly).ifPresent(text -> {
            annoNote.setValue(text);
            // A new date moves the edited note to the top of the newest-first order.
            annoNote.setDate(System.currentTimeMillis());
            // Changing a note's fields does not change the list, so the list listener does not
            // fire and the layout is rebuilt here.
            buildNotesPanels();
        });
    }

    /**
     * Removes the given annotation note
     *
     * @param annoNote The annotation note to remove
     */
    private void doDelete(AnnoNote annoNote) {
        if (Message.confirm(Res.get("message.title.confirm"), JcaRes.get("breach.note.delete.confirm")))
            notes.removeAll(annoNote);
    }

    /**
     * Displays a dialog for adding an annotation note
     */
    public void doAdd() {
        TextAreaDialog addDialog = new TextAreaDialog("", JcaRes.get("breach.note.add.title"), "");
        // A note is created only when the dialog returns a value.
        addDialog.showAndWait().ifPresent(this::createNote);
    }

    /**
     * Creates a note with the given text and adds it to the list
     *
     * @param text text of the new note
     */
    private void createNote(String text) {
        AnnoNote annoNote = new AnnoNote(text);
        annoNote.setDate(System.currentTimeMillis());
        // The author is the logged-in user's full name, or the operating system user name when
        // nobody is logged in.
        if (LoginContext.inst().getAuthUser() != null)
            annoNote.setAuthor(LoginContext.inst().getAuthUser().getUser().formatFullName());
        else
            annoNote.setAuthor(System.getProperty("user.name"));

        notes.add(annoNote); // the list change listener rebuilds the layout
    }


    /**
     * Panel for displaying an individual AnnoNote entry in list of items
     */
    private class NotePanel {

        AnnoNote annoNote;
        Label btnDelete;
        Label btnEdit;
        Label textLabel;
        HBox hbox = new HBox();

        /**
         * Build the layout for the given entry object
         *
         * @param annoNote The entry object containing data
         * @param readOnly Setting this to true will hide the editing controls
         */
        NotePanel(final AnnoNote annoNote, boolean readOnly) {
            this.annoNote = annoNote;

            getStyleClass().add("note");

            btnDelete = Forms.createClickableGlyphiconLabel("\uE193", event -> doDelete(annoNote));
            btnDelete.setStyle("-fx-text-fill: red");

            btnEdit = Forms.createClickableGlyphiconLabel("\uE236", event -> doEdit(annoNote));
            btnEdit.setStyle("-fx-text-fill: green");

            VBox spacer = new VBox();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            textLabel = new Label();
            textLabel.getStyleClass().add("note-text");
            textLabel.setPrefHeight(Region.USE_COMPUTED_SIZE);

            // The note value is loaded as HTML and only its plain text is shown; JavaScript is off
            // so content in a note runs no scripts.
            WebView w = new WebView();
            w.getEngine().setJavaScriptEnabled(false);

            // Loading is asynchronous, so the label stays empty until the load succeeds.
            w.getEngine().getLoadWorker().stateProperty().addListener(
                    new ChangeListener<Worker.State>() {
                        public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                            if (newValue == Worker.State.SUCCEEDED) {
                                textLabel.setText(w.getEngine().getDocument().getDocumentElement().getTextContent());
                            }
                        }
                    });

            // Called after the listener is attached so the SUCCEEDED state is not missed.
            w.getEngine().loadContent(annoNote.getValue());

            textLabel.setOnMouseClicked(event -> {
                if (event.getClickCount() > 1) {
                    doEdit(annoNote);
                }
            });

            hbox.setAlignment(Pos.CENTER);
            hbox.getChildren().addAll(textLabel, spacer);
            // Edit and delete controls are shown only when editable.
            if (!readOnly) hbox.getChildren().addAll(btnEdit, btnDelete);
            hbox.setSpacing(5);
            hbox.setPadding(new Insets(0, 5, 0, 5));

        }

        public void updateWebViewHeight(WebView webView){
            String script = "window.getComputedStyle(document.body, null).getPropertyValue('height')";
            String heightText = webView.getEngine().executeScript(script).toString();
            double height = Double.valueOf(heightText.replace("px", ""));
            webView.setPrefHeight(24);
        }

        Node getTopLevelNode() {
            return hbox;
        }

    }
}
