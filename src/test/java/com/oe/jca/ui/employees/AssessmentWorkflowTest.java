/*
 * Drives one assessment through the employee tree's editors with TestFX clicks and typing, and
 * checks each step against the model objects those editors write into. The tests run in their
 * @Order sequence and share state: the static assessment taken in the first test, the tree's
 * current selection, and the employees and tags that earlier steps leave on the server. No test
 * can therefore run alone or out of order. Most checks read the AssessmentData and BreachData
 * objects directly rather than reading them back from the server; only the tag list is read back
 * through the REST API.
 */
package com.oe.jca.ui.employees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.Incident;
import com.oe.jca.model.JcaId;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.services.TagManager;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An investigation of Bob Zeller, a direct report of the administrator, walked through its
 * editors in order: each step goes on from where the one before left the tree.
 */
@TestMethodOrder(OrderAnnotation.class)
class AssessmentWorkflowTest extends EmployeesTreeRobot {

	/**
	 * Set once by the first test from the newly selected tree entry and read by every later test.
	 * The editors write into this same object, so assertions on it see edits without any save.
	 */
	static AssessmentData assessment;

	@BeforeAll
	static void start() throws Exception {
		// Starts the application once for the whole class, and each test goes on from the window
		// state the test before it left.
		launch();
	}

	@Test
	@Order(1)
	void createsAnInvestigationAndCorrectsAnEndBeforeTheStart() throws Exception {
		// The step before saving does nothing here, so the employee is saved with only the names
		// and the derived email filled in.
		hire(controller().rootNode, "home.menuitem.new.employee", "Bob", "Zeller", () -> null);
		menu(node("Bob Zeller"), JcaRes.get("home.menuitem.new.investigation"));
		// Creating the investigation leaves its new tree entry selected, which is why the
		// selection yields the assessment.
		assessment = controller().treeView.getSelectionModel().getSelectedItem().getValue().getAssessmentData();

		type(lookup("#eventTitleTextField").query(), "Forklift");
		type(lookup("#locationTextField").query(), "Warehouse");
		// The date is typed into the picker's own text editor instead of the calendar popup, so it
		// reaches the model through the picker's text conversion.
		type(lookup("#eventBeganDatePicker").queryAs(DatePicker.class).getEditor(), "10-Dec-2025");
		type(lookup("#eventBeganTimePicker").query(), "14:30");
		// The end is typed a day before the start and at an earlier hour, so it comes before the
		// start.
		type(lookup("#eventEndedDatePicker").queryAs(DatePicker.class).getEditor(), "09-Dec-2025");
		type(lookup("#eventEndedTimePicker").query(), "10:00");
		// Clicking another field moves focus away, and the typed pickers take their values before
		// the model is read.
		clickOn("#locationTextField");

		Incident incident = assessment.getIncident();
		// The start stays as typed, while the end before it is replaced by the start plus one
		// hour: a start of 14:30 gives an end of 15:30 on the start's day, and the time field
		// shows that corrected value too.
		assertEquals(epoch(2025, 12, 10, 14, 30), incident.getDateBreach());
		assertEquals(epoch(2025, 12, 10, 15, 30), incident.getEventEndedDate());
		assertEquals("15:30", lookup("#eventEndedTimePicker").queryAs(TextField.class).getText());
		assertEquals("Warehouse", incident.getLocation());
		// The investigation's title becomes the title of the employee's first child entry, so the
		// tree follows the title field as it is typed.
		assertEquals("Forklift", node("Bob Zeller").getAllChildren().get(0).getValue().getTitle());
	}

	@Test
	@Order(2)
	void answersTheThresholdQuestionsWithTheAdvisor() throws Exception {
		// The goto button moves the tree selection to the investigation entry, which the next
		// assertion checks.
		clickOn("#butGotoInvestigation");
		assertEquals(EntryType.INVESTIGATION, selected().getEntryType());
		clickOn("#whatHappenedTextArea").write("Left the forklift running");
		clickOn("#usuallyTextArea").write("Engine off");
		clickOn("#additionalComments").write("First time");

		clickOn("#butWhatHappened");
		// The definition is found by its localized text from the bundle, so this check holds
		// whatever language the bundle supplies.
		assertTrue(lookup(JcaRes.get("jcaid.def.whatHappened")).tryQuery().isPresent());
		clickOn("#butWhatHappened");

		// The three text areas write straight into the investigation, so their values are there
		// without a save.
		assertEquals("Left the forklift running", assessment.getInvestigation().getActual());
		assertEquals("Engine off", assessment.getInvestigation().getExpect());
		assertEquals("First time", assessment.getInvestigation().getAdditionalComments());
	}

	@Test
	@Order(3)
	void addsEditsAndDeletesBreachesOfEachKind() throws Exception {
		// The goto button adds one breach, and the menu on the selected breach adds a second one.
		// The menu leaves that second breach selected, which is why the selection is read as the
		// second breach.
		clickOn("#butAddBreach");
		menu(selected(), JcaRes.get("home.menuitem.new.breach"));
		assertEquals(2, assessment.getBreaches().size());
		// the investigation first, the breaches, then the report and the attachments
		assertEquals(List.of(EntryType.INVESTIGATION, EntryType.BREACH, EntryType.BREACH, EntryType.REPORT, EntryType.ATTACHMENTS),
				selected().getParent().getChildren().stream().map(n -> n.getValue().getEntryType()).collect(Collectors.toList()));
		BreachData second = selected().getValue().getBreachData();

		// The radios and the detail boxes are listed in the same order, so index i pairs each
		// radio with its own box. The ids are used exactly as the view defines them.
		List<String> radios = List.of("#radioRiskOrHarm", "#radioProceduralRule", "#radioProduceOutcome", "#radioRepetitiveErrors", "#radioRepetitiveAtRisk");
		List<String> details = List.of("#vBoxRiskOrHarmParent", "#vBoxProceduralRuleParent", "#vBoxProduceOutcomeParent", "#vBoxRepetitiveErrorsParent", "#vBoxRepetitveAtRiskParent");
		// Each radio sets the start path to one letter, radio i giving the i-th letter of ABCDE;
		// for example the third radio gives C. The inner loop checks that only that radio's detail
		// box is visible and the other four are hidden.
		for (int i = 0; i < 5; i++) {
			clickOn(radios.get(i));
			assertEquals(String.valueOf("ABCDE".charAt(i)), second.getStart().getPath());
			for (int j = 0; j < 5; j++) {
				assertEquals(i == j, lookup(details.get(j)).query().isVisible());
			}
		}
		// The conduct typed in the last radio's box becomes the breach entry's title, so the entry
		// can later be looked for by that text.
		type(lookup("#repetitiveAtRisk_ConductTextField").query(), "Skipped the checks again");
		assertEquals("Skipped the checks again", selected().getValue().getTitle());

		// Deleting asks for confirmation. After OK the breach leaves both the model and the tree,
		// and only the first breach remains.
		menu(selected(), JcaRes.get("home.menuitem.delete.breach"));
		answer(dialog(), ButtonData.OK_DONE);
		assertEquals(1, assessment.getBreaches().size());
		assertTrue(node("Skipped the checks again") == null);

		// The remaining breach still has the default name from the bundle, because no conduct was
		// typed for it.
		select(node(JcaRes.get("default.breach.name")));
		clickOn("#radioProceduralRule");
		type(lookup("#procedural_ConductTextField").query(), "Skipped the lockout");
		// The procedural-rule radio gives the start B, the same path as JcaId.B.
		assertEquals(JcaId.B.getPath(), assessment.getBreaches().get(0).getStart().getPath());
	}

	@Test
	@Order(4)
	void walksTheFlowchartWithYesAndNo() throws Exception {
		// The algorithm button moves the selection to the flowchart entry, whose type is
		// ASSESSMENT.
		clickOn("#butShowAlgorithm");
		assertEquals(EntryType.ASSESSMENT, selected().getEntryType());
		answer(JcaRes.get("editor.node.yes"));
		answer(JcaRes.get("editor.node.no"));
		BreachData breach = assessment.getBreaches().get(0);
		// Each answer adds Y or N to the path after the start letter, so yes and then no turn B
		// into BYN.
		assertEquals("BYN", breach.getPath().getPath());

		// back to the question answered no, and on with yes: a path is changed where it branches
		clickOn(JcaRes.get("jcaid.BY"));
		// After the click on the BY stage, these answers replace the old tail from that stage
		// instead of adding to it: yes and then no turn BYN into BYYN.
		answer(JcaRes.get("editor.node.yes"));
		answer(JcaRes.get("editor.node.no"));
		assertEquals("BYYN", breach.getPath().getPath());
		// With the only breach walked to BYYN, canSubmit returns true, which the report test
		// relies on later.
		assertTrue(assessment.canSubmit());
	}

	@Test
	@Order(5)
	void addsNotesAndANewTagToAStage() throws Exception {
		// The stage's toolbar buttons are matched by their glyph text. This one shows the field
		// whose prompt is the add-note prompt.
		clickOn(stageButton("\ue310"));
		addBy(prompted("breach.note.add.prompt"), "Asked the crew");
		BreachData breach = assessment.getBreaches().get(0);
		// The note is read back from the stage at BYYN, where the walk ended.
		assertEquals("Asked the crew", breach.getOrCreate(JcaId.byPath("BYYN")).getNotes().get(0).getValue());

		clickOn(stageButton("\ue067"));
		addBy(prompted("breach.tag.text.addtag"), "fatigue");
		// The new tag brings up a confirmation dialog. After OK the tag reaches the server some
		// time later, so the tag list is polled until its name shows up.
		answer(dialog(), ButtonData.OK_DONE);
		AppHarness.waitFor(() -> api("/v1/tags").contains("\"fatigue\""));
		assertEquals(1, breach.getOrCreate(JcaId.byPath("BYYN")).getTags().size());
		// Besides the one tag on the stage, the tag's text is also shown in the window.
		assertTrue(lookup("fatigue").tryQuery().isPresent());
	}

	@Test
	@Order(6)
	void showsTheSuggestedActions() throws Exception {
		// The action editor shows the finding text for the BYYN stage. For that stage the console
		// label is shown and the punish label is hidden.
		clickOn("#butGotoAction");
		assertEquals(EntryType.ACTION, selected().getEntryType());
		assertEquals(JcaRes.get("jcaid.BYYN"), lookup("#findingLabel").queryAs(Label.class).getText());
		assertTrue(lookup("#labelConsole").query().isVisible());
		assertFalse(lookup("#labelPunish").query().isVisible());
		clickOn("#systemActionTextArea").write("Add a lockout checklist");
		// The system action text is written into the breach without a save.
		assertEquals("Add a lockout checklist", assessment.getBreaches().get(0).getSystemAction());
	}

	@Test
	@Order(7)
	void theTagFilterLeavesTheBranchWhoseAssessmentCarriesTheTagAndKeepsTheShownSelection() throws Exception {
		// A second employee gets an assessment with one breach. A tag with a different name is put
		// on that breach at stage A directly on the FX thread, so the two employees' assessments
		// carry different tags.
		hire(controller().rootNode, "home.menuitem.new.employee", "Dana", "Adams", () -> null);
		menu(node("Dana Adams"), JcaRes.get("home.menuitem.new.investigation"));
		clickOn("#butGotoInvestigation").clickOn("#butAddBreach");
		AppHarness.fx(() -> {
			selected().getValue().getBreachData().addTag(JcaId.A, TagManager.inst().addTag("noise", "").getId());
			return null;
		});

		// a filter change keeps the selected row that is still shown, and its editor
		EmployeesTreeNode actions = find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.ACTION);
		// The first employee's action entry is selected so that the filter steps below can be
		// checked to keep it.
		select(actions);
		// The lower-case search text matches only the first employee's name, so the root shrinks
		// to one child. Clearing it on the FX thread brings back both employees.
		clickOn(JcaRes.get("home.find")).clickOn(controller().searchValueTexField).write("zel");
		AppHarness.waitFor(() -> controller().rootNode.getChildren().size() == 1);
		AppHarness.fx(() -> {
			controller().searchValueTexField.clear();
			return null;
		});
		AppHarness.waitFor(() -> controller().rootNode.getChildren().size() == 2);
		// The tag filter ignores case: the upper-case prefix keeps only the employee whose
		// assessment carries the fatigue tag, and the other employee's tag does not match.
		clickOn(controller().txtFilterTags).write("FATIG");
		AppHarness.waitFor(() -> controller().rootNode.getChildren().size() == 1);
		// The same node objects remain after filtering, and the selection and its editor are not
		// replaced.
		assertSame(node("Bob Zeller"), controller().rootNode.getChildren().get(0));
		assertSame(actions, selected());
		assertTrue(lookup("#systemActionTextArea").tryQuery().isPresent());

		// and the next click selects the clicked row
		EmployeesTreeNode attachments = find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.ATTACHMENTS);
		// Clicking another row after the filter change selects that row and brings up no dialog.
		clickOn(row(attachments));
		assertSame(attachments, selected());
		assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
	}

	@Test
	@Order(8)
	void theTagFilterLoadsTheAssessmentsOfEmployeesNotExpandedYet() throws Exception {
		AppHarness.fx(() -> {
			// The filter is cleared first, so the refresh below rebuilds an unfiltered tree.
			controller().txtFilterTags.clear();
			return null;
		});
		// a fresh tree: the assessments saved, and the tree built again with nothing expanded
		menu(controller().rootNode, JcaRes.get("home.menuitem.collapse.all"));
		// The old node is kept only to detect when the refresh has replaced it with a new object.
		EmployeesTreeNode before = node("Bob Zeller");
		menu(controller().rootNode, JcaRes.get("home.menuitem.refresh"));
		// The refresh asks first, and YES is the answer that goes on with it.
		answer(dialog(), ButtonData.YES);
		AppHarness.waitFor(() -> node("Bob Zeller") != null && node("Bob Zeller") != before && node("Dana Adams") != null);
		awaitIdle();
		// Once the busy mask is off, the employee is still not loaded. The filter below must
		// therefore load that employee's assessments itself.
		assertFalse(node("Bob Zeller").loaded);

		// The filter still finds the tagged employee, though no one was expanded.
		clickOn(controller().txtFilterTags).write("FATIG");
		AppHarness.waitFor(() -> controller().rootNode.getChildren().size() == 1);
		assertSame(node("Bob Zeller"), controller().rootNode.getChildren().get(0));
		AppHarness.fx(() -> {
			controller().txtFilterTags.clear();
			return null;
		});
		// The tree is back to both employees for the next test.
		AppHarness.waitFor(() -> controller().rootNode.getChildren().size() == 2);
	}

	@Test
	@Order(9)
	void listsAnEmployeesAssessmentsByTitleAndOnceWhenExpandedAgainWhileTheyLoad() throws Exception {
		// The second employee's new assessment is titled, and the default-named one from the
		// earlier test stays untitled.
		menu(node("Dana Adams"), JcaRes.get("home.menuitem.new.investigation"));
		AssessmentData alarm = selected().getValue().getAssessmentData();
		type(lookup("#eventTitleTextField").query(), "Alarm");
		// Sorting by last name retitles employees as last name, comma, first name, which is why
		// the node is looked up in that form.
		clickOn(controller().sortTreeChoiceBox).clickOn(JcaRes.get("home.sort.by.last"));
		List<String> byTitle = List.of("Alarm", JcaRes.get("default.assessment.name"));
		assertEquals(byTitle, titles(node("Adams, Dana")));

		// a fresh tree, and Dana expanded again while her assessments are being listed
		clickOn("#butSave");
		// The save counts as done when the assessment has a server id and its document is no
		// longer dirty.
		AppHarness.waitFor(() -> alarm.getId() != 0 && !JcaDocumentManager.inst().isDirty(alarm.getClientDocumentId()));
		menu(controller().rootNode, JcaRes.get("home.menuitem.collapse.all"));
		EmployeesTreeNode before = node("Adams, Dana");
		menu(controller().rootNode, JcaRes.get("home.menuitem.refresh"));
		AppHarness.waitFor(() -> node("Adams, Dana") != null && node("Adams, Dana") != before);
		awaitIdle();
		EmployeesTreeNode dana = node("Adams, Dana");
		// Expanding, collapsing and expanding again in one FX task asks for the listing twice
		// while the first is still running.
		AppHarness.fx(() -> {
			dana.setExpanded(true);
			dana.setExpanded(false);
			dana.setExpanded(true);
			return null;
		});
		// Waits until at least the two assessment entries are there.
		awaitFx(() -> dana.getAllChildren().stream().filter(n -> n.getEntryType() == EntryType.ASSESSMENT_INFO).count() >= 2);
		// a second listing, had it started, lands as soon as the first
		Thread.sleep(1000);
		// Exactly the two titles in order must be there; a listing that ran twice would show up as
		// extra entries.
		assertEquals(byTitle, titles(dana));
	}

	private List<String> titles(EmployeesTreeNode parent) throws Exception {
		// The children are read on the FX thread, and the result is passed back to the test
		// thread.
		return AppHarness.fx(() -> parent.getChildren().stream().map(n -> n.getValue().getTitle()).collect(Collectors.toList()));
	}

	private EmployeesTreeNode selected() {
		// The selected item is cast to EmployeesTreeNode, the node type the tree holds.
		return (EmployeesTreeNode) controller().treeView.getSelectionModel().getSelectedItem();
	}

	/** Presses the current stage's yes or no button. */
	private void answer(String text) {
		// Only toggle buttons inside the stage styled as current are searched, and the text is
		// compared exactly, so the localized yes or no text must be passed.
		clickOn((Node) lookup(".stage.current .info-pane .toggle-button").match(b -> text.equals(((javafx.scene.control.ToggleButton) b).getText())).query());
	}

	/** The current stage's toolbar button with the glyph. */
	private Node stageButton(String glyph) {
		return lookup(".stage.current .toolbar .toggle-button").match(b -> glyph.equals(((javafx.scene.control.Labeled) b).getText())).query();
	}

	/** Types into the field and clicks the add label that follows it. */
	private void addBy(Node field, String text) {
		// The add control is taken as the sibling right after the field in the same parent.
		clickOn(field).write(text);
		List<Node> row = field.getParent().getChildrenUnmodifiable();
		clickOn(row.get(row.indexOf(field) + 1));
	}

	/** The current stage's text field that prompts with the text. */
	private Node prompted(String promptKey) {
		// The prompt key is resolved through the bundle before the comparison, so callers pass
		// keys rather than text.
		return lookup(".stage.current .text-field").match(f -> JcaRes.get(promptKey).equals(((TextField) f).getPromptText())).query();
	}

	private static long epoch(int year, int month, int day, int hour, int minute) {
		// The expected milliseconds are built in the system default zone, so 14:30 means 14:30
		// local time wherever the test runs.
		return LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
