/*
 * Builds a JavaFX split view: a tree table of employees, with each employee's assessments,
 * breaches, actions and reports beneath it, and a right-hand editor pane that follows the tree
 * selection. The constructor loads the FXML layout into this VBox with itself as controller, and
 * initialize then wires selection, sorting, the find bar and navigator events. Every selection
 * change goes through showEditor, where an open employee editor can veto leaving. Refresh, create,
 * delete and move operations change EmployeesTreeNode children directly and then reselect through
 * selectAndFocus, which relies on the custom skin installed in the constructor. Server work runs
 * in tasks that switch the shared busy indicator on when they run and off when they succeed or
 * fail.
 */
package com.oe.jca.ui.employees;

import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.LoginContext;
import com.oe.common.model.RequiredScope;
import com.oe.common.model.references.CommonReference;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.ui.Forms;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.TextUtil;
import com.oe.jca.AssessmentReadOnlyException;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.Incident;
import com.oe.jca.model.Investigation;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.services.TagManager;
import com.oe.jca.tasks.AllExportTask;
import com.oe.jca.tasks.AssessmentReadFromFileTask;
import com.oe.jca.tasks.AssessmentSaveToFileTask;
import com.oe.jca.tasks.EmployeeDeleteTask;
import com.oe.jca.tasks.EmployeeListAllTask;
import com.oe.jca.tasks.UsersCreateFromCsvTask;
import com.oe.jca.ui.EmailGeneratorDialog;
import com.oe.jca.ui.TransferSubordinatesDialog;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;
import com.oe.jca.ui.navigator.ActionEditor;
import com.oe.jca.ui.navigator.AttachmentsEditor;
import com.oe.jca.ui.navigator.BreachEditor;
import com.oe.jca.ui.navigator.DocEditor;
import com.oe.jca.ui.navigator.EmployeeEditor;
import com.oe.jca.ui.navigator.ErrorEditor;
import com.oe.jca.ui.navigator.InvestigationEditor;
import com.oe.jca.ui.navigator.NavigatorEvent;
import com.oe.jca.ui.navigator.NothingEditor;
import com.oe.jca.ui.navigator.ReportEditor;
import com.oe.jca.ui.navigator.ThresholdInvestigationEditor;
import com.oe.jca.util.EmailGenerator;
import javafx.scene.control.skin.TreeTableViewSkin;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.reactfx.EventStreams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE;
import static javafx.scene.control.ButtonBar.ButtonData.OK_DONE;

/**
 * Presents a left side tree view of all employees, departments, and assessments with a right side editing pane.
 * @see EmployeesTreeNode
 * @see EmployeesTreeEntry
 */
@SuppressWarnings("WeakerAccess")
public class EmployeesController extends VBox implements Initializable {
    /**
     * Used to log failed employee deletes and failed node lookups in moveEmployee.
     */
    private static final Logger log = LoggerFactory.getLogger(EmployeesController.class);


    /**
     * Items are EmployeesTreeNode instances, and code throughout casts selected items to that
     * type, so any item added to this tree must be one.
     */
    @FXML
    TreeTableView<EmployeesTreeEntry> treeView;

    // primary column of tree view
    @FXML
    TreeTableColumn<EmployeesTreeEntry, EmployeesTreeEntry> mainColumn;

    // status column of tree view
    @FXML
    TreeTableColumn<EmployeesTreeEntry, Boolean> statusColumn; // removed from the tree in initialize()

    // hosts the current editor
    @FXML
    AnchorPane editorPane;

    @FXML
    private StackPane treeStackPane;

    @FXML
    private MenuButton actionMenuButton;

    @FXML
    HBox topSpacerHBox;

    /** Left side container; the filter box is inserted at index 1 when shown. */
    @FXML
    VBox leftSideVBox;

    /**
     * Filter panel that showFilter inserts into or removes from leftSideVBox as the find toggle
     * changes.
     */
    @FXML
    VBox vboxFilter;
    /**
     * Its selected index maps by position onto EmployeesTreeEntry.DisplayMode values in
     * getDisplayMode.
     */
    @FXML
    ChoiceBox<String> sortTreeChoiceBox;

    /**
     * The order must match the declaration order of EmployeesTreeEntry.DisplayMode, because the
     * selected index is used as an ordinal; for example index 2 (department) picks values()[2].
     */
    ObservableList<String> sortChoices = FXCollections.observableArrayList(
        JcaRes.get("home.sort.by.first"),
        JcaRes.get("home.sort.by.last"),
        JcaRes.get("home.sort.by.department")
    );

    /**
     * Holds the search field; the constructor takes findBarChoiceBox out of it, and
     * initFindToolBar appends a clear label.
     */
    @FXML
    private HBox findToolBar;

    /**
     * Filled and set to its first item in initialize, even though the constructor has already
     * removed it from findToolBar.
     */
    @FXML
    ChoiceBox<String> findBarChoiceBox;

    /**
     * Items for findBarChoiceBox; the first is selected on initialize.
     */
    ObservableList<String> findChoices = FXCollections.observableArrayList(
            JcaRes.get("term.all"),
            JcaRes.get("term.employee"),
            JcaRes.get("term.investigation"),
            JcaRes.get("term.breach"),
            JcaRes.get("term.assessment.data")
    );
    /**
     * The constructor detaches it from a VBox parent, and the field keeps the reference.
     */
    @FXML
    MenuBar commandMenuBar;

    /**
     * Also acts as the filter switch: while it is unselected the predicate in updateFilter passes
     * every node.
     */
    @FXML
    private ToggleButton showFindBarToggleButton;

    /**
     * Search text; changes reach updateFilter only after a 400 ms pause in typing.
     */
    @FXML
    TextField searchValueTexField;

    @FXML
    private HBox hboxTags;


    /**
     * Tag filter text; when it is non-empty, updateFilter also refreshes tags from the server and
     * loads assessments.
     */
    @FXML
    TextField txtFilterTags;


    /**
     * Emptied and refilled from the mnu* items by configContextMenu each time it is about to show.
     */
    @FXML
    private ContextMenu treeContextMenu;

    /**
     * configContextMenu clears the menu and adds back the subset of these items that the selection
     * and access rights allow.
     */
    @FXML
    private MenuItem mnuRefresh;

    @FXML
    private MenuItem mnuDeleteAll;

    @FXML
    private MenuItem mnuDelEmployee;

    @FXML
    private MenuItem mnuDelInvestigation;

    @FXML
    private MenuItem mnuDelBreach;

    @FXML
    private MenuItem mnuCreateEmployee;

    @FXML
    private MenuItem mnuCreateSubordinate;

    @FXML
    private MenuItem mnuCreateInvestigation;

    @FXML
    private MenuItem mnuCreateBreach;

    @FXML
    private MenuItem mnuExpandAll;

    @FXML
    private MenuItem mnuCollapseAll;

    @FXML
    private MenuItem mnuAssessmentSaveAs;

    @FXML
    private MenuItem mnuAssessmentReadAs;

    @FXML
    private MenuItem mnuTransferSubordinates;

    @FXML
    private MenuItem mnuImportAll;

    @FXML
    private MenuItem mnuExportAll;

    /** Used to show and hide the busy indicator. */
    private JCAAppControlService appControlService;

    /** Root of the tree model. */
    EmployeesTreeNode rootNode = new EmployeesTreeNode(EmployeesTreeEntry.createRoot());

    /** Editor for employee nodes. */
    private final EmployeeEditor employeeEditor = new EmployeeEditor(this);

    /**
     * There is one reusable instance per entry type; showEditor loads the selected node's data
     * into the matching instance and mounts it, so data from the previous node is replaced. Only
     * ErrorEditor is built anew for each selection.
     */
    private final InvestigationEditor investigationEditor = new InvestigationEditor();
    private final BreachEditor breachEditor = new BreachEditor();
    private final ThresholdInvestigationEditor thresholdInvestigationEditor = new ThresholdInvestigationEditor();
    private final ReportEditor reportEditor = new ReportEditor();
    private final ActionEditor actionEditor = new ActionEditor();
    private final DocEditor docEditor = new DocEditor();
    private final NothingEditor nothingEditor = new NothingEditor();
    private final AttachmentsEditor attachEditor = new AttachmentsEditor();

    /** Current panel in editor pane, may be null */
    private Node currentEditor;

    /** true if the devtools feature is enabled - determines what menu items are available */
    private boolean isDevTools = false;

    /**
     * Constructor.
     * <p>Load home.fxml into itself as a control.</p>
     * <p>Configure {@link #treeView}</p>
     */
    public EmployeesController() {
        // Resolved once; every task callback here shares this busy indicator except those in
        // doImportAll, which fetches its own.
        this.appControlService = ServiceUtil.get(JCAAppControlService.class);
        // Loading with root and controller set to this injects the @FXML fields and calls
        // initialize, so the lines below can already use commandMenuBar, findToolBar and treeView.
        new FxmlHelper(this,"/views/home.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();

        // remove commandMenuBar from its parent
        javafx.scene.Parent parent = commandMenuBar.getParent();
        // Only a VBox parent is handled; under any other parent the menu bar stays in place.
        if(parent instanceof VBox)
            ((VBox)parent).getChildren().remove(commandMenuBar);

        // The choice box keeps the items set in initialize but leaves the visible bar.
        findToolBar.getChildren().remove(findBarChoiceBox);

        // selectAndFocus casts the skin to EmpTreeViewSkin, so this skin must be the one installed
        // when rows are selected through it.
        this.treeView.setSkin(new EmpTreeViewSkin(this.treeView));

    }

    /**
     * Initialize static features of UI.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        getStyleClass().add("employees-tree");

        // remove unnecessary status column from treeview
        treeView.getColumns().remove(statusColumn);

        // The root row is shown and, after buildTree, carries the current employee; it is row 0,
        // which runRefresh selects.
        treeView.setRoot(rootNode);
        treeView.setShowRoot(true);

        // restore the previous selection if the current editor refuses to close
        treeView.getSelectionModel().selectedItemProperty().addListener(( observable, oldValue,  newValue) ->  {
            // A null value, as after clearSelection in updateFilter or runRefresh, leaves the
            // current editor in place.
            if (newValue != null) {
                if( !showEditor((EmployeesTreeNode) newValue)) {
                    // Deferred until the current selection change completes; selecting oldValue
                    // fires this listener again and shows that node's editor, which does not ask
                    // the employee editor again when the employee is the same.
                    Platform.runLater(() -> treeView.getSelectionModel().select(oldValue));
                }
            }
        });

        // Each cell receives the whole entry rather than one field of it, so the cell factory
        // renders the entry itself.
        mainColumn.setCellValueFactory((features) -> features.getValue().valueProperty());
        // The factory is given this controller, so cells can call back into it.
        mainColumn.setCellFactory(new EmployeesCellFactory(this));
        // The one remaining column tracks the tree's width, two pixels narrower.
        mainColumn.prefWidthProperty().bind(treeView.widthProperty().subtract(2));

        // Rebuilt on every showing so the items match the selection at that moment.
        treeContextMenu.setOnShowing( e -> configContextMenu() );

        sortTreeChoiceBox.setItems(sortChoices);
        // Starts in first-name order; each later index change re-sorts the whole tree through the
        // root's display mode.
        sortTreeChoiceBox.getSelectionModel().select(0);
        sortTreeChoiceBox.getSelectionModel().selectedIndexProperty().addListener((o, oldValue, newValue) -> rootNode.setDisplayMode(getDisplayMode()) );

        findBarChoiceBox.setItems(findChoices);
        findBarChoiceBox.getSelectionModel().select(0);

        initFindToolBar();
        // Showing or hiding the filter box also reapplies the filter, because the predicate tests
        // this toggle itself.
        showFindBarToggleButton.selectedProperty().addListener((o, oldValue, newValue) -> { showFilter(newValue); updateFilter(); } );
        showFindBarToggleButton.setSelected(false);

        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        // Read once here; the devtools items offered by configContextMenu follow this value for
        // the controller's lifetime.
        isDevTools = prop.isTrue("feature.devtools");

        configureNavigatorEvents();
    }

    /**
     * These handlers catch navigator events that reach this VBox and move the selection to the
     * node that continues the workflow. Each handler acts only when the selected node has the
     * expected entry type and otherwise ignores the event.
     */
    private void configureNavigatorEvents() {
        addEventHandler(NavigatorEvent.SHOW_THRESHOLD_INVESTIGATION, event -> {
            EmployeesTreeNode treeNode = (EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem();
            if(treeNode != null && treeNode.getEntryType().equals(EntryType.ASSESSMENT_INFO)) {
                treeNode.setExpanded(true);
                // Expanding first makes the child's row exist so that getRow can find it. The node
                // must have at least one child, because get(0) throws on an empty list.
                selectAndFocus(treeNode.getAllChildren().get(0));
            }
        });
        addEventHandler(NavigatorEvent.ADD_BREACH, event -> {
            EmployeesTreeNode treeNode = (EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem();
            if(treeNode != null && treeNode.getEntryType().equals(EntryType.INVESTIGATION)) {
                EmployeesTreeEntry treeEntry = treeView.getSelectionModel().getSelectedItem().getValue();
                // A breach is added only when the assessment is editable and the user has jca
                // write access to it, the same guard configContextMenu uses for its create-breach
                // item.
                if(!treeEntry.getAssessmentData().isReadOnly() && AccessControl.hasAccess("jca", "write", treeEntry.getAssessmentData())) { 
                    doCreateBreach();
                }
            }
        });
        addEventHandler(NavigatorEvent.ALGORITHM, event -> {
            EmployeesTreeNode treeNode = (EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem();
            if(treeNode != null && treeNode.getEntryType().equals(EntryType.BREACH)) {
                treeNode.setExpanded(true);
                // As for assessment info: expand the breach, then select its first child, which
                // doCreateBreach makes the assessment node.
                selectAndFocus(treeNode.getAllChildren().get(0));
            }
        });
        addEventHandler(NavigatorEvent.ACTION, event -> {
            EmployeesTreeNode treeNode = (EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem();
            if(treeNode != null && treeNode.getEntryType().equals(EntryType.ASSESSMENT)) {
                // In a breach built by doCreateBreach, the node after the assessment is the action
                // node.
                selectAndFocus(treeNode.nextSibling());
            }
        });
        addEventHandler(NavigatorEvent.ADD_ANOTHER_BREACH, event -> {
            EmployeesTreeNode treeNode = (EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem();
            if(treeNode != null && treeNode.getEntryType().equals(EntryType.ACTION)) {
                EmployeesTreeEntry treeEntry = treeView.getSelectionModel().getSelectedItem().getValue();
                if(!treeEntry.getAssessmentData().isReadOnly() && AccessControl.hasAccess("jca", "write", treeEntry.getAssessmentData())) { 
                    // From an action, doCreateBreach climbs two levels to the assessment-info node
                    // before adding the new breach.
                    doCreateBreach();
                }
            }
        });
        addEventHandler(NavigatorEvent.GOTO_FINISH, event -> {
            EmployeesTreeNode treeNode = (EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem();
            if(treeNode != null && treeNode.getEntryType().equals(EntryType.ACTION)) {
                // The target is the sibling that follows the action's breach node.
                selectAndFocus(treeNode.getParent().nextSibling());
            }
        });
    }

    /**
     * Index 1 puts the filter directly below the first child of leftSideVBox. Calls must alternate
     * between true and false, because JavaFX rejects adding a node that is already a child.
     */
    private void showFilter(Boolean newValue) {
        if( newValue ) {
            leftSideVBox.getChildren().add(1, vboxFilter);
        } else {
            leftSideVBox.getChildren().remove(vboxFilter);
        }
    }

    /**
     * Adds a clickable clear label beside each filter field and debounces both fields.
     * successionEnds emits only after 400 ms with no further change, so typing a name runs one
     * filter pass rather than one per keystroke.
     */
    private void initFindToolBar() {
        // Clearing changes the text, which passes through the debounced stream below and reapplies
        // the filter.
        Label label = Forms.createClickableGlyphiconLabel("\ue208", event -> { searchValueTexField.clear(); });
        // Swaps the default glyph style class for its small variant before the colour is set
        // inline.
        label.getStyleClass().remove("label-glyphicon");
        label.getStyleClass().add("label-glyphicon-small");
        label.setStyle("-fx-text-fill: steelblue;");
        findToolBar.getChildren().add(label);

        EventStreams.valuesOf(searchValueTexField.textProperty() )
                .successionEnds(Duration.ofMillis(400))
                .subscribe(s -> updateFilter());

        // The same clear-label setup as above, this time for the tag field inside hboxTags.
        Label lblClearTags = Forms.createClickableGlyphiconLabel("\ue208", event -> { txtFilterTags.clear(); });
        lblClearTags.getStyleClass().remove("label-glyphicon");
        lblClearTags.getStyleClass().add("label-glyphicon-small");
        lblClearTags.setStyle("-fx-text-fill: steelblue;");
        hboxTags.getChildren().add(lblClearTags);

        EventStreams.valuesOf(txtFilterTags.textProperty() )
            .successionEnds(Duration.ofMillis(400))
            .subscribe(s -> updateFilter());

    }

    /**
     * The index is used as an ordinal. With no selection the index is -1 and values()[-1] throws,
     * so a selection must exist; initialize selects index 0.
     */
    private EmployeesTreeEntry.DisplayMode getDisplayMode() {
        return EmployeesTreeEntry.DisplayMode.values()[sortTreeChoiceBox.getSelectionModel().getSelectedIndex()];
    }

    private void updateFilter() {
        // When the find bar is hidden every node passes. Otherwise the search is a
        // case-insensitive substring match on the title, the email or any department name, and
        // the tag text one on the names of the tags that the node's assessments carry. Empty
        // text matches everything, because every string contains "". The text is read each
        // time the predicate runs, and every node's entry must carry an EmployeeInfo.
        if (!txtFilterTags.getText().isEmpty()) {
            // Tag names are fetched again so that carriesTag matches against current names.
            TagManager.inst().updateFromServer(null);
            // Assessments are loaded only while the find bar is shown; when it is hidden the
            // predicate passes every node anyway.
            if (showFindBarToggleButton.isSelected()) {
                loadAssessments(rootNode);
            }
        }
        // Rebuilding the shown rows otherwise leaves the selection pointing at a removed row, and
        // the next click fails. A selected row that is still shown is selected again.
        TreeItem<EmployeesTreeEntry> selected = treeView.getSelectionModel().getSelectedItem();
        treeView.getSelectionModel().clearSelection();
        // Example: search text "sal" with no tag text keeps an employee whose department is
        // "Sales" even if the title and email lack it; with tag text "urg" that employee must also
        // carry a tag whose name contains "URG", because && binds tighter than the outer ||.
        rootNode.setFilter(n -> !showFindBarToggleButton.isSelected()
                || (n.getValue().getTitle().toUpperCase().contains(searchValueTexField.getText().toUpperCase())
                || n.getValue().getEmployeeInfo().getEmail().toUpperCase().contains(searchValueTexField.getText().toUpperCase())
                || n.getValue().getEmployeeInfo().getDepartments().stream().map(CommonReference::getName).map(String::toUpperCase).anyMatch(t -> t.contains(searchValueTexField.getText().toUpperCase())))
                && (txtFilterTags.getText().isEmpty() || carriesTag(n, txtFilterTags.getText().toUpperCase()))
        );
        // getRow returns -1 for an item that is not shown. In that case nothing is reselected, the
        // selection stays empty and the editor is left as it was.
        if (treeView.getRow(selected) >= 0) {
            selectAndFocus(selected);
        }

    }

    /**
     * Reads, as expanding does, the assessments of each employee below the node that has neither
     * read them nor is reading them. Each assessment read applies the filter again.
     */
    private void loadAssessments(EmployeesTreeNode node) {
        // Recurses into every employee child, including ones already loaded, so subordinates at
        // any depth get loaded. The LOADING-child check keeps a load that is still in progress
        // from being started a second time.
        node.getAllChildren().stream().filter(c -> c.getEntryType() == EntryType.EMPLOYEE).forEach(c -> {
            if (!c.loaded && c.getAllChildren().stream().noneMatch(n -> n.getEntryType() == EntryType.LOADING)) {
                c.loadAssessments();
            }
            loadAssessments(c);
        });
    }

    /**
     * Whether an assessment under the node carries a tag whose name, in upper case, contains the text.
     */
    private boolean carriesTag(EmployeesTreeNode node, String text) {
        // Looks only at the node's direct children; children without AssessmentData are dropped by
        // the null filter. The path goes from each assessment through its breaches and their
        // annotations to tag IDs, and each ID is resolved to a name through TagManager.
        return node.getAllChildren().stream().map(c -> c.getValue().getAssessmentData()).filter(Objects::nonNull)
                .flatMap(a -> a.getBreaches().stream()).flatMap(b -> b.getAnnotations().stream()).flatMap(a -> a.getTags().stream())
                .anyMatch(id -> TagManager.inst().getTagById(id).getValue().toUpperCase().contains(text));
    }

    /**
     * Handler for showing the tree context menu. Configure {@link #treeContextMenu} based on the current selection, if any.
     * <ul>
     * <li>Always display the refresh and expand/collapse all options.</li>
     * <li>The create, delete and transfer options depend on the selected entry type and the user's access.</li>
     * <li>Import/export and assessment save/read options are only shown when the devtools feature is enabled.</li>
     * </ul>
     * @see #mnuCreateSubordinate
     */
    private void configContextMenu() {
        // Cleared first so that items from the previous showing do not pile up; with no selection
        // the menu stays empty.
        treeContextMenu.getItems().clear();

        if( treeView.getSelectionModel().getSelectedItem() == null ) return;

        EmployeesTreeEntry treeEntry = treeView.getSelectionModel().getSelectedItem().getValue();
        EntryType entryType = treeEntry.getEntryType();

        treeContextMenu.getItems().add( mnuRefresh );

        // Users cannot delete their own record: the item is hidden when the row's email equals the
        // logged-in user's email.
        if(entryType.equals(EntryType.EMPLOYEE) && !treeEntry.getEmployeeInfo().getEmail().equals(LoginContext.inst().getAuthUser().getUser().getEmail()) && AccessControl.hasAccess("user", "write", treeEntry.getEmployeeInfo()))
            treeContextMenu.getItems().add( mnuDelEmployee );

        // Access is checked against the employee, while editability is checked against the
        // assessment's read-only flag.
        if(entryType.equals(EntryType.ASSESSMENT_INFO) && AccessControl.hasAccess("jca", "write", treeEntry.getEmployeeInfo()) && !treeEntry.getAssessmentData().isReadOnly())
            treeContextMenu.getItems().add( mnuDelInvestigation );

        if(entryType.equals(EntryType.BREACH) && AccessControl.hasAccess("jca", "write", treeEntry.getEmployeeInfo()) && !treeEntry.getAssessmentData().isReadOnly())
            treeContextMenu.getItems().add( mnuDelBreach );

        treeContextMenu.getItems().add(new SeparatorMenuItem());

        if(entryType.equals(EntryType.EMPLOYEES)) {
            // This item can appear for the EMPLOYEES root and for supervisor rows; the two blocks
            // exclude each other by entry type, so it is never added twice.
            if (AccessControl.hasAccessForScope("user", "assign_supervisor", RequiredScope.INDIRECT, RequiredScope.ORGANIZATION))
                treeContextMenu.getItems().add( mnuTransferSubordinates );

            if (AccessControl.hasAccessForScope("user", "write", RequiredScope.DIRECT, RequiredScope.INDIRECT, RequiredScope.ORGANIZATION))
                treeContextMenu.getItems().add( mnuCreateEmployee );

        }

        if(entryType.equals(EntryType.EMPLOYEE) && treeEntry.getEmployeeInfo().getIsSupervisor()) {
            if(AccessControl.hasAccessForScope("user", "assign_supervisor", RequiredScope.INDIRECT, RequiredScope.ORGANIZATION))
                treeContextMenu.getItems().add( mnuTransferSubordinates );
            if (AccessControl.hasAccessForScope("user", "write", RequiredScope.DIRECT, RequiredScope.INDIRECT, RequiredScope.ORGANIZATION))
                treeContextMenu.getItems().add( mnuCreateSubordinate );

        }

        // Investigations are offered only for the current employee's direct reports, as the
        // document manager reports them, and only with jca write access.
        if(entryType.equals(EntryType.EMPLOYEE) && JcaDocumentManager.inst().getDirectReports(AccessControl.getCurrentEmployee()).contains(treeEntry.getEmployeeInfo()) && AccessControl.hasAccess("jca", "write", treeEntry.getEmployeeInfo()))
            treeContextMenu.getItems().add( mnuCreateInvestigation );

        // The same guard the ADD_BREACH navigator handler applies before it calls doCreateBreach.
        if( (entryType.equals(EntryType.ASSESSMENT_INFO) || entryType.equals(EntryType.BREACH)) && !treeEntry.getAssessmentData().isReadOnly() && AccessControl.hasAccess("jca", "write", treeEntry.getAssessmentData()))
            treeContextMenu.getItems().add( mnuCreateBreach );

        // Import and export sit on the root row, saving an assessment to file on an
        // assessment-info row, and reading one from file on an employee row.
        if(isDevTools) {

            if ( entryType.equals(EntryType.EMPLOYEES)) {
                treeContextMenu.getItems().add(mnuImportAll);
                treeContextMenu.getItems().add(mnuExportAll);
            }

            if (entryType.equals(EntryType.ASSESSMENT_INFO)) {
                treeContextMenu.getItems().add(mnuAssessmentSaveAs);
            }

            if(entryType.equals(EntryType.EMPLOYEE)) {
                treeContextMenu.getItems().add(mnuAssessmentReadAs);
            }

        }

        treeContextMenu.getItems().add(new SeparatorMenuItem());
        treeContextMenu.getItems().add( mnuExpandAll );
        treeContextMenu.getItems().add( mnuCollapseAll );
    }


    /**
     * Show the editing panel for the newly selected tree item.
     * @param treeItem The newly selected item
     * @return true: if the editor was set; false: if the current employee editor refused to close
     */
    private boolean showEditor(EmployeesTreeNode treeItem) {

        // beforeClose is called only when the employee editor would switch to a different employee
        // or when treeItem is null. The comparison is by reference, so two equal copies of one
        // employee count as different, while a child node sharing the same EmployeeInfo object
        // does not trigger it.
        if( currentEditor instanceof EmployeeEditor ) {
            try {
                if (treeItem == null || (((EmployeeEditor)currentEditor).getEmployee() != null && ((EmployeeEditor)currentEditor).getEmployee() != treeItem.getValue().getEmployeeInfo()))
                    ((EmployeeEditor)currentEditor).beforeClose();
            } catch (CantUnloadPaneException e) {
                // This is the veto: the selection listener reselects the old row, and
                // doRefreshEmployees skips its refresh.
                return false;
            }
        }
        // null closes everything: the pane is emptied and currentEditor becomes nothingEditor, so
        // later calls no longer see an employee editor.
        if (treeItem == null ) {
            currentEditor = nothingEditor;
            editorPane.getChildren().clear();
            return true;
        }

        // Reset before the switch so that an entry type with no case leaves the pane empty and
        // nothing is mounted.
        currentEditor = null;
        editorPane.getChildren().clear();

        switch (treeItem.getEntryType()) {
            case EMPLOYEE:
                employeeEditor.setEmployee(treeItem.getValue().getEmployeeInfo());
                currentEditor = employeeEditor;
                break;
            case EMPLOYEES:
                currentEditor = nothingEditor;

                break;
            // ASSESSMENT_INFO nodes get investigationEditor, while INVESTIGATION nodes further
            // down get thresholdInvestigationEditor.
            case ASSESSMENT_INFO:
                investigationEditor.setInvestigation(treeItem.getValue().getAssessmentData());
                currentEditor = investigationEditor;
                break;
            case BREACH:
                breachEditor.setBreach(treeItem.getValue().getBreachData(), treeItem.getValue().getAssessmentData());
                breachEditor.bindEmployee(treeItem.getValue().getEmployeeInfo());
                currentEditor = breachEditor;
                break;
            case INVESTIGATION:
                thresholdInvestigationEditor.setThresholdInvestigation(treeItem.getValue().getAssessmentData());
                currentEditor = thresholdInvestigationEditor;
                break;
            case ACTION:
                actionEditor.setBreachData(treeItem.getValue().getBreachData(), treeItem.getValue().getAssessmentData());
                actionEditor.bindEmployee(treeItem.getValue().getEmployeeInfo());
                currentEditor = actionEditor;
                break;
            case REPORT:
                reportEditor.setInvestigation(treeItem.getValue().getAssessmentData());
                currentEditor = reportEditor;
                break;
            case ASSESSMENT:
                docEditor.setAssessmentData(treeItem.getValue().getAssessmentData());
                docEditor.setBreachData(treeItem.getValue().getBreachData());
                docEditor.bindEmployee(treeItem.getValue().getEmployeeInfo());
                currentEditor = docEditor;
                break;

            case ATTACHMENTS:
                attachEditor.setAssessmentData(treeItem.getValue().getAssessmentData());
                currentEditor = attachEditor;
                break;

            case ERROR:
                // A new ErrorEditor is built for each selection and is given this controller and
                // the node, so it can act on both.
                currentEditor = new ErrorEditor(treeItem.getValue().getError_assessment_id(), treeItem.getValue().getError(), this, treeItem);
                break;
        }
        // Anchoring all four edges at 0 stretches the editor to fill editorPane.
        if(currentEditor != null) {
            editorPane.getChildren().add( currentEditor );
            AnchorPane.setTopAnchor(currentEditor, 0.0);
            AnchorPane.setLeftAnchor(currentEditor, 0.0);
            AnchorPane.setBottomAnchor(currentEditor, 0.0);
            AnchorPane.setRightAnchor(currentEditor, 0.0);
        }

        // Returns true even when no editor was mounted, since only the employee editor can refuse.
        return true;
    }

    /**
     * Kick off loading the tree if it is empty and focus the tree.
     */
    public void loadEmployeesTree() {
        // Only an empty tree triggers a load; later calls just move focus. runRefresh is called
        // directly, which skips the unsaved-changes prompt in startRefresh.
        if(rootNode.getAllChildren().isEmpty()) runRefresh();
        // Deferred so that focus is requested after pending UI events run.
        Platform.runLater( ( ) -> treeView.requestFocus() );
    }

    /**
     * Refresh all employees in the tree.
     */
    @FXML
    public synchronized void doRefreshEmployees() {
        // if an employee editor is showing then let it shutdown before refresh
        if( currentEditor instanceof EmployeeEditor ) {
            // showEditor(null) runs the employee editor's beforeClose; if it refuses, the refresh
            // is dropped entirely.
            if(showEditor(null))
                startRefresh();
        }
        else
            startRefresh();
    }

    /**
     * Cancel aborts. Yes saves the open documents through the tasks from closeAll and refreshes
     * only when all of them succeed. No refreshes without saving. An unmodified tree refreshes at
     * once.
     */
    private void startRefresh() {
        if(rootNode.isModified()) {
            ButtonData res = Message.yesNoCancel(JcaRes.get("employee.tree.confirm.title"), JcaRes.get("employee.tree.confirm.message"));
            if( res.equals(ButtonData.CANCEL_CLOSE) ) return;

            if( res.equals(ButtonData.YES)) {

                JcaDocumentManager.inst().checkBusy(() -> {
                    appControlService.setBusy(true, JcaRes.get("home.saving"));
                    ObservableList<CommonTask> tasks = JcaDocumentManager.inst().closeAll();
                    // On failure only the first error is shown and no refresh happens, so the busy
                    // flag set above is cleared here. On success, runRefresh's own task clears the
                    // flag.
                    TaskUtil.startAllTasks(tasks, ()->runRefresh(), (errors) -> {
                        appControlService.setBusy(false);
                        Message.error(errors.get(0), "Can't refresh");
                    });
                });

            } else if(res.equals(ButtonData.NO)) {
                JcaDocumentManager.inst().checkBusy(() -> runRefresh());
            }
        } else {
            runRefresh();
        }
    }

    /**
     * Enqueue EmployeeListAllTask to rebuild and refresh all employees in the tree view. Expand all employee items that were expanded prior to refresh.
     */
    private void runRefresh() {
        // The order matters here. First the editor is closed and the root row selected anew (the
        // selection cleared first, so that selecting it shows the root's editor again), so no
        // editor still points at nodes about to be discarded. Then the expanded employee IDs are
        // captured before buildTree clears the children, because afterwards they cannot be
        // recovered.
        showEditor(null);
        treeView.getSelectionModel().clearSelection();
        selectAndFocus(0);
        // showEditor(null) does not touch the breach editor, so it is detached from the old data
        // here.
        breachEditor.setBreach(null, null);
        List<Long> expanded = listExpandedEmployees( rootNode );
        JcaDocumentManager.inst().clearLoadedEmployees();
        EmployeeListAllTask task = new EmployeeListAllTask();
        // The busy indicator goes on when the task starts and off on success or failure.
        task.setOnRunning( wse -> appControlService.setBusy(true, JcaRes.get("employee.tree.loading.employees")));
        task.setOnSucceeded( wse -> {
            List<EmployeeInfo> employees = task.getValue();
            // Without self-write scope the logged-in user's own record is removed, so it never
            // becomes a row. This removal needs the list returned by the task to be mutable.
            boolean canEditSelf = AccessControl.hasAccessForScope("user", "write", RequiredScope.SELF);
            if(!canEditSelf) {
                EmployeeInfo found = EmployeeInfo.findByEmail(employees, LoginContext.inst().getAuthUser().getUser().getEmail());
                if(found != null)
                    employees.remove(found);
            }
            // The same list is scanned at every level of buildTree to pick each node's children.
            buildTree(FXCollections.observableArrayList(employees), this.rootNode);
            this.rootNode.setExpanded(true);
            // Reopens rows by employee ID. For example, saved IDs [7, 12] reopen employee 7 and
            // then employee 12 if 12 sits under 7; if 12 is under an employee that was not saved,
            // expand never reaches it and it stays collapsed.
            expand( expanded, this.rootNode );
            employeeEditor.loadReferences();
            appControlService.setBusy(false);
        } );
        task.setOnFailed( wse -> {
            appControlService.setBusy(false);
            String msg = JcaRes.get("home.employee.get.failed");
            Message.error(JcaRes.get("message.type.error"), msg, task.getException().getMessage() );
        } );
        TaskUtil.start(task);
    }


    /**
     * Recursively build the tree under the given parent.
     * <p>At the root, employees without a manager (other than the current employee) are added; below that,
     * each employee is added under the node of its first manager.</p>
     */
    private void buildTree(ObservableList<EmployeeInfo> employeeInfos, EmployeesTreeNode parent) {

        // if parent is root then set the current employee in the root node value
        if(parent == rootNode) {
            // Clearing here means each refresh rebuilds from scratch. The root entry then holds
            // the current employee, so employees whose first manager is the current employee also
            // land directly under the root.
            rootNode.getAllChildren().clear();
            ( rootNode.getValue() ).setEmployeeInfo( AccessControl.getCurrentEmployee() );
        }

        // add every employee whose first manager is the parent's employee, then its own subordinates
        employeeInfos.forEach( (emp) -> {

            // Only the first manager counts, so an employee with several managers appears once,
            // under the first.
            EmployeeInfo manager = emp.getManagers().isEmpty() ? null : emp.getManagers().get(0);

            // employees without a manager go directly under the root
            if( (parent == rootNode && manager == null && !emp.getClientID().equals(parent.getValue().getEmployeeInfo().getClientID())) || (manager != null && parent.getValue().getEmployeeInfo().getClientID().equals(manager.getClientID())) ) {

                final EmployeesTreeEntry entry = EmployeesTreeEntry.createEmployee(emp);
                // The callback reshows the editor if the entry it receives is the selected one,
                // and reapplies an active tag filter; this is how assessment loads started by
                // loadAssessments feed back into updateFilter.
                final EmployeesTreeNode node = new EmployeesTreeNode(entry, (e) -> {
                    if ( treeView.getSelectionModel().getSelectedItem() != null && treeView.getSelectionModel().getSelectedItem().getValue() == e ) {
                        showEditor((EmployeesTreeNode) treeView.getSelectionModel().getSelectedItem());
                    }
                    if (showFindBarToggleButton.isSelected() && !txtFilterTags.getText().isEmpty()) {
                        updateFilter();
                    }
                });
                parent.getAllChildren().add(node);
                // Each level rescans the whole list, so the number of checks grows with the
                // employee count times the node count.
                buildTree(employeeInfos, node);
            }
        });
        // Runs at the end of every recursive call, so sorting and filtering are reapplied many
        // times; the last run is at the root, after the whole tree is built.
        rootNode.setDisplayMode(getDisplayMode());
        updateFilter();
    }

    /**
     * Remove all tree entries under the {@link #rootNode} so that the pane is blank.
     */
    public void reset() {
        // Only the children go; the root entry and its employee stay, and loadEmployeesTree will
        // reload because the children list is empty.
        rootNode.getAllChildren().clear();
    }

    public void doDeleteAllEmployees() {

    }

    /**
     * Create a blank employee at the top of the tree. If the current employee is a supervisor,
     * they become its manager and their first department is copied.
     */
    public void doCreateEmployee() {
        // The new employee starts with empty strings and a zero hire date, so the editor opens on
        // a blank form.
        final EmployeeInfo employeeInfo = new EmployeeInfo();
        employeeInfo.setFirstName("");
        employeeInfo.setLastName("");
        employeeInfo.setEmail("");
        employeeInfo.setTitle("");
        employeeInfo.setDateHired(0L);

        final EmployeeInfo currentEmployee = AccessControl.getCurrentEmployee();
        // With no current employee, or one who is not a supervisor, the new record has no manager
        // and no department.
        if( currentEmployee != null && currentEmployee.getIsSupervisor() ) {
            employeeInfo.getManagers().add(currentEmployee);
            if( currentEmployee.getDepartments().size() > 0 )
                employeeInfo.getDepartments().add(currentEmployee.getDepartments().get(0));
        }
        final EmployeesTreeNode node = new EmployeesTreeNode(EmployeesTreeEntry.createEmployee(employeeInfo));
        // Always placed under the root, even when a manager is set; after a refresh, buildTree
        // places it under that manager instead.
        rootNode.getAllChildren().add(node);
        selectAndFocus( node );
        // Registered with the document manager, the same store that doDeleteEmployee's
        // removeEmployee clears for unsaved employees.
        JcaDocumentManager.inst().putEmployee(employeeInfo);
    }

    /**
     * Create a blank employee as a subordinate of the selected employee.
     */
    public void doCreateSubordinate() {
        // Requires a selected row; with none, getValue is called on null and throws.
        final EmployeesTreeNode currentNode = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        final EmployeeInfo currentEmployee = currentNode.getValue().getEmployeeInfo();

        // Does nothing for a non-supervisor; configContextMenu offers this item only on supervisor
        // rows.
        if( currentEmployee != null && currentEmployee.getIsSupervisor() ) {
            final EmployeeInfo employeeInfo = new EmployeeInfo();
            employeeInfo.setFirstName("");
            employeeInfo.setLastName("");
            employeeInfo.setEmail("");
            employeeInfo.setTitle("");
            employeeInfo.setDateHired(0L);
            employeeInfo.getManagers().add(currentEmployee);
            if( currentEmployee.getDepartments().size() > 0 )
                employeeInfo.getDepartments().add(currentEmployee.getDepartments().get(0));

            final EmployeesTreeNode node = new EmployeesTreeNode(EmployeesTreeEntry.createEmployee(employeeInfo));
            currentNode.getAllChildren().add(node);
            // Expanded so the new child's row exists before selectAndFocus looks it up.
            currentNode.setExpanded(true);
            selectAndFocus( node );
            JcaDocumentManager.inst().putEmployee(employeeInfo);
        }
    }

    public void doDeleteEmployee() {

        // Deletes the selected employee after confirmation. If the employee has direct reports, it
        // offers the subordinate transfer dialog instead and returns without deleting.
        final EmployeesTreeNode node = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        if( !node.getEntryType().equals(EntryType.EMPLOYEE) )
            throw new IllegalStateException("delete employee should be called on EMPLOYEE node only");

        final EmployeeInfo employeeInfo = node.getValue().getEmployeeInfo();

        // check if the employee has subordinates
        if(JcaDocumentManager.inst().getDirectReports(employeeInfo).size()>0) {
            boolean confirm = Message.customConfirm(JcaRes.get("message.type.confirm"), "", JcaRes.get("transfer.subordinates.offer"),
                    new ButtonType(JcaRes.get("transfer.subordinates.dialog.button.transfer"), OK_DONE),
                    new ButtonType(JcaRes.get("button.cancel"), CANCEL_CLOSE)
            );

            if(confirm) {
                this.doTransferSubordinates();
            }
            return;
        }

        String fullName = employeeInfo.getFullName();
        if( Message.confirm(JcaRes.get("home.menuitem.delete.employee"), String.format(JcaRes.get("home.menuitem.delete.employee.confirm"), fullName)) ) {
            // An ID of 0 takes the local path below: the node and the document manager's entry are
            // removed without any server call.
            long id = employeeInfo.getId();
            // Detaches the editor first so it stops holding the employee that is being removed.
            employeeEditor.setEmployee(null);

            if(id != 0) {
                EmployeeDeleteTask task = new EmployeeDeleteTask(employeeInfo);
                task.setOnRunning( wse -> {
                    String msg = String.format(JcaRes.get("home.employee.delete.this"), fullName);
                    appControlService.setBusy(true, msg);
                });
                task.setOnSucceeded( wse -> {
                    // removeNode also clears the busy indicator that was set when the task
                    // started.
                    removeNode(node);
                    employeeEditor.loadReferences();
                });
                task.setOnFailed( wse -> {
                    String msg = JcaRes.get("home.employee.delete.failed");
                    appControlService.setBusy(false);
                    log.error("Error deleting employee", task.getException());
                    Message.error(JcaRes.get("message.type.error"), msg, task.getException().getMessage());
                });
                TaskUtil.start(task);
            } else {
                ((EmployeesTreeNode) node.getParent()).getAllChildren().remove(node);
                // Removed by client ID, the key available for a record that has no server ID.
                JcaDocumentManager.inst().removeEmployee(employeeInfo.getClientID());
                employeeEditor.loadReferences();
            }
        }
    }

    /**
     * Siblings and parent are read before removal, because afterwards the node has no parent to
     * find them through.
     */
    public void removeNode(EmployeesTreeNode node) {
        TreeItem<EmployeesTreeEntry> nextSibling = node.nextSibling();
        TreeItem<EmployeesTreeEntry> prevSibling = node.previousSibling();
        TreeItem<EmployeesTreeEntry> parent = node.getParent();

        ((EmployeesTreeNode) parent).getAllChildren().remove(node);

        // Prefers a same-type neighbour, the next sibling before the previous one, and otherwise
        // the parent. For example, deleting the middle one of three breaches selects the third.
        if(nextSibling != null && ((EmployeesTreeNode) nextSibling).getEntryType().equals(node.getEntryType())) {
            selectAndFocus(nextSibling);
        } else if(prevSibling != null && ((EmployeesTreeNode) prevSibling).getEntryType().equals(node.getEntryType())) {
            selectAndFocus(prevSibling);
        } else {
            selectAndFocus(parent);
        }
        // Ends the busy state set by delete tasks; callers that started no task simply reset it.
        appControlService.setBusy(false);
    }

    public void doCreateInvestigation() {
        // Builds an unsaved assessment for the selected employee, registers it with the document
        // manager under its client document ID, and adds its node with children built by
        // createAssessmentNodes.
        final EmployeesTreeNode node = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        if(node == null) return;
        if( !node.getEntryType().equals(EntryType.EMPLOYEE) )
            throw new IllegalStateException("create investigation should be called on EMPLOYEE node only");

        final AssessmentData assessmentData = new AssessmentData();
        JcaDocumentManager documentManager = JcaDocumentManager.inst();

        // The client ID is derived from the assessment's own server file name and must exist
        // before the put below.
        assessmentData.setClientDocumentId( new ClientDocumentId( assessmentData.getServerFileName() ) );

        assessmentData.documentSetName(  JcaRes.get("default.assessment.name") );
        assessmentData.setEmployeeInfo( node.getValue().getEmployeeInfo() );
        node.getValue().getEmployeeInfo().getManagers();
        assessmentData.getDoc().setAuthor(LoginContext.inst().getAuthUser().getUser().formatFullName());

        documentManager.put(assessmentData.getClientDocumentId(), assessmentData);

        // The incident is named after the creation date in dd-MM-yy form. The analysis date is the
        // same instant in epoch milliseconds, and the breach date starts at 0.
        Instant now = Instant.now();
        Date myDate = Date.from(now);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy");
        String formattedDate = formatter.format(myDate);

        final Incident incident = new Incident();
        incident.setName(formattedDate);
        incident.setDescription("Description here");
        incident.setDateBreach(0L);
        incident.setDateAnalysis(now.toEpochMilli());

        assessmentData.setIncident(incident);

        final Investigation investigation = new Investigation();
        investigation.setActual("");
        investigation.setExpect("");
        investigation.setExplain("");
        investigation.setRequired("");
        investigation.setRespond("");
        investigation.setAdditionalComments("");

        assessmentData.setInvestigation(investigation);

        final EmployeesTreeNode newNode = new EmployeesTreeNode( EmployeesTreeEntry.createAssessmentInfo(assessmentData) );
        node.getAllChildren().add(newNode);
        node.setExpanded(true);

        // Children are created once the node is attached, then expanded so their rows exist for
        // selection.
        newNode.createAssessmentNodes();
        newNode.setExpanded(true);

        selectAndFocus( newNode );
    }

    public void doDeleteInvestigation() {

        // REPORT and INVESTIGATION selections resolve to their ASSESSMENT_INFO parent, so the
        // whole assessment is deleted.
        final EmployeesTreeNode selectedNode = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        final EmployeesTreeNode node;
        if( selectedNode.getEntryType().equals(EntryType.ASSESSMENT_INFO) ) {
            node = selectedNode;
        } else if(selectedNode.getEntryType().equals(EntryType.REPORT) || selectedNode.getEntryType().equals(EntryType.INVESTIGATION) ) {
            node = (EmployeesTreeNode) selectedNode.getParent();
        } else {
            throw new IllegalStateException("delete investigation should be called on ASSESSMENT_INFO, REPORT, or INVESTIGATION nodes only");
        }

        AssessmentData assessmentData = ( node.getValue() ).getAssessmentData();
        String fullName = assessmentData.documentGetName();
        if( Message.confirm(JcaRes.get("home.menuitem.delete.investigation"), String.format(JcaRes.get("home.menuitem.delete.investigation.confirm"), fullName)) ) {

            JcaDocumentManager mgr = JcaDocumentManager.inst();
            // An ID of 0 means the assessment was never saved; the node and the document manager's
            // entry are dropped locally.
            if(assessmentData.getId() == 0) {
                removeNode(node);
                mgr.remove(assessmentData.getClientDocumentId());
            } else {
                try {
                    // For a read-only assessment, deleteAssessment throws
                    // AssessmentReadOnlyException before any task exists, and the catch below
                    // shows its message.
                    CommonTask<Void> task = mgr.deleteAssessment(assessmentData);
                    // Cleared on failure here, or by removeNode on success.
                    appControlService.setBusy(true);
                    task.setOnSucceeded(wse -> {
                        removeNode(node);
                    });
                    task.setOnFailed(wse -> {
                        appControlService.setBusy(false);
                        Message.error(task, wse.getSource().getMessage());
                    });
                    TaskUtil.start(task);
                } catch (AssessmentReadOnlyException e) {
                    Message.error(JcaRes.get("message.type.error"), e.getMessage());
                }

            }

        }
    }

    public void doCreateBreach() {
        // Finds the owning ASSESSMENT_INFO node from the selection: the node itself, its parent
        // for BREACH, REPORT and INVESTIGATION, or its grandparent for ACTION, since actions sit
        // under a breach.
        EmployeesTreeNode selectedNode = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        if(selectedNode == null) return;
        final EmployeesTreeNode node;
        if( selectedNode.getEntryType().equals(EntryType.ASSESSMENT_INFO) ) {
            node = selectedNode;
        } else if( selectedNode.getEntryType().equals(EntryType.BREACH) || selectedNode.getEntryType().equals(EntryType.REPORT) || selectedNode.getEntryType().equals(EntryType.INVESTIGATION) ) {
            node = (EmployeesTreeNode) selectedNode.getParent();
        } else if( selectedNode.getEntryType().equals(EntryType.ACTION) ) {
            node = (EmployeesTreeNode) selectedNode.getParent().getParent();
        } else {
            throw new IllegalStateException("create breach should be called on ASSESSMENT_INFO, BREACH, REPORT, INVESTIGATION, or ACTION nodes only");
        }

        BreachData breachData = new BreachData();
        breachData.setDescription(JcaRes.get("default.breach.name"));
        AssessmentData assessmentData = node.getValue().getAssessmentData();
        // The breach goes into both the assessment data and the tree, keeping them in step;
        // doDeleteBreach removes it from both.
        assessmentData.getBreaches().add(breachData);

        final EmployeesTreeNode breachNode = new EmployeesTreeNode(EmployeesTreeEntry.createBreach(assessmentData, breachData) );
        node.getAllChildren().add( breachNode );
        node.setExpanded(true);
        // An assessment child and then an action child, in this order; the ACTION navigator event
        // relies on the order by moving to the assessment's next sibling.
        breachNode.getAllChildren().add(new EmployeesTreeNode(EmployeesTreeEntry.createAssessment(assessmentData, breachData) ));
        breachNode.getAllChildren().add(new EmployeesTreeNode(EmployeesTreeEntry.createAction(assessmentData, breachData) ));
        breachNode.setExpanded(true);

        selectAndFocus( breachNode );


    }

    @FXML
    private void doAssessmentSaveAs() {
        // Requires a selected ASSESSMENT_INFO row, which configContextMenu guarantees by offering
        // the item only there.
        EmployeesTreeNode node = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        if( !node.getEntryType().equals(EntryType.ASSESSMENT_INFO) )
            throw new IllegalStateException("save as should be called on ASSESSMENT_INFO node only");
        FileChooser fc = new FileChooser();

        fc.setInitialDirectory(new File(System.getProperty("user.home")));

        // A null owner leaves the dialog without an owner window; a cancelled dialog returns null.
        File destFile = fc.showSaveDialog(null);

        if(destFile == null) return;

        // The save looks the assessment up by client document ID, so it must be registered with
        // the document manager.
        AssessmentSaveToFileTask task = new AssessmentSaveToFileTask(node.getValue().getAssessmentData().getClientDocumentId(), destFile);
        task.setOnRunning(wse -> appControlService.setBusy(true, JcaRes.get("home.saving")));
        task.setOnSucceeded(wse -> appControlService.setBusy(false));
        task.setOnFailed(wse -> {
            appControlService.setBusy(false);
            String msg = String.format( JcaRes.get("home.save.assessment.failed"), destFile.getName() );
            Message.error(task, msg);
        });
        TaskUtil.start( task );

    }

    @FXML
    private void doAssessmentReadAs() {
        EmployeesTreeNode node = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());

        if( !node.getEntryType().equals(EntryType.EMPLOYEE) )
            throw new IllegalStateException("save as should be called on EMPLOYEE node only");

        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File(System.getProperty("user.home")));
        File srcFile = fc.showOpenDialog(null);

        if(srcFile == null) return;
        // Only names ending exactly in ".jca.xml" are accepted; the check is case sensitive.
        if (!srcFile.getName().endsWith(".jca.xml")) {
            String title = JcaRes.get("message.type.error");
            String msg = JcaRes.get("home.employee.bad.import.file");
            Message.error(title, msg);
            return;
        }
        AssessmentReadFromFileTask task = new AssessmentReadFromFileTask(srcFile);
        task.setOnRunning(wse -> appControlService.setBusy(true, JcaRes.get("home.reading")));
        task.setOnSucceeded(wse -> {
            AssessmentData data = task.getValue();
            // The assessment that was read is assigned to the selected employee before its node is
            // built.
            data.setEmployeeInfo( node.getValue().getEmployeeInfo() );
            final EmployeesTreeNode newNode = new EmployeesTreeNode( EmployeesTreeEntry.createAssessmentInfo(data) );
            node.getAllChildren().add(newNode);
            node.setExpanded(true);
            // The same node setup as doCreateInvestigation: attach, build children, expand,
            // select.
            newNode.createAssessmentNodes();
            newNode.setExpanded(true);
            selectAndFocus( newNode );

            appControlService.setBusy(false);

        } );
        task.setOnFailed(wse -> {
            appControlService.setBusy(false);
            String title = JcaRes.get("message.type.error");
            String msg = JcaRes.get("home.employee.import.failed");
            Message.error(title, msg);
        });

        TaskUtil.start( task );

    }

    @FXML
    private void doImportAll() {

        EmailGeneratorDialog d = new EmailGeneratorDialog();

        // The dialog yields an EmailGenerator, or an empty Optional when cancelled.
        Optional<EmailGenerator> generator = d.showAndWait();
        if(!generator.isPresent()) return;

        // The CSV is always employees.csv in the generator's last directory; no file chooser is
        // shown.
        File file = new File( generator.get().getLastDirectory(), "employees.csv");

        UsersCreateFromCsvTask task = new UsersCreateFromCsvTask(file, generator.get());
        JCAAppControlService appControl = ServiceUtil.get(JCAAppControlService.class);
        task.setOnRunning(wse -> appControl.setBusy(true, "Uploading..."));
        task.setOnFailed(wse -> {
            appControl.setBusy(false);
            Message.error(task, "Unable to upload users.");
        });
        task.setOnSucceeded(wse -> {
            appControl.setBusy(false);
            // Refreshes at once, without the unsaved-changes prompt in startRefresh.
            runRefresh();
        });
        TaskUtil.start(task);
    }
    @FXML
    private void doExportAll() {
        // Verification runs first, and any concern stops the export before anything is saved.
        Concerns concerns = new Concerns();
        verifyEmployees( concerns );

        if( concerns.notEmpty() ) {
            String title = JcaRes.get("message.type.error");
            String header = JcaRes.get("employee.controller.verify.failed");
            Message.error(title, header, concerns.format());
            return;
        }

        // Only direct children of the root are examined, and only modified employees among them
        // are saved.
        for (EmployeesTreeNode node : rootNode.getAllChildren()) {

            // only save employees
            if( !node.getEntryType().equals(EntryType.EMPLOYEE)) continue;

            if( !node.isModified()) continue;
            employeeEditor.saveEmployee( node.getValue().getEmployeeInfo() );

        }

        // ask for the export directory
        DirectoryChooser dc = new DirectoryChooser();
        dc.setInitialDirectory( new java.io.File(System.getProperty("user.home")));

        // The dialog is owned by this control's window, so the control must be attached to a
        // scene; cancelling returns null and stops here.
        File file = dc.showDialog( getScene().getWindow() );
        if(file == null) return;

        AllExportTask task = new AllExportTask(file);
        TaskUtil.start(task);
    }

    private void verifyEmployees(Concerns concerns) {
        // Like the export loop, this checks only direct children of the root.
        for (EmployeesTreeNode node : rootNode.getAllChildren()) {

            // only verify employees
            if( !node.getEntryType().equals(EntryType.EMPLOYEE)) continue;
            node.getValue().getEmployeeInfo().verify(concerns);
        }
    }

    public void doDeleteBreach() {

        EmployeesTreeNode node = ((EmployeesTreeNode)treeView.getSelectionModel().getSelectedItem());
        if(!node.getEntryType().equals(EntryType.BREACH))
            throw new IllegalStateException("delete breach should be called on BREACH node only");

        if( Message.confirm(JcaRes.get("home.menuitem.delete.breach"), String.format(JcaRes.get("home.menuitem.delete.breach.confirm"), node.getValue().getBreachData().getDescription())) ) {
            // Removed from the assessment's breach list before the node goes, mirroring how
            // doCreateBreach adds it to both.
            node.getValue().getAssessmentData().getBreaches().remove(node.getValue().getBreachData());
            removeNode(node);
        }
    }


    @FXML
    public void doExpandAll() {
        // Expands employee nodes down the hierarchy only; assessment subtrees keep their own
        // expanded state.
        for (EmployeesTreeNode node : rootNode.getAllChildren()) {
            if( node.getEntryType() == EntryType.EMPLOYEE)
                setAllExpanded( node, true );
        }
    }

    @FXML
    public void doCollapseAll() {
        // The selection is read before collapsing, since rows under collapsed nodes stop being
        // shown.
        TreeItem<EmployeesTreeEntry> selectedItem = treeView.getSelectionModel().getSelectedItem();
        for (EmployeesTreeNode node : rootNode.getAllChildren()) {
            if( node.getEntryType() == EntryType.EMPLOYEE )
                setAllExpanded( node, false );
        }

        if(selectedItem == null) return;
        // get the select item's parent employee and select it
        TreeItem<EmployeesTreeEntry> parent = selectedItem;
        // Climbs to the nearest employee, or to the EMPLOYEES root, so the selection leaves rows
        // that just collapsed away.
        while( !parent.getValue().getEntryType().equals(EntryType.EMPLOYEE) && !parent.getValue().getEntryType().equals(EntryType.EMPLOYEES) ) {
            parent = parent.getParent();
        }
        selectAndFocus(parent);
    }

    @FXML
    public void doTransferSubordinates() {

        // Requires a selected row. On the root the entry holds the current employee, as set by
        // buildTree, so the dialog opens for that employee.
        new TransferSubordinatesDialog( treeView.getSelectionModel().getSelectedItem().getValue().getEmployeeInfo())
                .showAndWait()
                .ifPresent( res -> {
                    // The tree is rebuilt only when the dialog reports true.
                    if(res) runRefresh();
                });
    }

    /**
     * Adds one concern for each top-level employee whose email is empty or fails
     * TextUtil.isValidEmail; an empty email gives the "required" message rather than the format
     * message.
     */
    public void verify(Concerns concerns) {
        for (EmployeesTreeNode node : rootNode.getAllChildren()) {
            if( node.getEntryType() != EntryType.EMPLOYEE )
                continue;

            EmployeeInfo ei = node.getValue().getEmployeeInfo();
            if(ei.getEmail().isEmpty()) {
                String msg = String.format(JcaRes.get("employee.controller.email.required"), ei.getFullName());
                concerns.add( msg );
            } else if( !TextUtil.isValidEmail( ei.getEmail() )) {
                String msg = String.format(JcaRes.get("employee.controller.email.format"), ei.getFullName());
                concerns.add( msg );
            }

        }

    }



    /**
     * Collects the IDs of expanded employee nodes depth first, descending only through expanded
     * ones, so only the currently reachable expansion is recorded.
     */
    private List<Long> listExpandedEmployees(EmployeesTreeNode root) {
        List list = new ArrayList();
        for (EmployeesTreeNode node : root.getAllChildren() ) {
            if( !node.isExpanded() ) continue;
            if( node.getEntryType() != EntryType.EMPLOYEE ) continue;
            list.add( node.getValue().getEmployeeInfo().getId() );
            list.addAll( listExpandedEmployees( node ) );
        }
        return list;
    }

    private void expand( List<Long> employeeIds, EmployeesTreeNode root) {
        for (EmployeesTreeNode node : root.getAllChildren() ) {
            // Nodes that are already expanded are skipped without descending into them.
            if( node.isExpanded() ) continue;
            if( node.getEntryType() != EntryType.EMPLOYEE ) continue;
            if( !employeeIds.contains(node.getValue().getEmployeeInfo().getId()) ) continue;
            node.setExpanded(true);
            expand(employeeIds, node);
        }
    }

    /**
     * Depth-first search by client ID through every child, not only employee nodes; returns the
     * first match, or null if there is none.
     */
    private EmployeesTreeNode getTreeNodeByEmployeeId(EmployeesTreeNode parentNode, String clientId) {
        for (EmployeesTreeNode node : parentNode.getAllChildren()) {
            if( node.getEntryType() == EntryType.EMPLOYEE && clientId.equals(node.getValue().getEmployeeInfo().getClientID()) ) {
                return node;
            }
            EmployeesTreeNode item = getTreeNodeByEmployeeId(node, clientId);
            if(item != null) return item;
        }
        return null;
    }


    /**
     * Depth-first search that matches with equals on the entry rather than by reference; returns
     * the first match, or null.
     */
    private EmployeesTreeNode getTreeNodeByTreeEntry(EmployeesTreeNode parentNode, EmployeesTreeEntry entry) {

        for (EmployeesTreeNode node : parentNode.getAllChildren()) {
            if(node.getValue().equals(entry))
                return node;

            EmployeesTreeNode item = getTreeNodeByTreeEntry(node, entry);
            if(item != null) return item;
        }
        return null;
    }

    public void moveEmployee(String clientID, String newManagerClientID) {
        // Detaches the editor so it stops showing the employee while that employee's data changes.
        if(currentEditor == employeeEditor) employeeEditor.setEmployee(null);
        final EmployeesTreeNode source = getTreeNodeByEmployeeId(rootNode, clientID);
        if(source == null) { log.error("Error in moveEmployee = source node not found"); return; }
        final EmployeesTreeNode target;
        // A null manager ID means the employee is moved under the root.
        if(newManagerClientID != null) {
            target = getTreeNodeByEmployeeId(rootNode, newManagerClientID);
        } else {
            target = rootNode;
        }
        if(target == null) { log.error("Error in moveEmployee = target node not found"); return; }

        // The tree change is queued, while the model updates below run at once; until the queued
        // block runs, the managers list and the tree disagree.
        Platform.runLater( () -> {
            // Dropped during a drag, the selected row's removal otherwise leaves a selected cell
            // at row -1, and selecting the moved node then fails.
            treeView.getSelectionModel().clearSelection();
            ((EmployeesTreeNode) source.getParent()).getAllChildren().remove(source);
            target.getAllChildren().add(source);
            // Forces cells to redraw after the node changes parent.
            treeView.refresh();
            target.setExpanded(true);
            selectAndFocus( source );
        } );
        // Managers become exactly the target's employee. When the target is the root, that is the
        // current employee stored by buildTree; the list stays empty only if the target entry has
        // no employee.
        source.getValue().getEmployeeInfo().getManagers().clear();
        if(target.getValue().getEmployeeInfo() != null)
            source.getValue().getEmployeeInfo().getManagers().add(target.getValue().getEmployeeInfo());

        // Supervisors keep their departments; anyone else takes the new manager's full department
        // list.
        if(!source.getValue().getEmployeeInfo().getIsSupervisor()) {
            source.getValue().getEmployeeInfo().getDepartments().clear();
            if(target.getValue().getEmployeeInfo() != null)
                source.getValue().getEmployeeInfo().getDepartments().addAll(target.getValue().getEmployeeInfo().getDepartments());
        }
    }

    /**
     * Expand or collapse an employee node and all its subordinate employee nodes.
     * @param item Current node
     * @param expanded If true, expand all from here on down else collapse
     */
    private void setAllExpanded(EmployeesTreeNode item, boolean expanded) {
        // Recurses only through employee children, so assessment nodes are never expanded or
        // collapsed here.
        if(item == null) return;
        item.setExpanded(expanded);
        item.getAllChildren().forEach(i -> {
            if(i.getEntryType() == EntryType.EMPLOYEE) {
                setAllExpanded( ( i ), expanded );
            }
        });
    }

    private TreeItem<EmployeesTreeEntry> getParentEmployeeTreeItem(TreeItem<EmployeesTreeEntry> child) {
        // Walks up to the nearest EMPLOYEE item, or returns the item itself if it is one; an
        // employee ancestor must exist.
        if( child.getValue().getEntryType() == EntryType.EMPLOYEE ) return child;
        return getParentEmployeeTreeItem(child.getParent());
    }

    /** Set the current selection on an item and scroll the tree if necessary. */
    private void selectAndFocus(TreeItem<EmployeesTreeEntry> item) {
        // getRow gives -1 for an item that is not currently shown.
        selectAndFocus( treeView.getRow(item) );
    }
    private void selectAndFocus(int row) {
        // Scrolls only when the row is outside the visible cells, so the view does not jump for
        // rows already on screen.
        if(!( (EmpTreeViewSkin) treeView.getSkin() ).isIndexVisible(row))
            treeView.scrollTo(row);
        treeView.getSelectionModel().select(row);
        // Focus is deferred until after the selection change has been processed.
        Platform.runLater( () -> treeView.getSelectionModel().focus(row));
    }

    public void afterLoad() {
        // Reloads the employee editor's reference data after the pane is loaded.
        employeeEditor.loadReferences();
    }

    public void beforeUnload() throws CantUnloadPaneException {
        // Only the employee editor can block unloading, by throwing CantUnloadPaneException from
        // beforeClose.
        if( currentEditor instanceof EmployeeEditor ) {
            ((EmployeeEditor)currentEditor).beforeClose();
        }
    }

    /**
     * Exposes the protected VirtualFlow so the controller can check whether a row is on screen.
     */
    public class EmpTreeViewSkin extends TreeTableViewSkin<EmployeesTreeEntry> {

        public EmpTreeViewSkin(TreeTableView<EmployeesTreeEntry> treeView) {
            super(treeView);
        }

        public boolean isIndexVisible(int index) {
            // True only when index lies between the first and last visible cells, inclusive; with
            // no visible cells, as in an empty tree, it is false and selectAndFocus scrolls.
            return getVirtualFlow().getFirstVisibleCell() != null && getVirtualFlow().getLastVisibleCell() != null &&
                getVirtualFlow().getFirstVisibleCell().getIndex() <= index && getVirtualFlow().getLastVisibleCell().getIndex() >= index;
        }
    }

}
