/*
 * Shows the tags attached to an assessment as rows of tag names, each with a remove button, above
 * an add row that offers a menu of known tags and a text field for comma-separated names. The
 * shared `tags` list holds tag ids, and `TagManager` turns them into names and descriptions. Each
 * change to that list, or to the manager's tag map, reaches the rows and the menu through the weak
 * listeners held in fields. `setTags` must be called before `setReadOnly`, because both rebuild
 * from the `tags` list.
 */
package com.oe.jca.ui.anno;

import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;
import com.oe.common.util.Message;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoTag;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.TagManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TagsPane extends VBox {

    private final AssessmentData assessmentData;
    /**
     * Ids of the attached tags. Each id is resolved through `TagManager` every time the rows are
     * rebuilt.
     */
    private ObservableList<Long> tags;

    private ScrollPane tagsScroller = new ScrollPane();
    private HBox addTagsBox = new HBox(5);
    private MenuButton tagsButton = new MenuButton();
    private TextField addTagsTextField = new TextField();

    private boolean readOnly;

    /**
     * Kept in fields because the lists hold them only through weak listeners; a listener
     * referenced nowhere else could be collected, and changes would stop refreshing the panels and
     * the menu.
     */
    private final ListChangeListener<Long> tagsListener = c -> {
        buildTagsPanels();
        fillTagsButton();
    };
    private final ListChangeListener<Long> tagsButtonListener = c -> fillTagsButton();
    private final MapChangeListener<Long, AnnoTag> tagManagerListener = change -> fillTagsButton();

    public TagsPane(AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
        getChildren().addAll(tagsScroller, addTagsBox);
        VBox.setVgrow(tagsScroller, Priority.ALWAYS);
    }

    /**
     * Registers the refresh listener first, then wires the add row and builds the rows. Both of
     * those steps read `tags`, so the field must be set before them.
     */
    public void setTags(ObservableList<Long> tags) {

        this.tags = tags;
        this.tags.addListener(new WeakListChangeListener<Long>(tagsListener));
        buildTagsBox();
        buildTagsPanels();
    }

    /**
     * Builds a new VBox and swaps it in as the scroller content, so every call drops the old rows
     * instead of editing them. Each id gets one row followed by a separator.
     */
    private void buildTagsPanels() {

        VBox vBox = new VBox();
        vBox.setSpacing(5);
        vBox.setPadding(new Insets(0, 5, 0, 5));
        tagsScroller.setContent(vBox);
        tagsScroller.setFitToHeight(true);
        tagsScroller.setFitToWidth(true);
        tags.forEach(tag -> {
            HBox tagBox = new HBox();
            tagBox.getStyleClass().add("tag");
            AnnoTag tagById = TagManager.inst().getTagById(tag);
            Label t = new Label(tagById.getValue());
            t.getStyleClass().add("tag-text");
            HBox spacer = new HBox();
            tagBox.getChildren().addAll(t, spacer);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            if (!readOnly) {
                // The handler captures this row's id and its looked-up tag. After the user
                // confirms, that id is removed from the shared list and the rows and menu are
                // rebuilt.
                Label click = Forms.createClickableGlyphiconLabel("\uE193", event -> {
                    if (Message.confirm(Res.get("message.title.confirm"),
                            String.format(JcaRes.get("breach.tag.remove.confirm"), tagById.getValue()))) {
                        tags.remove(tag);
                        buildTagsPanels();
                        fillTagsButton();
                    }
                });
                click.setStyle("-fx-text-fill: red");
                tagBox.getChildren().add(click);
            }
            tagBox.setAlignment(Pos.CENTER);
            vBox.getChildren().add(tagBox);
            vBox.getChildren().add(new Separator());
        });
    }

    private void buildTagsBox() {
        addTagsBox.setAlignment(Pos.TOP_LEFT);
        addTagsBox.setPadding(new Insets(5));

        fillTagsButton();
        tagsButton.setMinWidth(100);
        tagsButton.setMaxWidth(100);

        addTagsTextField.setPromptText(JcaRes.get("breach.tag.text.addtag"));
        addTagsTextField.setOnAction(event -> addTagsToList(addTagsTextField.getText()));
        addTagsTextField.setMaxWidth(155);
        Label label = Forms.createClickableLabel("", "image/IconFinder/add_comment.png",
                24, 24, event -> addTagsToList(addTagsTextField.getText()));
        label.getStyleClass().add("bordered");

        addTagsBox.getChildren().addAll(tagsButton, addTagsTextField, label);

        tags.addListener(new WeakListChangeListener<Long>(tagsButtonListener));

        TagManager.inst().getTags().addListener(new WeakMapChangeListener<Long, AnnoTag>(tagManagerListener));

        // Each time the menu opens, it refreshes the tag set from the server and refills the
        // items. If every known tag is already attached, the menu closes again at once, so an
        // empty popup is never left showing.
        tagsButton.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                TagManager.inst().updateFromServer(null);
                fillTagsButton();
                if (tagsButton.getItems().size() == 0) {
                    tagsButton.hide();
                }
            }
        });

    }


    /**
     * Lists each known tag whose id is not yet in `tags`. An item's label is the tag's value, plus
     * " | " and the description when the description is non-empty. For example, "Urgent" with
     * description "High" gives "Urgent | High". The button text switches between the empty and
     * non-empty resource strings.
     */
    private void fillTagsButton() {
        tagsButton.getItems().clear();
        TagManager.inst().getTags().forEach((key, annoTag) -> {
            if (!tags.contains(key)) {
                MenuItem item = new MenuItem(annoTag.getValue() + (annoTag.getDescription().isEmpty() ? "" : " | " + annoTag.getDescription()));
                item.setOnAction(event -> {
                    tags.add(key);
                    buildTagsPanels();
                });
                tagsButton.getItems().add(item);
            }
        });
        if (tagsButton.getItems().size() == 0)
            tagsButton.setText(JcaRes.get("breach.tag.add.button.empty"));
        else
            tagsButton.setText(JcaRes.get("breach.tag.add.button"));
    }

    /**
     * Splits the input on commas and trims each part. For example, "a, b ,zz" gives "a", "b" and
     * "zz". A name that is known and not yet attached is added, and one already attached is
     * skipped. Unknown names are collected and written back into the field, joined by ", ".
     */
    private void addTagsToList(String text) {
        if (text.isEmpty()) return;
        addTagsTextField.clear();
        List<String> unknownTags = new ArrayList<>();
        for (String s : text.split(",")) {
            String newTag = s.trim();
            AnnoTag tagByName = TagManager.inst().getTagByName(newTag);
            if (tagByName == null) {
                unknownTags.add(newTag);
            } else if (!tags.contains(tagByName.getId())) {
                tags.add(tagByName.getId());
                buildTagsPanels();
            }
        }
        if (!unknownTags.isEmpty()) {
            addTagsTextField.setText(unknownTags.stream().collect(Collectors.joining(", ")));
            // Only users with write access to tags for this assessment are offered to create the
            // unknown names. Anyone else gets an error, and the unknown names stay in the field.
            if (AccessControl.hasAccess("tag", "write", assessmentData)) {
                if (Message.confirm(Res.get("message.title.question"), JcaRes.get("breach.tag.text.confirm.addunknown"), unknownTags.stream().map(String::trim).collect(Collectors.joining("\n")))) {
                    // Each new tag is created and attached in turn. If a creation throws, the tags
                    // created before it stay attached and the field keeps the names that were
                    // written back.
                    try {
                        for (String tag : unknownTags) {
                            AnnoTag annoTag = TagManager.inst().addTag(tag, "");
                            tags.add(annoTag.getId());
                            buildTagsPanels();
                        }
                        addTagsTextField.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message.error(Res.get("message.title.error"), e.toString());
                    }
                }
            } else
                Message.error(Res.get("message.title.error"), JcaRes.get("breach.tag.text.confirm.addunknown.noaccess"));
        }
    }

    /**
     * Rebuilds the rows so that the remove buttons match the new mode. The add row is only ever
     * taken out here and never put back.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        buildTagsPanels();
        if (readOnly)
            getChildren().remove(addTagsBox);
    }
}
