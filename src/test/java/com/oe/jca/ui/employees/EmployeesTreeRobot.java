/*
 * Base robot for the ordered employee tree tests, built on TestFX's FxRobot. launch starts the
 * application once per class, and the instance helpers find tree nodes, select them, open row
 * context menus, fill in the employee editor and answer dialogs. Helpers that change JavaFX state
 * hand the work to the FX thread through AppHarness.fx and wait for its result, while waits poll
 * through AppHarness.waitFor. The controller is looked up through its style class on every call,
 * so the helpers follow whatever the scene currently holds.
 */
package com.oe.jca.ui.employees;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.EmployeeInfo;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.matcher.control.LabeledMatchers;

/**
 * Test steps shared by the employee tree and assessment tests: the program started behind the
 * licence with the administrator's autologin, its tree, its dialogs and the stand-in's records.
 */
class EmployeesTreeRobot extends FxRobot {

	static void launch() throws Exception {
		// The harness is prepared first, and then the application starts with the BEHIND_LICENCE
		// and AUTOLOGIN options.
		AppHarness.startWithoutSignInPeople();
		AppHarness.launch(AppHarness.BEHIND_LICENCE, AppHarness.AUTOLOGIN);
		// A new FxRobot is made inside the static method, since no test instance exists yet.
		AppHarness.waitFor(() -> new FxRobot().lookup(".employees-tree").tryQuery().isPresent());
		// the first load expands the root
		AppHarness.waitFor(() -> new FxRobot().lookup(".employees-tree").queryAs(EmployeesController.class).rootNode.isExpanded());
	}

	EmployeesController controller() {
		// The node styled employees-tree is the EmployeesController itself, so the query result is
		// used as the controller.
		return lookup(".employees-tree").query();
	}

	/** The first node below the root, depth first, whose entry title is the title. */
	EmployeesTreeNode node(String title) {
		// Titles depend on the current sort, so callers pass first-name or last-name forms to
		// match it.
		return find(controller().rootNode, n -> n.getValue().getTitle().equals(title));
	}

	EmployeesTreeNode find(EmployeesTreeNode parent, Predicate<EmployeesTreeNode> test) {
		// Depth first over getAllChildren: a matching child is returned at once, otherwise its
		// subtree is searched. Null comes back only when nothing below the parent matches, and the
		// parent itself is never tested.
		for (EmployeesTreeNode child : parent.getAllChildren()) {
			EmployeesTreeNode found = test.test(child) ? child : find(child, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits until the condition, read on the FX thread, holds. */
	void awaitFx(Callable<Boolean> condition) throws Exception {
		AppHarness.waitFor(() -> {
			try {
				// The condition runs on the FX thread at each poll, and any exception from it is
				// wrapped in IllegalStateException.
				return AppHarness.fx(condition);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Selects the node as a click on its row does, which shows its editor. */
	void select(EmployeesTreeNode node) throws Exception {
		AppHarness.fx(() -> {
			// The selection model is set directly, without a mouse event. Scrolling brings the row
			// into view so that row and clicks can find its cell.
			controller().treeView.getSelectionModel().select(node);
			controller().treeView.scrollTo(controller().treeView.getRow(node));
			return null;
		});
	}

	/** The tree's row that shows the node. */
	TreeTableRow<?> row(EmployeesTreeNode node) {
		// Only rows that are currently rendered can match, so the node must be in view, which
		// select arranges.
		return lookup(".tree-table-row-cell").match(r -> ((TreeTableRow<?>) r).getTreeItem() == node).query();
	}

	/** Opens the tree's context menu on the node's row and picks the item. */
	void menu(EmployeesTreeNode node, String item) throws Exception {
		select(node);
		TreeTableRow<?> row = row(node);
		// the right click's menu request, which headless Monocle does not send by itself
		Point2D at = row.localToScreen(row.getWidth() / 3, row.getHeight() / 2);
		AppHarness.fx(() -> {
			Event.fireEvent(row, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, row.getWidth() / 3, row.getHeight() / 2,
					at.getX(), at.getY(), false, null));
			return null;
		});
		// The menu item is matched by its label text, so callers pass the resolved bundle text.
		clickOn((Node) lookup(".context-menu .label").match(LabeledMatchers.hasText(item)).query());
	}

	/**
	 * Adds an employee through the tree's menu on the parent and the employee editor; the step
	 * before saving can fill in more.
	 */
	EmployeeInfo hire(EmployeesTreeNode parent, String menuKey, String first, String last, Callable<Void> beforeSave) throws Exception {
		menu(parent, JcaRes.get(menuKey));
		// The menu leaves the new employee's entry selected, so its model is read before any
		// typing.
		EmployeeInfo employee = controller().treeView.getSelectionModel().getSelectedItem().getValue().getEmployeeInfo();
		clickOn("#firstNameTextField").write(first);
		clickOn("#lastNameTextField").write(last);
		// The email is the first name in lower case at a fixed example domain.
		clickOn("#emailTextField").write(first.toLowerCase() + "@example.com");
		beforeSave.call();
		clickOn(JcaRes.get("button.save"));
		// The save counts as finished once the server has given the model a non-zero id.
		AppHarness.waitFor(() -> employee.getId() != 0);
		return employee;
	}

	/** Waits until the busy mask is off. */
	void awaitIdle() throws Exception {
		// Idle means every progress indicator's parent is hidden; with no indicator at all the
		// wait ends at once.
		AppHarness.waitFor(() -> lookup(".progress-indicator").queryAll().stream().noneMatch(p -> p.getParent().isVisible()));
	}

	/** Runs the step on the FX thread without waiting, for steps that show a dialog. */
	void later(Runnable step) {
		// Platform.runLater returns at once, so the caller does not block on the step.
		Platform.runLater(step);
	}

	/** Replaces the field's text by typing. */
	void type(TextInputControl field, String text) throws Exception {
		// The click focuses the field, it is emptied on the FX thread, and then it is filled by
		// real keystrokes so that its own listeners see typing.
		clickOn(field);
		AppHarness.fx(() -> {
			field.clear();
			return null;
		});
		write(text);
	}

	/** Waits for a dialog and returns the pane of the last one shown. */
	DialogPane dialog() throws Exception {
		AppHarness.waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
		// The reduce keeps the last matching pane in listWindows order. orElseThrow fails if the
		// dialog closed between the wait and this scan.
		return (DialogPane) listWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(root -> root instanceof DialogPane).reduce((first, last) -> last).orElseThrow();
	}

	/** Presses the dialog's button that has the data, and waits for the dialog to close. */
	void answer(DialogPane pane, ButtonData data) throws Exception {
		// The window is taken before the click, so the wait can still watch it once the dialog is
		// gone.
		Window window = pane.getScene().getWindow();
		// The button is found by its ButtonData, and the step fails if the dialog has none with
		// that data.
		ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
		clickOn(pane.lookupButton(type));
		AppHarness.waitFor(() -> !window.isShowing());
	}

	/** The stand-in's answer to a GET as the administrator. */
	static String api(String path) {
		// Every read goes through the administrator's account as a GET with no body.
		return AppHarness.api("admin@example.com", "admin1234", "GET", path, null);
	}
}
