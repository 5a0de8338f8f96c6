/*
 * Runs a chain of ordered tests on one investigation of a newly hired employee, kept on the stub
 * server. Each test relies on the state the previous one left in the static bob and assessment
 * fields and in the tree. Saves are checked through the server's file API, where storedAssessment
 * follows a file record's url to the stored content. Autosave is triggered by reading
 * JcaDocumentManager's private scheduledAutoSave future by reflection and running it directly,
 * instead of waiting out its delay. Files for attaching and downloading are written to a JUnit
 * temporary directory.
 */
package com.oe.jca.ui.employees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.ui.dialogs.FileCopyProgressDialog;
import com.oe.jca.AppHarness;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.Incident;
import com.oe.jca.model.Investigation;
import com.oe.jca.model.JcaId;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.anno.AnnoUtil;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableRow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * An investigation of Bob Zeller kept on the stand-in: saved, autosaved, given attachments,
 * reopened from the stand-in and deleted, each step going on from the one before; last, an
 * autosave of new staff whose manager the stand-in refuses.
 */
@TestMethodOrder(OrderAnnotation.class)
class AssessmentStorageTest extends EmployeesTreeRobot {

	/**
	 * Set by the first test and read by later ones, so the tests cannot run alone.
	 */
	static EmployeeInfo bob;
	/**
	 * Replaced in the reopen test by the copy loaded from the server after the local cache is
	 * cleared.
	 */
	static AssessmentData assessment;

	@TempDir
	static Path files;

	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	@Test
	@Order(1)
	void savesAnAssessmentAndTheAutosaveSavesItAgain() throws Exception {
		bob = hire(controller().rootNode, "home.menuitem.new.employee", "Bob", "Zeller", () -> null);
		menu(node("Bob Zeller"), JcaRes.get("home.menuitem.new.investigation"));
		// The new investigation is the tree's selection after creation, so its data is taken from
		// there.
		assessment = selected().getValue().getAssessmentData();
		clickOn("#butGotoInvestigation").clickOn("#butAddBreach").clickOn("#radioProceduralRule");
		// the flowchart walked to an outcome, as in the workflow test
		AppHarness.fx(() -> {
			// Sets the breach's path directly on the FX thread instead of clicking through the
			// flowchart.
			assessment.getBreaches().get(0).setPath(JcaId.byPath("BYYN"));
			return null;
		});
		select(child(EntryType.ASSESSMENT_INFO));
		type(lookup("#eventTitleTextField").query(), "Forklift");
		// an end of the event too, which the copy kept as the saved state must keep
		type(lookup("#eventEndedDatePicker").queryAs(DatePicker.class).getEditor(), "09-Dec-2025");
		// Clicking the title field first moves focus off the date picker, which commits the typed
		// date before Save.
		clickOn("#eventTitleTextField").clickOn("#butSave");
		// Saved means the server has assigned a non-zero id and the document is no longer dirty.
		AppHarness.waitFor(() -> assessment.getId() != 0 && !JcaDocumentManager.inst().isDirty(assessment.getClientDocumentId()));
		assertTrue(storedAssessment().contains("Forklift"));

		type(lookup("#eventTitleTextField").query(), "Forklift left running");
		// The edit marks the document dirty, which is what schedules the autosave read below.
		assertTrue(JcaDocumentManager.inst().isDirty(assessment.getClientDocumentId()));
		Field field = JcaDocumentManager.class.getDeclaredField("scheduledAutoSave");
		field.setAccessible(true);
		ScheduledFuture<?> autosave = (ScheduledFuture<?>) field.get(JcaDocumentManager.inst());
		long delay = autosave.getDelay(TimeUnit.SECONDS);
		// The pending future's delay must be positive and at most SCHEDULE_INTERVAL seconds, which
		// shows the autosave is scheduled but not yet due.
		assertTrue(delay > 0 && delay <= JcaConst.SCHEDULE_INTERVAL, "next autosave in " + delay + " s");
		// what the scheduler's thread does when the delay is up
		((Runnable) autosave).run();
		AppHarness.waitFor(() -> !JcaDocumentManager.inst().isDirty(assessment.getClientDocumentId()));
		assertTrue(storedAssessment().contains("Forklift left running"));
	}

	@Test
	@Order(2)
	void attachesAFileAndRefusesOneOverTheSizeLimit() throws Exception {
		select(child(EntryType.ATTACHMENTS));
		File notes = Files.writeString(files.resolve("notes.txt"), "crew notes").toFile();
		File big = files.resolve("big.bin").toFile();
		// setLength makes the file one byte longer than MAX_ATTACH_FILESIZE without writing any
		// data.
		try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
			sparse.setLength(JcaConst.MAX_ATTACH_FILESIZE + 1);
		}
		// what Attach does with the files chosen
		later(() -> AnnoUtil.copyInAttachments(assessment.getAnnotations(), new ArrayList<>(List.of(notes)), assessment.getLocalAttachPath().toFile()));
		// The small file must appear by name before the large one is tried, so the two copies
		// don't overlap.
		AppHarness.waitFor(() -> assessment.getAnnotations().hasAttachmentNamed("notes.txt"));
		later(() -> AnnoUtil.copyInAttachments(assessment.getAnnotations(), new ArrayList<>(List.of(big)), assessment.getLocalAttachPath().toFile()));
		// Cancelling the size-limit dialog must leave the large file neither recorded nor copied.
		answer(dialog(), ButtonData.CANCEL_CLOSE);

		assertFalse(assessment.getAnnotations().hasAttachmentNamed("big.bin"));
		assertFalse(assessment.getLocalAttachPath().resolve("big.bin").toFile().exists());
		assertEquals("crew notes", Files.readString(assessment.getLocalAttachPath().resolve("notes.txt")));

		clickOn("#butSave");
		// The server's attachment folder is named after the employee id and the assessment's
		// server file name with an -attach suffix; polling waits for the upload.
		AppHarness.waitFor(() -> api("/v1/files?path=/jcas/" + bob.getId() + "/" + assessment.getServerFileName() + "-attach").contains("notes.txt"));
	}

	@Test
	@Order(3)
	void theTagFilterKeepsTheSavedAssessmentOfAnEmployeeAddedInThisSession() throws Exception {
		EmployeesTreeNode info = child(EntryType.ASSESSMENT_INFO);
		// The filter matches no tag, so the tree empties; clearing it and searching again must
		// bring back the same tree node object.
		clickOn(JcaRes.get("home.find")).clickOn(controller().txtFilterTags).write("none");
		AppHarness.waitFor(() -> controller().rootNode.getChildren().isEmpty());
		AppHarness.fx(() -> {
			controller().txtFilterTags.clear();
			return null;
		});
		clickOn(JcaRes.get("home.find"));

		// assertSame proves the entry node was kept rather than rebuilt, and no dialog may be left
		// open.
		assertSame(info, child(EntryType.ASSESSMENT_INFO));
		assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
	}

	@Test
	@Order(4)
	void reopensTheAssessmentFromTheStandInAfterARestart() throws Exception {
		// what exit and the next start do: drop the local copies, then list and load again
		JcaDocumentManager.inst().clearLocalCache();
		// Refresh loads the tree from the server again, so the node found by the saved title holds
		// a fresh copy.
		menu(controller().rootNode, JcaRes.get("home.menuitem.refresh"));
		AppHarness.waitFor(() -> node("Forklift left running") != null);
		assessment = node("Forklift left running").getValue().getAssessmentData();

		assertTrue(assessment.getId() != 0);
		assertFalse(JcaDocumentManager.inst().isDirty(assessment.getClientDocumentId()));
		// Attachments arrive in the background after loading, so the local file is polled for.
		AppHarness.waitFor(() -> assessment.getLocalAttachPath().resolve("notes.txt").toFile().exists());
		assertEquals("crew notes", Files.readString(assessment.getLocalAttachPath().resolve("notes.txt")));

		// the breach's flowchart, opened for the first time since the start, is fitted to its view;
		// the row is selected at the end of a pulse's layout, so that the fit the editor queues
		// comes before the editor's first layout, as on a desktop
		EmployeesTreeNode chart = child(EntryType.ASSESSMENT);
		AppHarness.fx(() -> {
			// Both ancestors are expanded so the chart's row exists in the tree when it is
			// selected.
			chart.getParent().getParent().setExpanded(true);
			chart.getParent().setExpanded(true);
			Scene scene = controller().getScene();
			// The listener removes itself on its first run, so the selection happens once, right
			// after the next layout pass.
			scene.addPostLayoutPulseListener(new Runnable() {
				@Override
				public void run() {
					scene.removePostLayoutPulseListener(this);
					controller().treeView.getSelectionModel().select(chart);
				}
			});
			return null;
		});
		// Holds once at least one stage exists and each stage's scene bounds have positive width
		// and lie inside the scroll pane's scene bounds.
		awaitFx(() -> {
			Set<Node> stages = lookup(".stage").queryAll();
			if (stages.isEmpty()) {
				return false;
			}
			Node view = lookup("#dutyPlanScrollPane").query();
			Bounds shown = view.localToScene(view.getLayoutBounds());
			return stages.stream().map(s -> s.localToScene(s.getLayoutBounds())).allMatch(b -> b.getWidth() > 0 && shown.contains(b));
		});
	}

	@Test
	@Order(5)
	void downloadsAndDeletesAnAttachment() throws Exception {
		select(child(EntryType.ATTACHMENTS));
		// Empty table rows are cells with a null item, so only rows holding an attachment are
		// matched.
		AppHarness.waitFor(() -> lookup(".table-row-cell").match(r -> ((TableRow<?>) r).getItem() != null).tryQuery().isPresent());
		clickOn((TableRow<?>) lookup(".table-row-cell").match(r -> ((TableRow<?>) r).getItem() != null).query());
		// View hands the file to the desktop (HostServices), which headless Monocle lacks
		assertFalse(lookup("#btnView").query().isDisabled());

		// what Download does with the file chosen
		File copy = files.resolve("copy.txt").toFile();
		// The dialog is shown later on the FX thread, so the test polls for the copied file
		// instead of waiting on the dialog.
		later(() -> new FileCopyProgressDialog(List.of(assessment.getLocalAttachPath().resolve("notes.txt").toFile()), List.of(copy)).showAndWait());
		AppHarness.waitFor(copy::exists);
		assertEquals("crew notes", Files.readString(copy.toPath()));

		clickOn("#btnDelete");
		answer(dialog(), ButtonData.OK_DONE);
		// Confirming the deletion removes both the attachment's record and its local file.
		assertFalse(assessment.getAnnotations().hasAttachmentNamed("notes.txt"));
		assertFalse(assessment.getLocalAttachPath().resolve("notes.txt").toFile().exists());
	}

	@Test
	@Order(6)
	void deletesAnAssessment() throws Exception {
		menu(node("Forklift left running"), JcaRes.get("home.menuitem.delete.investigation"));
		answer(dialog(), ButtonData.OK_DONE);

		AppHarness.waitFor(() -> node("Forklift left running") == null);
		// After deletion the server answers the assessment's file record as not found.
		assertTrue(api("/v1/files/" + assessment.getId()).contains("not found"));
	}

	@Test
	@Order(7)
	void anAutosaveEndsWhenANewManagerIsRefusedBeforeTheirReportAndTheReportsInvestigation() throws Exception {
		// unsaved, as the tree's menus leave them: a new manager with Bob's e-mail, which the
		// stand-in refuses, a new report under her and the report's new investigation
		EmployeeInfo mia = new EmployeeInfo();
		mia.setFirstName("Mia");
		mia.setEmail("bob@example.com");
		EmployeeInfo ned = new EmployeeInfo();
		ned.setFirstName("Ned");
		ned.setEmail("ned@example.com");
		ned.getManagers().add(mia);
		AssessmentData spill = new AssessmentData();
		// The client document id is built from the assessment's own server file name, giving the
		// document manager a key to put it under.
		spill.setClientDocumentId(new ClientDocumentId(spill.getServerFileName()));
		spill.setEmployeeInfo(ned);
		spill.setIncident(new Incident());
		spill.setInvestigation(new Investigation());
		Field field = JcaDocumentManager.class.getDeclaredField("scheduledAutoSave");
		field.setAccessible(true);
		// Set only by the checkBusy callback, so the final wait passes only once the manager
		// reports that it is free.
		AtomicBoolean free = new AtomicBoolean();
		AppHarness.fx(() -> {
			JcaDocumentManager.inst().putEmployee(mia);
			JcaDocumentManager.inst().putEmployee(ned);
			// Both employees and the assessment are registered on the FX thread before the
			// autosave runs, so the run finds the unsaved manager, report and investigation.
			JcaDocumentManager.inst().put(spill.getClientDocumentId(), spill);
			// what the scheduler's thread does when the delay is up
			((Runnable) field.get(JcaDocumentManager.inst())).run();
			return null;
		});
		// what a refresh or a logout waits for
		AppHarness.fx(() -> {
			JcaDocumentManager.inst().checkBusy(() -> free.set(true));
			return null;
		});
		AppHarness.waitFor(free::get);
	}

	private EmployeesTreeNode selected() {
		// The selection is cast to EmployeesTreeNode; a selected item of another type would throw
		// ClassCastException.
		return (EmployeesTreeNode) controller().treeView.getSelectionModel().getSelectedItem();
	}

	private EmployeesTreeNode child(EntryType type) {
		// Returns the first entry of the given type below the test employee's node.
		return find(node("Bob Zeller"), n -> n.getEntryType() == type);
	}

	/** The assessment's file as the stand-in's storage holds it. */
	private String storedAssessment() {
		// Reads the file record by id, then requests its url from the /storage/ part onward
		// through the same API helper.
		String record = api("/v1/files/" + assessment.getId());
		String url = new org.json.JSONObject(record).getString("url");
		return api(url.substring(url.indexOf("/storage/")));
	}
}
