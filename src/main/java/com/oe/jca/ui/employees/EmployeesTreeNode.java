package com.oe.jca.ui.employees;

import com.oe.common.tasks.CommonTask;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.tasks.AssessmentGetTask;
import com.oe.jca.tasks.IsAssessmentAvailableTask;
import com.oe.jca.ui.employees.EmployeesTreeEntry.DisplayMode;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree item that keeps every child in allChildren and shows only filteredChildren, which TreeItem
 * uses as its own child list. Callers add and remove through getAllChildren(). Every parent must
 * also be an EmployeesTreeNode, because the listeners cast it.
 */
public class EmployeesTreeNode extends TreeItem<EmployeesTreeEntry> {

	public static final String defaultStyleName = "jca-node-default";
	public static final String titleStyle = "jca-node-title";
	public static final String subTitleStyle = "jca-node-subtitle";

	private static final Logger log = LoggerFactory.getLogger(EmployeesTreeNode.class);

	/** loaded flag GETS SET to true after EMPLOYEE child nodes are loaded! */
	boolean loaded = false;

    private JcaDocumentManager docMgr = JcaDocumentManager.inst();

	private ObservableList<EmployeesTreeNode> allChildren;
	private ObservableList<EmployeesTreeNode> filteredChildren;
	private Predicate<? super EmployeesTreeNode> currentPredicate;
	/** Notified with the new entry when an assessment node's value changes. EMPLOYEE nodes only. */
	private Consumer<EmployeesTreeEntry> listener;

	public EmployeesTreeNode(EmployeesTreeEntry value) {
		super(value);

		allChildren = FXCollections.observableArrayList();
		filteredChildren = FXCollections.observableArrayList();

		// replace children with filteredChildren since it is used internally
        try {
            // TreeItem creates its child list itself, so its private field is swapped for
            // filteredChildren. Anything shown in the tree is then whatever the filter and sort
            // leave there. If the private fields are missing or inaccessible, construction fails.
            Field childrenField = TreeItem.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            childrenField.set(this, filteredChildren);

            // also set filteredChildren listener to internal childrenListener
    		Field declaredField = TreeItem.class.getDeclaredField("childrenListener");
            declaredField.setAccessible(true);
            // Once the list is swapped, TreeItem's own child handling (parent links, child events)
            // no longer sees changes. Its internal listener is therefore attached to
            // filteredChildren.
            filteredChildren.addListener((ListChangeListener<EmployeesTreeNode>) declaredField.get(EmployeesTreeNode.this));

        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException("Could not set EmployeesTreeNode.children", e);
        }

        // add listener to keep this node sorted

        filteredChildren.addListener((ListChangeListener<EmployeesTreeNode>) c -> {
            // Resort once an added node is in and TreeItem has passed the change on to the tree, so
            // it lands in place. A sort while TreeItem still passes it on leaves the tree's
            // selection on a wrong row.
            while (c.next()) {
                if (c.wasAdded()) {
                    sortChildren();
                    return;
                }
            }
        });

		// A setValue can change type or title, for example LOADING to ASSESSMENT_INFO, which moves
		// this node among its siblings.
		this.valueProperty().addListener((ChangeListener<EmployeesTreeEntry>) (observable, oldValue, newValue) -> {
	           if(getParent() != null) {
	                ((EmployeesTreeNode) getParent()).sortChildren();
	            }
		});

		// changes to allChildren are mirrored in filteredChildren, which sorts itself

		allChildren.addListener((ListChangeListener<EmployeesTreeNode>) c -> {
			// Added nodes are appended to the visible list, whose own listener sorts it. Removed
			// nodes are taken out by equality.
			while(c.next()) {
				if (c.wasAdded()) {
				    filteredChildren.addAll(c.getAddedSubList());
				}
				if (c.wasRemoved()) {
					filteredChildren.removeAll(c.getRemoved());
				}
			}
		});

	}

	/**
	 * Create EMPLOYEE node
	 * @param value
	 * @param listener - notified with the new entry when an assessment node's value changes
	 */
	public EmployeesTreeNode(EmployeesTreeEntry value, Consumer<EmployeesTreeEntry> listener) {
		this(value);
		this.listener = listener;

		/* add listener to read assessment data after node expanded */

		if(value.getEntryType().equals(EntryType.EMPLOYEE)) {
			expandedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				if(newValue) {
					loadAssessments();
				}
			});
		}
	}

	/*
	 *  only when node is first expanded get assessments info
	 *  and tree entries for each assessment item. The tag filter calls this too.
	 *
	 *  if loaded and there are errors, reload assessments, once no load is running
	 */
	void loadAssessments() {
		// Only a node built with a listener reads (an employee added in this session has none and
		// nothing stored to read), and a load still running (a LOADING child) is not started again.
		if(listener != null && (!loaded || hasErrors())
				&& getAllChildren().stream().noneMatch(c -> c.getEntryType().equals(EntryType.LOADING))) {
			// The Consumer is wrapped so that each assessment node reports its new
			// entry once it turns into ASSESSMENT_INFO or ERROR.
			loadAssessments((obs, old, current) -> {
				listener.accept(current);
			});
		}
	}

    /**
     * This returns filteredChildren. Nodes added here bypass allChildren and are lost when
     * setFilter clears the list.
     */
    @SuppressWarnings("unchecked")
	@Override
	public ObservableList<TreeItem<EmployeesTreeEntry>> getChildren() {
		return super.getChildren();
	}

    public ObservableList<EmployeesTreeNode> getAllChildren() {
		return allChildren;
	}

    /**
     * Filter allChildren by predicate and set on filteredChildren.
     *
     * This is done for all nodes in one pass since the predicate
     * is expected to be the same for all of them, thus the contract
     * is this is expected to be called on the root of the tree
     * which then calls each child node.
     *
     * @param predicate
     * @return number of EMPLOYEE children kept
     */
	public int setFilter(Predicate<? super EmployeesTreeNode> predicate) {
	    // The visible list is rebuilt in allChildren order. Children are not sorted afterwards.
	    currentPredicate = predicate;
		filteredChildren.clear();
		// A mutable counter is needed because the lambda can only capture effectively final
		// locals.
		AtomicInteger emp_count = new AtomicInteger();
		// The chain short-circuits. Always-shown types keep the child without recursing. Otherwise
		// descendants are filtered first, so a non-matching node stays if any EMPLOYEE below it
		// matched, and a null predicate keeps every child once its descendants are shown again.
		// For example, a group with two matching employees returns 2 and is kept.
		allChildren.forEach(c -> {
		    // error, loading and assessment part nodes always show
		    if(    c.getEntryType().equals(EntryType.ERROR)
		        || c.getEntryType().equals(EntryType.LOADING)
		        || c.getEntryType().equals(EntryType.REPORT)
		        || c.getEntryType().equals(EntryType.ASSESSMENT)
		        || c.getEntryType().equals(EntryType.ASSESSMENT_INFO)
		        || c.getEntryType().equals(EntryType.ACTION)
		    	// if any descendants match, keep
		    	|| /* descendants */ c.setFilter(predicate) > 0
	            // if no filter given: allow all in
		    	|| predicate == null
		    	// else if this one matches, keep
		    	||  predicate.test(c)) {
		        filteredChildren.add(c);
		        if(c.getEntryType().equals(EntryType.EMPLOYEE)) {
		            emp_count.getAndIncrement();
		        }
			}
		});
		// Only direct EMPLOYEE children are counted, not deeper ones.
		return emp_count.get();
	}

	/**
	 * Sort child nodes
	 *
	 * If this is an EMPLOYEE or EMPLOYEES node then put assessment info and loading
	 * nodes first and sort nodes of the same type by title
	 * If this is ASSESSMENT_INFO put INVESTIGATION first, move REPORT and ATTACHMENTS
	 * nodes down to end and sort the rest by title
	 */
	@SuppressWarnings("unchecked")
    private void sortChildren() {
		// Only EMPLOYEE, EMPLOYEES and ASSESSMENT_INFO nodes reorder their children. Other types
		// keep insertion order. Sorting touches filteredChildren only.
		if( getValue().getEntryType().equals(EntryType.EMPLOYEE) ||
			getValue().getEntryType().equals(EntryType.EMPLOYEES)) {
			if(filteredChildren.size() > 1) {
				// assessment info and loading nodes first, same types by title
				filteredChildren.sort((o1,o2)->{
					boolean first1 = o1.getValue().getEntryType().equals(EntryType.ASSESSMENT_INFO)
			                || o1.getValue().getEntryType().equals(EntryType.LOADING);
					boolean first2 = o2.getValue().getEntryType().equals(EntryType.ASSESSMENT_INFO)
			                || o2.getValue().getEntryType().equals(EntryType.LOADING);
					if(first1 != first2) {
						return first1 ? -1 : 1;
					} else if(o1.getValue().getEntryType().equals(o2.getValue().getEntryType())) {
					    return o1.getValue().getTitle().compareToIgnoreCase(o2.getValue().getTitle());
					} else {
						// other types go after; unlike types on the same side go in their declared order
						return o1.getValue().getEntryType().compareTo(o2.getValue().getEntryType());
					}
				});
			}
		} else if(     getValue().getEntryType().equals(EntryType.ASSESSMENT_INFO)
		            && filteredChildren.size() > 1) {
            // sort assessment nodes
            filteredChildren.sort((o1,o2)->{
                if(!o1.getValue().getEntryType().equals(o2.getValue().getEntryType())) {
                    // investigation first, then breaches, report and attachments last: EntryType
                    // declares them in this order
                    return o1.getValue().getEntryType().compareTo(o2.getValue().getEntryType());
                } else {
				    return o1.getValue().getTitle().compareToIgnoreCase(o2.getValue().getTitle());
                }
            });
		}
	}

	public EntryType getEntryType() {
		return getValue().getEntryType();
	}

	/**
	 * A node is not a leaf until they are loaded!<br/>
	 * See {@link #loadAssessments(ChangeListener)}
	 */
	@Override
	public boolean isLeaf() {
		// An unloaded employee shows an expand arrow so that the first expansion can trigger
		// loading. An employee with id 0 never loads, so it stays expandable but empty.
		if(getEntryType().equals(EntryType.EMPLOYEE) && !loaded) {
			return false;
		}
		return super.isLeaf();
	}

	/**
	 * Returns true if any child contains an ERROR
	 * @return
	 */
	private boolean hasErrors(){
		// Only direct children are checked. Failed assessment nodes become ERROR through setValue
		// and are found here.
		return getAllChildren()
			.stream()
			.anyMatch(item -> item.getValue().getEntryType().equals(EntryType.ERROR));
	}

	/**
     * Set displayMode for me and descendants.
     *
     * Children are sorted again afterwards.
	 * @param displayMode
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		getValue().setDisplayMode(displayMode);
		// The recursion covers allChildren, so hidden nodes also switch mode and show correctly
		// once the filter changes.
		getAllChildren().forEach(c->{
			c.setDisplayMode(displayMode);
		});
		sortChildren();
	}

	/*-----------------------------------------------------------------------------*
	 * Load assessments
	 *
	 * Lazy loading is used, so when an EMPLOYEE node is expanded, the list of
	 * assessment ids for this employee is read and a loading node is created for
	 * each available assessment, which then loads the assessment content.
	 *-----------------------------------------------------------------------------*/

	/**
	 * Called when EMPLOYEE node is expanded and not yet loaded or has errors.
	 * <p/>
	 * Start task to read assessments list and add node for each.
	 * Then append node to allChildren for each loaded
	 * <p/>
	 * @param valueListener
	 */
	private void loadAssessments(ChangeListener<? super EmployeesTreeEntry> valueListener){
		if(!getEntryType().equals(EntryType.EMPLOYEE)) {
			throw new IllegalStateException("loadAssessments should be called on EMPLOYEE node");
		}

		// For id 0 nothing is added and loaded stays false.
		if(getValue().getEmployeeInfo().getId() == 0){
		   return;
		}

        /* Remove all errors and assessment infos with an id other than 0 */
        getAllChildren().removeIf(node ->   
                                    node.getValue().getEntryType().equals(EntryType.ERROR)
                                 || (node.getValue().getEntryType().equals(EntryType.ASSESSMENT_INFO) && node.getValue().getAssessmentData().getId() != 0)
                );

		EmployeesTreeNode loadingNode = new EmployeesTreeNode(EmployeesTreeEntry.createLoading(JcaRes.get("employee.tree.loading.assessments")));
		// This placeholder appears before the list task starts and is removed on success or
		// failure.
		getAllChildren().add( loadingNode );

		//@formatter:off
		CommonTask<List<Long>> listTask = docMgr.getAssessmentsList(getValue().getEmployeeInfo());
		listTask.setOnSucceeded(event -> {
			/* remove Loading... */
			getAllChildren().remove(loadingNode);
			/* flag loaded so isLeaf() no longer reports this node as expandable by default */
			loaded = true;
			/* Create EmployeesTree node for each assessment that is available to this user and employee info */
			listTask.getValue().forEach(id -> {
		        // Each id is checked by its own task, so nodes arrive in completion order and
		        // sorting places them. Ids that are not available add no node.
		        IsAssessmentAvailableTask availableTask = new IsAssessmentAvailableTask( id, getValue().getEmployeeInfo());
		        availableTask.setOnSucceeded(availableEvent -> {
		            if(availableTask.getValue()) {
		                // The node starts as LOADING, which loadAssessment requires, and later
		                // replaces its own value.
		                EmployeesTreeNode assessmentNode = new EmployeesTreeNode(EmployeesTreeEntry.createLoading(JcaRes.get("employee.tree.loading.assessment")));
		                getAllChildren().add(assessmentNode);
		                if(valueListener != null){
		                    // The listener is attached before loading starts, so the change away
		                    // from LOADING is seen.
		                    assessmentNode.valueProperty().addListener(valueListener);
		                }
		                /* start loadAssessment on each child node. Child parameter is the assessment id */
		                assessmentNode.loadAssessment(getValue().getEmployeeInfo(), id);
		            }
		        });
		        // A failed check leaves an ERROR child, as a failed load does, so the next expansion
		        // reloads.
		        availableTask.setOnFailed(availableEvent -> getAllChildren().add(new EmployeesTreeNode(
		                EmployeesTreeEntry.createError(
		                        JcaRes.get("employee.tree.loading.assessment.error"),
		                        availableEvent.getSource().getException(), id))));
		        TaskUtil.start(availableTask);
		    });

		});
		listTask.setOnFailed(event -> {
			// loaded stays false and an ERROR child is present, so the next expansion reloads.
			getAllChildren().remove(loadingNode);
			getAllChildren().add( new EmployeesTreeNode(
					EmployeesTreeEntry.createError(
							JcaRes.get("employee.tree.loading.assessment.error"),
							event.getSource().getException(),
							null)));
		});
		TaskUtil.start(listTask);
		//@formatter:on
	}

	/**
	 * Load assessment data and add EntryTree nodes for all major components
	 * @param employeeInfo
	 * @param id
	 */
	private void loadAssessment(EmployeeInfo employeeInfo, Long id){
		if(!getEntryType().equals(EntryType.LOADING)) {
			throw new IllegalStateException("loadAssessment should be called on LOADING node");
		}

		//@formatter:off
		final AssessmentGetTask assessment = docMgr.getAssessment(employeeInfo, id);
		assessment.setOnSucceeded(event -> {
			// The type must be ASSESSMENT_INFO before createAssessmentNodes runs, because it
			// checks for that type.
			setValue(EmployeesTreeEntry.createAssessmentInfo(assessment.getValue()));
			createAssessmentNodes();
			loaded = true;
		});
		assessment.setOnFailed(event -> {
			// The error keeps the id. The parent's next expansion drops this node and loads again.
			setValue(EmployeesTreeEntry.createError(
						JcaRes.get("employee.tree.loading.assessment.error"),
						event.getSource().getException(), id));
		});
		TaskUtil.start(assessment);
		//@formatter:on
	}

    /**
     * Create EntryTree nodes for all major assessment components:<br/>
     * <ul>
     * <li>{@link EntryType#INVESTIGATION}, <i>one</i></li>
     * <li>breach folder, <i>one for each breach</i></li>
     * <li>{@link EntryType#ASSESSMENT}, <i>one in each breach folder</i></li>
     * <li>{@link EntryType#ACTION}, <i>one in each breach folder</i></li>
     * <li>{@link EntryType#REPORT}, <i>one per assessment</i></li>
     * <li>{@link EntryType#ATTACHMENTS}, <i>one per assessment</i></li>
     * </ul>
     */
	public void createAssessmentNodes() {
		// Each call appends a fresh set of nodes. Nothing is cleared first.
		if(!getEntryType().equals(EntryType.ASSESSMENT_INFO)) {
			throw new IllegalStateException("createAssessmentNodes should be called on ASSESSMENT_INFO node");
		}

		AssessmentData data = getValue().getAssessmentData();

		EmployeesTreeNode node = new EmployeesTreeNode( EmployeesTreeEntry.createInvestigation(data) );
		getAllChildren().add(node);

		// create a breach folder for each breach
		data.getBreaches().forEach(breach -> {
			EmployeesTreeNode breachNode = new EmployeesTreeNode(EmployeesTreeEntry.createBreach(data, breach));
			getAllChildren().add(breachNode);
			breachNode.getAllChildren().add(new EmployeesTreeNode(EmployeesTreeEntry.createAssessment(data, breach)));
			breachNode.getAllChildren().add(new EmployeesTreeNode(EmployeesTreeEntry.createAction(data, breach)));
		});

		getAllChildren().add(new EmployeesTreeNode(EmployeesTreeEntry.createReport(data)));
        getAllChildren().add(new EmployeesTreeNode(EmployeesTreeEntry.createAttachments(data)));
	}

	/**
	 * True if this node's entry is modified or any children are modified
	 * @return
	 */
	public boolean isModified() {
		// This walks allChildren, so nodes hidden by the filter still count.
		return getValue().isModified() || getAllChildren().stream().anyMatch(EmployeesTreeNode::isModified);
	}

}
