/*
 * Checks the report stage of an assessment: generation with preview pages, the saved PDF and its
 * flowchart drawing, printing, and submitting. The ordered tests share the static assessment and
 * the PDF that the first test writes into the class's temporary directory, which the second test
 * reopens. The breach path is set straight on the model instead of walking the flowchart, and the
 * generated files are read from the report pane's private field by reflection. Submitting is first
 * refused while a breach is unfinished and then allowed once that breach is deleted. After that
 * the server property and the read-only editors are checked.
 */
package com.oe.jca.ui.employees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.bundles.Res;
import com.oe.common.reports.FileCopyTask;
import com.oe.common.util.TaskUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;
import com.oe.jca.ui.ReportPane;
import com.oe.jca.ui.employees.EmployeesTreeEntry.EntryType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.SimpleLongProperty;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report of an investigation of Bob Zeller with one finished breach (procedural rule, human
 * error) and one not walked yet: generated, saved as PDF, printed, then submitted.
 */
@TestMethodOrder(OrderAnnotation.class)
class ReportSubmitTest extends EmployeesTreeRobot {

	/**
	 * Set in the first test and read by the submit test.
	 */
	static AssessmentData assessment;

	/**
	 * Being static, the directory is shared by the whole class, so the PDF saved in the first test
	 * is still there in the second.
	 */
	@TempDir
	static Path files;

	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	@Test
	@Order(1)
	void generatesTheReportWithPreviewPagesAndSavesItAsPdf() throws Exception {
		hire(controller().rootNode, "home.menuitem.new.employee", "Bob", "Zeller", () -> null);
		menu(node("Bob Zeller"), JcaRes.get("home.menuitem.new.investigation"));
		assessment = selected().getValue().getAssessmentData();
		type(lookup("#eventTitleTextField").query(), "Forklift");
		clickOn("#butGotoInvestigation").clickOn("#butAddBreach");
		// The conduct goes in through the risk-or-harm field, though the model's start is set to B
		// just after.
		type(lookup("#riskOrHarm_ConductTextField").query(), "Skipped the lockout");
		// Start and path are set on the FX thread, giving the same end stage, BYYN, that the
		// workflow test reaches by clicking.
		AppHarness.fx(() -> {
			// the flowchart walked as in the workflow test: rule applied, broken, not known
			BreachData breach = assessment.getBreaches().get(0);
			breach.setStart(JcaId.B);
			breach.setPath(JcaId.byPath("BYYN"));
			return null;
		});

		showReport();
		// More than one page-number label means the preview has more than one page.
		assertTrue(lookup(".label-pageno").queryAll().size() > 1);

		// what Save as PDF does with the file chosen
		File pdf = report().get(1);
		File saved = files.resolve("Forklift.pdf").toFile();
		// The copy runs as a background task with a progress property that nothing reads, and it
		// counts as done when the copy reaches the source's length.
		FileCopyTask copy = new FileCopyTask(new SimpleLongProperty(), pdf, saved);
		TaskUtil.start(copy);
		AppHarness.waitFor(() -> saved.length() == pdf.length());
		// ISO-8859-1 maps every byte to one character, so the binary file decodes without error,
		// and its first four bytes must be the PDF header.
		assertTrue(Files.readString(saved.toPath(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	@Order(2)
	void theFlowchartPictureDrawsTheStageBoxes() throws Exception {
		try (PDDocument pdf = PDDocument.load(files.resolve("Forklift.pdf").toFile())) {
			// page 4 holds the breach's flowchart: the walked path's outcome box in its .assessment fill
			BufferedImage page = new PDFRenderer(pdf).renderImageWithDPI(3, 72);
			long outcome = 0;
			for (int x = 0; x < page.getWidth(); x++) {
				for (int y = 0; y < page.getHeight(); y++) {
					// The alpha byte is masked off so only the RGB bits are compared, and only an
					// exact match to that colour is counted.
					outcome += (page.getRGB(x, y) & 0xffffff) == 0xfdf3e1 ? 1 : 0;
				}
			}
			// More than 1000 such pixels shows that a filled box was drawn, not just an edge; the
			// count goes into the failure message.
			assertTrue(outcome > 1000, outcome + " pixels of the outcome box");
		}
	}

	@Test
	@Order(3)
	void printingGoesToThePrintDialog() throws Exception {
		clickOn(Res.get("report.button.print"));
		// headless AWT refuses the platform's print dialog, which a desktop shows here
		DialogPane refused = dialog();
		// The print attempt ends in a dialog whose text names the exception. It is closed with OK
		// so that later tests find no dialog open.
		assertTrue(refused.getContentText().contains("HeadlessException"), refused.getContentText());
		answer(refused, ButtonData.OK_DONE);
	}

	@Test
	@Order(4)
	void submittingIsBlockedByAnUnfinishedBreachThenRecordsTheTimeAndLocksTheEditors() throws Exception {
		// The new-breach menu on the existing breach adds a second breach with no path walked.
		menu(find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.BREACH), JcaRes.get("home.menuitem.new.breach"));
		showReport();
		clickOn(JcaRes.get("report.button.submit"));
		DialogPane blocked = dialog();
		// The message is the bundle's format text with the unfinished breach's default name filled
		// in.
		assertEquals(String.format(JcaRes.get("report.submit.breach.incomplete.message"), JcaRes.get("default.breach.name")), blocked.getContentText());
		answer(blocked, ButtonData.OK_DONE);
		assertFalse(assessment.isSubmitted());

		// Deleting the unfinished breach leaves only the walked one.
		menu(node(JcaRes.get("default.breach.name")), JcaRes.get("home.menuitem.delete.breach"));
		answer(dialog(), ButtonData.OK_DONE);
		showReport();
		// each showing's pane takes the place of the one before
		assertEquals(1, lookup((Node n) -> n instanceof ReportPane).queryAll().size());
		// Taken before the click, so the recorded submit time must be at or after it.
		long before = System.currentTimeMillis();
		clickOn(JcaRes.get("report.button.submit"));
		answer(dialog(), ButtonData.OK_DONE);

		// The server's submitted property for the file is polled until it reads true.
		AppHarness.waitFor(() -> api("/v1/files/" + assessment.getId() + "/properties/submitted").contains("true"));
		assertTrue(assessment.getIncident().getDateSubmit() >= before);
		// The submitted assessment's info editor shows a submit time. Its save button and main
		// content are disabled, and the read-only label is shown.
		select(find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.ASSESSMENT_INFO));
		assertFalse(lookup("#submitDateAndTimeField").queryAs(TextField.class).getText().isEmpty());
		assertTrue(lookup("#butSave").query().isDisabled());
		assertTrue(lookup("#lblReadOnly").query().isVisible());
		assertTrue(lookup("#mainContent").query().isDisabled());
	}

	private EmployeesTreeNode selected() {
		// The selected item is cast to EmployeesTreeNode, the node type the tree holds.
		return (EmployeesTreeNode) controller().treeView.getSelectionModel().getSelectedItem();
	}

	/** Selects the report, which generates it anew, and waits for its preview pages. */
	private void showReport() throws Exception {
		// Selecting the report generates it again. The page numbers are looked for inside the pane
		// shownPane returns, so an older pane cannot satisfy the wait.
		select(find(node("Bob Zeller"), n -> n.getEntryType() == EntryType.REPORT));
		AppHarness.waitFor(() -> from(shownPane()).lookup(".label-pageno").tryQuery().isPresent());
		awaitIdle();
	}

	/** The report pane, which the report editor adds after its own children. */
	private ReportPane shownPane() {
		// Any ReportPane leads to their common parent, and its last child is taken as the newest
		// pane.
		List<Node> stacked = lookup(n -> n instanceof ReportPane).query().getParent().getChildrenUnmodifiable();
		return (ReportPane) stacked.get(stacked.size() - 1);
	}

	/** The Word and PDF files the shown report pane generated. */
	@SuppressWarnings("unchecked")
	private List<File> report() throws Exception {
		ReportPane pane = shownPane();
		// fileResults is private, so it is opened with setAccessible before it is read.
		Field field = ReportPane.class.getDeclaredField("fileResults");
		field.setAccessible(true);
		return (List<File>) field.get(pane);
	}
}
