/*
 * Exercises the employee tree end to end against a local stub server: creating employees,
 * browsing, sorting, searching, moving, transferring, deleting and editing the own profile. The
 * tests run in @Order sequence and depend on what earlier steps leave behind: the three employees
 * made first, and the manager links that later steps change. Actions go through the shared robot
 * helpers. Results are checked on the tree's node objects and on people records read back over the
 * REST API. The last test stops the stub server, so no test can follow it.
 */
package com.oe.jca.ui.employees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.util.PhotoUtil;
import com.oe.stubs.StubServer;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ComboBox;
import javafx.event.Event;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The employee tree as the administrator uses it: each step builds on the staff the steps before
 * left on the stand-in (Bob Zeller and Dana Adams under the administrator, Carl Cook under Bob).
 */
@TestMethodOrder(OrderAnnotation.class)
class EmployeeTreeTest extends EmployeesTreeRobot {

	@BeforeAll
	static void start() throws Exception {
		// The stub server is started and stored in the harness before the request below and before
		// launch, since both talk to it.
		AppHarness.stub = StubServer.start(0);
		// an organisation and a location on the stand-in, as an import leaves them
		JSONObject olga = new JSONObject(AppHarness.api("admin@example.com", "admin1234", "POST", "/v1/people",
				"{\"first_name\": \"Olga\", \"organizations\": [{\"name\": \"Acme\"}], \"locations\": [{\"name\": \"Leeds\"}]}"));
		AppHarness.api("admin@example.com", "admin1234", "DELETE", "/v1/people/" + olga.getLong("id"), null);
		// Launch comes after the seeding, so the application starts with those lists present.
		launch();
	}

	@Test
	@Order(1)
	void createsEmployeesAndASubordinateAndSavesOneWithAPhoto() throws Exception {
		// The two top-level employees are made supervisors with a department. The subordinate is
		// added through the manager's own menu and is not a supervisor.
		EmployeeInfo bob = create(controller().rootNode, "home.menuitem.new.employee", "Bob", "Zeller", true);
		create(controller().rootNode, "home.menuitem.new.employee", "Dana", "Adams", true);
		EmployeeInfo carl = create(node("Bob Zeller"), "home.menuitem.new.subordinate", "Carl", "Cook", false);

		assertSame(node("Bob Zeller"), node("Carl Cook").getParent());
		// The subordinate's server record lists the manager first among its managers, compared by
		// server id.
		assertEquals(bob.getId(), person(carl).getJSONArray("managers").getJSONObject(0).getLong("id"));
		// The photo set before the save reaches the server as a non-empty base64 string.
		assertFalse(person(bob).getString("photo_base64").isEmpty());
	}

	@Test
	@Order(2)
	void browsesSortsFindsExpandsCollapsesAndRefreshes() throws Exception {
		// The refresh rebuilds every node, and the wait is on the subordinate, the deepest one.
		menu(controller().rootNode, JcaRes.get("home.menuitem.refresh"));
		AppHarness.waitFor(() -> node("Carl Cook") != null);
		assertEquals(List.of("Bob Zeller", "Dana Adams"), titles(controller().rootNode));
		assertTrue(node("Bob Zeller").isExpanded());
		select(node("Bob Zeller"));
		// The organisation and location boxes show the seeded values chosen when the manager was
		// created.
		assertEquals("Acme", lookup("#organization .list-cell").queryAs(ListCell.class).getText());
		assertEquals("Leeds", lookup("#location .list-cell").queryAs(ListCell.class).getText());

		// Sorting by last name both reorders the root and retitles its entries, so the lookups
		// after it use the last-name form.
		clickOn(controller().sortTreeChoiceBox).clickOn(JcaRes.get("home.sort.by.last"));
		assertEquals(List.of("Adams, Dana", "Zeller, Bob"), titles(controller().rootNode));

		menu(controller().rootNode, JcaRes.get("home.menuitem.collapse.all"));
		assertFalse(node("Zeller, Bob").isExpanded());
		menu(controller().rootNode, JcaRes.get("home.menuitem.expand.all"));
		assertTrue(node("Zeller, Bob").isExpanded());

		// Searching for the subordinate keeps its manager as the only root child, with the match
		// beneath it.
		clickOn(JcaRes.get("home.find")).clickOn(controller().searchValueTexField).write("carl");
		AppHarness.waitFor(() -> controller().rootNode.getChildren().size() == 1);
		assertSame(node("Zeller, Bob"), controller().rootNode.getChildren().get(0));
		assertSame(node("Cook, Carl"), node("Zeller, Bob").getChildren().get(0));
		// A second click on find, then the first-name sort, leaves both root children and the
		// first-name titles for the steps after.
		clickOn(JcaRes.get("home.find")).clickOn(controller().sortTreeChoiceBox).clickOn(JcaRes.get("home.sort.by.first"));
		assertEquals(2, controller().rootNode.getChildren().size());
	}

	@Test
	@Order(3)
	void aClickAfterAnEmployeesFirstExpansionSelectsTheClickedRow() throws Exception {
		// Collapse and then refresh leave the manager unloaded. The disclosure click starts its
		// first load, and the row the load creates is then clicked.
		menu(controller().rootNode, JcaRes.get("home.menuitem.collapse.all"));
		menu(controller().rootNode, JcaRes.get("home.menuitem.refresh"));
		AppHarness.waitFor(() -> node("Carl Cook") != null);
		select(node("Dana Adams"));
		clickOn(row(node("Bob Zeller")).lookup(".tree-disclosure-node"));
		awaitFx(() -> node("Bob Zeller").loaded);
		clickOn(row(node("Carl Cook")));

		// Neither a dialog nor a stray selection: the selection model and the row both report the
		// clicked node.
		assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
		assertSame(node("Carl Cook"), controller().treeView.getSelectionModel().getSelectedItem());
		assertTrue(row(node("Carl Cook")).isSelected());
	}

	@Test
	@Order(4)
	void deletingAnEmployeeWithReportsOffersTheTransferInstead() throws Exception {
		// Deleting a manager who has reports brings up an offer to transfer them instead.
		menu(node("Bob Zeller"), JcaRes.get("home.menuitem.delete.employee"));
		DialogPane offer = dialog();
		assertEquals(JcaRes.get("transfer.subordinates.offer"), offer.getContentText());
		answer(offer, ButtonData.CANCEL_CLOSE);

		// After the cancel the employee still has a server record with an id.
		assertTrue(person(node("Bob Zeller").getValue().getEmployeeInfo()).has("id"));
	}

	@Test
	@Order(5)
	void movesAnEmployeeByDragAndDropAndByTheManagerBox() throws Exception {
		EmployeeInfo carl = node("Carl Cook").getValue().getEmployeeInfo();
		EmployeeInfo dana = node("Dana Adams").getValue().getEmployeeInfo();
		select(node("Carl Cook"));
		// what the tree cell's drop handler does with the dragged client id
		AppHarness.fx(() -> {
			controller().moveEmployee(carl.getClientID(), dana.getClientID());
			return null;
		});
		// The move finishes later, so the parent is polled on the FX thread until the subordinate
		// sits under the second employee.
		awaitFx(() -> node("Carl Cook").getParent() == node("Dana Adams"));
		assertFalse(lookup(".dialog-pane").tryQuery().isPresent());

		select(node("Carl Cook"));
		// The manager box lists each person with the department in brackets, so the choice is
		// clicked by that combined text.
		clickOn("#manager").clickOn("Bob Zeller (Stores)");
		clickOn(JcaRes.get("button.save"));
		awaitFx(() -> node("Carl Cook").getParent() == node("Bob Zeller"));
		// The server record is polled until its first manager is the manager chosen in the box,
		// compared by id.
		AppHarness.waitFor(() -> person(carl).getJSONArray("managers").getJSONObject(0).getLong("id") == node("Bob Zeller").getValue().getEmployeeInfo().getId());
	}

	@Test
	@Order(6)
	void transfersSubordinatesToAnotherManager() throws Exception {
		menu(node("Bob Zeller"), JcaRes.get("home.menuitem.new.transfer.subordinates"));
		DialogPane transfer = dialog();
		// The transfer dialog's combo box picks the manager who receives the reports. Start asks
		// for confirmation, which is answered with OK.
		clickOn(from(transfer).lookup(".combo-box").queryAs(ComboBox.class)).clickOn("Dana Adams (Yard)");
		clickOn(JcaRes.get("transfer.subordinates.dialog.button.start"));
		answer(dialog(), ButtonData.OK_DONE);
		// the transfer dialog stays open while the transfer runs, until it says it is done
		AppHarness.waitFor(() -> lookup(JcaRes.get("transfer.subordinates.done")).tryQuery().isPresent());
		answer(dialog(), ButtonData.OK_DONE);

		// The tree is rebuilt after the transfer, so the node is looked up again inside the wait,
		// where it may be briefly missing.
		awaitFx(() -> node("Carl Cook") != null && node("Carl Cook").getParent() == node("Dana Adams"));
		EmployeeInfo carl = node("Carl Cook").getValue().getEmployeeInfo();
		assertEquals(node("Dana Adams").getValue().getEmployeeInfo().getId(), person(carl).getJSONArray("managers").getJSONObject(0).getLong("id"));
	}

	@Test
	@Order(7)
	void clearingTheManagerWithTheDeleteKeySavesTheEmployeeWithoutOne() throws Exception {
		EmployeeInfo carl = node("Carl Cook").getValue().getEmployeeInfo();
		select(node("Carl Cook"));
		ComboBox<?> manager = lookup("#manager").queryAs(ComboBox.class);
		AppHarness.fx(() -> {
			// A DELETE key press is fired straight at the manager box on the FX thread, without
			// opening its list.
			Event.fireEvent(manager, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
			return null;
		});
		clickOn(JcaRes.get("button.save"));

		// After the save, the server record's managers array is empty.
		AppHarness.waitFor(() -> person(carl).getJSONArray("managers").isEmpty());
		assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
	}

	@Test
	@Order(8)
	void aTickedSupervisorBoxKeepsTheTypedDepartmentWhenTheManagerChanges() throws Exception {
		select(node("Carl Cook"));
		// Clicking the supervisor box ticks it for the subordinate, who was made without it.
		clickOn("#chkIsSupervisor");
		clickOn("#department").write("Garage");
		clickOn("#manager").clickOn("Bob Zeller (Stores)");

		// The manager change does not overwrite the department typed while the box is ticked.
		assertEquals("Garage", lookup("#department").queryAs(TextField.class).getText());
	}

	@Test
	@Order(9)
	void deletesAnEmployeeWithoutReports() throws Exception {
		EmployeeInfo carl = node("Carl Cook").getValue().getEmployeeInfo();
		// With no reports left, deleting needs only a confirmation.
		menu(node("Carl Cook"), JcaRes.get("home.menuitem.delete.employee"));
		answer(dialog(), ButtonData.OK_DONE);

		AppHarness.waitFor(() -> node("Carl Cook") == null);
		// The server then answers the deleted id with a not-found message.
		assertTrue(api("/v1/people/" + carl.getId()).contains("not found"));
	}

	@Test
	@Order(10)
	void editsTheOwnProfile() throws Exception {
		clickOn(JcaRes.get("header.profile"));
		type(lookup("#firstNameTextField").query(), "Adele");
		clickOn(JcaRes.get("button.save"));

		// The profile is the signed-in administrator's, whose server record is read at id 1, and
		// it is polled until the new first name arrives.
		AppHarness.waitFor(() -> new JSONObject(api("/v1/people/1")).getString("first_name").equals("Adele"));
		assertNull(lookup(".dialog-pane").tryQuery().orElse(null));
	}

	@Test
	@Order(11)
	void aProfileThatCouldNotBeReadAgainIsNotSavedBySaveNorOnLeaving() throws Exception {
		clickOn(JcaRes.get("header.home"));
		// Stopping the stub server makes every later request fail.
		AppHarness.stub.stop();
		// a refresh drops the employees read before, and can't read them again
		menu(controller().rootNode, JcaRes.get("home.menuitem.refresh"));
		// The refresh and then the profile each report their failure in a dialog, answered with
		// OK.
		answer(dialog(), ButtonData.OK_DONE);
		clickOn(JcaRes.get("header.profile"));
		answer(dialog(), ButtonData.OK_DONE);
		// Saving the profile that could not be read shows no dialog.
		clickOn(JcaRes.get("button.save"));
		assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
		clickOn(JcaRes.get("header.home"));

		// Going home still shows the tree window.
		assertTrue(AppHarness.showing(controller()));
	}

	private EmployeeInfo create(EmployeesTreeNode parent, String menuKey, String first, String last, boolean supervisor) throws Exception {
		// Fills in the editor before the save. Supervisors get one of two departments picked by
		// the first name. The first employee alone also gets an organisation, a location and a
		// photo.
		return hire(parent, menuKey, first, last, () -> {
			if (supervisor) {
				clickOn("#chkIsSupervisor");
				clickOn("#department").write(first.equals("Bob") ? "Stores" : "Yard");
			}
			if (first.equals("Bob")) {
				clickOn("#organization").clickOn("Acme");
				clickOn("#location").clickOn("Leeds");
				// as a picture dropped on the editor's photo sets it
				String photo = PhotoUtil.convertBufferedImageToString(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), 80, 80);
				AppHarness.fx(() -> {
					controller().treeView.getSelectionModel().getSelectedItem().getValue().getEmployeeInfo().setPhoto(photo);
					return null;
				});
			}
			return null;
		});
	}

	private List<String> titles(EmployeesTreeNode parent) {
		// Reads the children straight from the test thread, unlike the FX-thread version in the
		// assessment test.
		return parent.getChildren().stream().map(n -> n.getValue().getTitle()).collect(Collectors.toList());
	}

	private static JSONObject person(EmployeeInfo employee) {
		// Fetches the employee's record by server id, so the employee must already have been
		// saved.
		return new JSONObject(api("/v1/people/" + employee.getId()));
	}
}
