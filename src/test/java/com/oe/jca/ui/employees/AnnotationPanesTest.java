/*
 * Tests the panes of an investigation's breach flowchart and of its report, all built on the one
 * employee and investigation that the first test creates. Later tests find that employee in the
 * tree by name and reuse its first breach, so the Order annotations are needed. stageButton and
 * prompted look only inside the stage marked current. stageButton matches a toolbar button by its
 * glyph text, and prompted matches a text field by its prompt text.
 */
package com.oe.jca.ui.employees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.oe.common.bundles.Res;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoNote;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.JcaId;
import com.oe.jca.services.TagManager;
import com.oe.jca.ui.ReportPane;
import com.oe.jca.ui.anno.NotesPane;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The first stage of an investigation's breach flowchart, with its tags and notes, and the
 * investigation's report while it is generated.
 */
@TestMethodOrder(OrderAnnotation.class)
class AnnotationPanesTest extends EmployeesTreeRobot {

	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	@Test
	@Order(1)
	void theTagsMenuFollowsTheStagesTagsAfterAGarbageCollection() throws Exception {
		// Creates the employee whose node the later tests search for by name.
		hire(controller().rootNode, "home.menuitem.new.employee", "Bob", "Zeller", () -> null);
		menu(node("Bob Zeller"), JcaRes.get("home.menuitem.new.investigation"));
		// The tag is added to the tag manager on the FX thread before the stage opens, so the menu
		// has it to offer.
		AppHarness.fx(() -> TagManager.inst().addTag("noise", ""));
		clickOn("#butGotoInvestigation").clickOn("#butAddBreach").clickOn("#butShowAlgorithm");
		clickOn(stageButton("\ue067"));
		MenuButton tags = lookup(".stage.current .menu-button").query();
		// With one unused tag available, the menu button shows the ordinary add label.
		assertEquals(JcaRes.get("breach.tag.add.button"), tags.getText());

		// A collection is requested before the tag is added, so the menu must still follow the
		// stage's tags after garbage collection.
		System.gc();
		clickOn(prompted("breach.tag.text.addtag")).write("noise").type(KeyCode.ENTER);
		// the only tag is on the stage now, so the menu has none left to offer
		assertEquals(JcaRes.get("breach.tag.add.button.empty"), tags.getText());
	}

	@Test
	@Order(2)
	void savePdfAndPrintDoNothingBeforeTheReportIsGenerated() throws Exception {
		EmployeesTreeNode report = find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.REPORT);
		// Selecting the report and firing both buttons happen in one FX task, so both buttons fire
		// before the report has been generated.
		AppHarness.fx(() -> {
			controller().treeView.getSelectionModel().select(report);
			ReportPane pane = lookup(n -> n instanceof ReportPane).query();
			for (String key : new String[] {"report.button.save.pdf", "report.button.print"}) {
				from(pane).lookup((Button b) -> Res.get(key).equals(b.getText())).queryButton().fire();
			}
			return null;
		});
		// The page-number label appears once generation has produced pages; awaitIdle then lets
		// queued FX work finish before the next test.
		AppHarness.waitFor(() -> lookup(".label-pageno").tryQuery().isPresent());
		awaitIdle();
	}

	@Test
	@Order(3)
	void aReadOnlyStagesNotesAreShownButNeitherEditedNorAdded() throws Exception {
		EmployeesTreeNode chart = find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.ASSESSMENT);
		AssessmentData assessment = chart.getValue().getAssessmentData();
		select(chart);
		clickOn(JcaRes.get("jcaid.A")).clickOn(stageButton("\ue310"));
		clickOn(prompted("breach.note.add.prompt")).write("Asked the crew").type(KeyCode.ENTER);
		AnnoNote note = assessment.getBreaches().get(0).getOrCreate(JcaId.A).getNotes().get(0);
		// The note's date is kept so the edit attempted below on the read-only stage can be shown
		// to leave it unchanged.
		long date = note.getDate();

		// submitted, as Submit does: the flowchart opens read-only
		AppHarness.fx(() -> {
			assessment.setSubmitted(true);
			return null;
		});
		// Selecting another entry and then the chart again rebuilds the flowchart view, so it
		// opens in its submitted, read-only state.
		select(find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.ACTION));
		select(chart);
		clickOn(JcaRes.get("jcaid.A")).clickOn(stageButton("\ue310"));
		AppHarness.waitFor(() -> lookup(".stage.current .note-text").tryQuery().filter(l -> "Asked the crew".equals(((Label) l).getText())).isPresent());
		doubleClickOn(".stage.current .note-text");
		// Confirming the edit dialog on a read-only stage must not change the note, which the
		// unchanged date proves.
		answer(dialog(), ButtonData.OK_DONE);
		assertEquals(date, note.getDate());

		Node notes = lookup(".stage.current").lookup((NotesPane p) -> true).query();
		AppHarness.fx(() -> {
			// A context-menu request at (5, 5) is fired straight at the notes pane; on a read-only
			// stage its menu must offer no add item.
			Event.fireEvent(notes, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 0, 0, false, null));
			return null;
		});
		assertFalse(lookup(JcaRes.get("breach.note.menu.add")).tryQuery().isPresent());
	}

	/** The current stage's toolbar button with the glyph. */
	private Node stageButton(String glyph) {
		// The glyph is compared with the toggle button's text, so it must equal that label
		// exactly.
		return lookup(".stage.current .toolbar .toggle-button").match(b -> glyph.equals(((javafx.scene.control.Labeled) b).getText())).query();
	}

	/** The current stage's text field that prompts with the text. */
	private Node prompted(String promptKey) {
		return lookup(".stage.current .text-field").match(f -> JcaRes.get(promptKey).equals(((TextField) f).getPromptText())).query();
	}
}
