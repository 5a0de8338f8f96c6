/*
 * Drives the data tasks directly, and the Import All dialog through the UI, checking results
 * through the admin API that AppHarness.api reaches. The tests run in their declared order and
 * share state. The first uploads Gina and Hugo, writes an assessment for each and exports
 * everything into the static export folder. Later tests import that folder again, append a row to
 * it and compare it with fresh exports. Tasks run synchronously on the test thread through run,
 * while UI imports run in the background and are awaited by polling the API in assertImported. The
 * helpers people, assessments and managerOf each send a fresh GET request, so they always see the
 * latest server state.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.model.ClientDocumentId;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AccountUser;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.Incident;
import com.oe.jca.model.Investigation;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.tasks.AllExportTask;
import com.oe.jca.tasks.AssessmentReadFromFileTask;
import com.oe.jca.tasks.AssessmentSaveToFileTask;
import com.oe.jca.tasks.AssessmentWriteTask;
import com.oe.jca.tasks.EmployeeListAllTask;
import com.oe.jca.tasks.UsersCreateFromCsvTask;
import com.oe.jca.util.EmailGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

/**
 * Developer tools (upload a CSV, export all, an assessment saved to a .jca.xml file and read back
 * under another employee) and bulk data (the export imported again with each e-mail strategy).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataToolsJobsTest extends FxRobot {
	/**
	 * Column order of every CSV written here; the export check splits each row on commas and takes
	 * the first field, so the e-mail must stay first.
	 */
	private static final String HEADER = "Email,First Name,Last Name,Title,Manager,Is Manager,Department,Employee Number,Date Hired,Organization,Location,Role\n";
	/**
	 * Set only by the first test and read by the import tests, so running a later test on its own
	 * leaves it null.
	 */
	private static Path export;

	@BeforeAll
	static void start() throws Exception {
		AppHarness.startWithoutSignInPeople();
		// The launch enables dev tools and auto login, and setup waits until the dev button shows,
		// so every test starts in the signed-in main window.
		AppHarness.launch(AppHarness.BEHIND_LICENCE, AppHarness.AUTOLOGIN, "feature.devtools=true");
		AppHarness.waitFor(() -> AppHarness.showing(new FxRobot().lookup("#btnDev").tryQuery().orElse(null)));
	}

	/**
	 * Runs the task on the calling thread rather than on a background executor, so it has finished
	 * by the time get is called; get then returns its value or rethrows its failure wrapped in an
	 * ExecutionException, which fails the test.
	 */
	private static <T> T run(Task<T> task) throws Exception {
		task.run();
		return task.get();
	}

	/** E-mail → the stand-in's person, for every person. */
	private static java.util.Map<String, JSONObject> people() {
		// Fetches the whole list again as the admin on every call; Collectors.toMap throws if two
		// people share an e-mail.
		JSONArray all = new JSONArray(AppHarness.api("admin@example.com", "admin1234", "GET", "/v1/people", null));
		return all.toList().stream().map(p -> new JSONObject((java.util.Map<?, ?>) p))
				.collect(Collectors.toMap(p -> p.getString("email"), p -> p));
	}

	private static int assessments(String email) {
		// Throws a NullPointerException when the e-mail is not yet a person, which is why
		// assertImported checks containsKey before calling this.
		long id = people().get(email).getLong("id");
		return new JSONArray(AppHarness.api("admin@example.com", "admin1234", "GET", "/v1/files/jcas?person_id=" + id, null)).length();
	}

	private static String managerOf(String email) {
		JSONArray managers = people().get(email).getJSONArray("managers");
		// Only the first listed manager is returned; an empty string means no manager, as for
		// Gina, whose Manager column is empty.
		return managers.isEmpty() ? "" : managers.getJSONObject(0).getString("email");
	}

	@Test
	@Order(1)
	void devToolsUploadACsvExportAllAndReadASavedAssessmentBackUnderAnotherEmployee() throws Exception {
		// Temporary folders are created under the harness home, so every file the tasks read and
		// write stays inside that directory.
		Path upload = Files.createTempDirectory(AppHarness.home, "upload");
		Files.writeString(upload.resolve("team.csv"), HEADER + "gina@example.net,Gina,Green,Head of Ops,,true,Operations,E1,-,Acme,Leeds,Manager\n"
				+ "hugo@example.net,Hugo,Hill,Driver,gina@example.net,false,Operations,E2,-,Acme,Leeds,Auditor\n");
		Files.createDirectories(upload.resolve("hugo@example.net"));
		// A folder named after an employee's e-mail holds photo.txt; the export check further down
		// expects this exact text back in Hugo's exported folder, so the upload has to carry it to
		// the server.
		Files.writeString(upload.resolve("hugo@example.net/photo.txt"), "/9j/4AAQSkZJRg==");
		// DevEditor.doUpload with the chosen file
		run(new UsersCreateFromCsvTask(upload.resolve("team.csv").toFile(), new EmailGenerator(EmailGenerator.Strategy.NO_CHANGE)));
		// The Manager column is resolved against another row of the same file, so Hugo's manager
		// is Gina's address.
		assertEquals("gina@example.net", managerOf("hugo@example.net"));

		List<EmployeeInfo> employees = run(new EmployeeListAllTask());
		AssessmentData data = new AssessmentData();
		// The document id is built from the data's own server file name, which gives the new
		// assessment an id before it is ever written.
		data.setClientDocumentId(new ClientDocumentId(data.getServerFileName()));
		data.documentSetName("Spill in aisle 4");
		data.setEmployeeInfo(EmployeeInfo.findByEmail(employees, "hugo@example.net"));
		data.setIncident(new Incident());
		data.setInvestigation(new Investigation());
		// The document must be registered because the save-to-file task below is given only its
		// id.
		JcaDocumentManager.inst().put(data.getClientDocumentId(), data);
		// Writes Hugo's assessment to the server; by the second test this is the first of the two
		// he owns.
		run(new AssessmentWriteTask(data));

		// the tree's "Save Assessment As..." and, on Gina, "Read Assessment From..." with the chosen file
		File file = AppHarness.home.resolve("spill.jca.xml").toFile();
		run(new AssessmentSaveToFileTask(data.getClientDocumentId(), file));
		// Reading the file back yields a separate AssessmentData whose name must survive the round
		// trip; it is then moved to Gina and written, so Gina ends up with exactly one assessment.
		AssessmentData copy = run(new AssessmentReadFromFileTask(file));
		assertEquals("Spill in aisle 4", copy.getDoc().getName());
		copy.setEmployeeInfo(EmployeeInfo.findByEmail(employees, "gina@example.net"));
		run(new AssessmentWriteTask(copy));
		assertEquals(1, assessments("gina@example.net"));

		// DevEditor.doExportAll with the chosen folder
		export = Files.createTempDirectory(AppHarness.home, "export");
		// Exports every employee into the shared folder: employees.csv, plus one folder per e-mail
		// holding the photo and each assessment as a .jca.xml file.
		run(new AllExportTask(export.toFile()));
		List<String> rows = Files.readAllLines(export.resolve("employees.csv"));
		// the account admin who exports is not among the rows
		assertEquals(List.of("gina@example.net", "hugo@example.net"),
				rows.stream().skip(1).map(r -> r.split(",")[0]).sorted().collect(Collectors.toList()));
		assertEquals("/9j/4AAQSkZJRg==", Files.readString(export.resolve("hugo@example.net/photo.txt")));
		// Each person owns one assessment at this point, Hugo's original and Gina's copy, so each
		// folder holds exactly one .jca.xml file.
		assertEquals(1, Files.list(export.resolve("hugo@example.net")).filter(f -> f.toString().endsWith(".jca.xml")).count());
		assertEquals(1, Files.list(export.resolve("gina@example.net")).filter(f -> f.toString().endsWith(".jca.xml")).count());
	}

	/** Employees → Import All... with the strategy's toggle, settings, the export folder, sending and approving. */
	private DialogPane importAll(String strategyKey, String... fields) throws Exception {
		ToggleButton strategy = openImportAll(strategyKey);
		// The strategy toggle is clicked only when it is not yet selected, so the chosen strategy
		// always ends up on.
		if (!strategy.isSelected()) {
			clickOn(strategy);
		}
		// fields alternate a selector and its text, for example "#tfUnique" then ".x"; an odd
		// count would index past the end of the array.
		for (int i = 0; i < fields.length; i += 2) {
			TextField field = lookup(fields[i]).queryAs(TextField.class);
			// The field is cleared on the FX thread and the text is then typed by the robot, so an
			// empty value simply leaves the field empty.
			AppHarness.fx(() -> {
				field.clear();
				return null;
			});
			clickOn(field).write(fields[i + 1]);
		}
		TextField folder = lookup("#tfImportDir").queryAs(TextField.class);
		// The folder is set directly instead of through a chooser, and points at the export
		// written by the first test.
		AppHarness.fx(() -> {
			folder.setText(export.toString());
			return null;
		});
		// Sending and approving are forced on; clicking a box that is already ticked would untick
		// it.
		for (String box : List.of("#chkSend", "#chkApprove")) {
			if (!lookup(box).queryAs(CheckBox.class).isSelected()) {
				clickOn(box);
			}
		}
		// The dialog is returned so a caller can handle a validation error and press OK on the
		// same dialog again.
		DialogPane dialog = generatorDialog();
		clickOn(dialog.lookupButton(ButtonType.OK));
		return dialog;
	}

	private DialogPane generatorDialog() {
		// The generator dialog is told apart from any other dialog pane by its
		// EmailGeneratorConfigPane content.
		return lookup((DialogPane p) -> p.getContent() instanceof EmailGeneratorConfigPane).query();
	}

	/** Employees → Import All...; returns the strategy's toggle. */
	private ToggleButton openImportAll(String strategyKey) throws Exception {
		// Takes the first showing row of the tree table and clicks it to select it before the menu
		// is requested.
		TreeTableRow<?> root = lookup((TreeTableRow<?> r) -> r.getIndex() == 0 && AppHarness.showing(r)).queryAs(TreeTableRow.class);
		clickOn(root);
		// the headless robot's right button raises no context-menu request: the request is fired as a right click fires it
		javafx.geometry.Point2D at = root.localToScreen(10, 5);
		AppHarness.fx(() -> {
			root.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 10, 5, at.getX(), at.getY(), false, null));
			return null;
		});
		// The menu opens asynchronously, so its item is awaited before it is clicked by its
		// localized text.
		AppHarness.waitFor(() -> lookup(JcaRes.get("home.menuitem.import.all")).tryQuery().isPresent());
		clickOn(JcaRes.get("home.menuitem.import.all"));
		// The strategy toggle is found by matching its text to the localized label for
		// strategyKey.
		return lookup((ToggleButton t) -> JcaRes.get(strategyKey).equals(t.getText())).queryAs(ToggleButton.class);
	}

	private void assertImported(String gina, String hugo) throws Exception {
		// The import runs in the background, so this polls until Hugo's new address exists and
		// owns at least one assessment; checking containsKey first stops assessments from throwing
		// on a person who is still missing.
		AppHarness.waitFor(() -> people().containsKey(hugo) && assessments(hugo) >= 1);
		assertEquals(gina, managerOf(hugo));
		// The photo from the export folder must arrive on the person as base64.
		assertTrue(people().get(hugo).getString("photo_base64").startsWith("/9j/"));
		// Gina's new address must also appear among the users in state user_exists, since sending
		// and approving were ticked.
		JSONArray users = new JSONArray(AppHarness.api("admin@example.com", "admin1234", "GET", "/v1/users", null));
		assertTrue(users.toList().stream().map(u -> new JSONObject((java.util.Map<?, ?>) u))
				.anyMatch(u -> u.getString("email").equals(gina) && u.getString("state").equals("user_exists")));
	}

	@Test
	@Order(2)
	void bulkDataImportsTheExportWithEachEmailStrategyAndRefusesIncompleteSettings() throws Exception {
		importAll("email.generator.config.unique", "#tfUnique", ".x");
		assertImported("gina.x@example.net", "hugo.x@example.net");

		// The substitution strategy replaces "@example.net" with "@sub.example" in each address.
		importAll("email.generator.config.sub", "#tfSubSearch", "@example.net", "#tfSubReplace", "@sub.example");
		assertImported("gina@sub.example", "hugo@sub.example");

		// The prefix strategy with an empty prefix must be refused: OK leaves the generator dialog
		// open and shows an error dialog beside it.
		DialogPane dialog = importAll("email.generator.config.prefix", "#tfPrefix", "", "#tfSuffix", "example.org");
		// The error is whichever showing dialog pane is not the generator dialog.
		DialogPane error = lookup((DialogPane p) -> p != dialog && AppHarness.showing(p)).query();
		assertEquals(JcaRes.get("email.generator.error.no.prefix"), error.getContentText().trim());
		clickOn(error.lookupButton(ButtonType.OK));
		// Once the prefix is filled in, OK is pressed again on the same dialog, and the numbered
		// addresses staff1 and staff2 are expected for Gina and Hugo.
		clickOn(lookup("#tfPrefix").queryAs(TextField.class)).write("staff");
		clickOn(dialog.lookupButton(ButtonType.OK));
		assertImported("staff1@example.org", "staff2@example.org");

		// No change keeps the original addresses, so no people are added and Hugo's exported
		// assessment is added as his second one.
		importAll("email.generator.config.none");
		AppHarness.waitFor(() -> assessments("hugo@example.net") == 2);
		// Three people existed before these imports, and each of the three strategies that change
		// addresses added Gina and Hugo under new ones: 3 + 2 × 3.
		assertEquals(3 + 6, people().size());

		// the chosen strategy clicked again: no error, and the generator keeps it
		clickOn(openImportAll("email.generator.config.none"));
		assertFalse(lookup(JcaRes.get("app.unexpected.error.header")).tryQuery().isPresent());
		clickOn(generatorDialog().lookupButton(ButtonType.CANCEL));
	}

	@Test
	@Order(3)
	void anImportWithApprovalTakesARowWithoutARole() throws Exception {
		// Appends a row with no header line, a role of "-" and Gina as manager; with approval on,
		// Ivy must still be imported.
		Files.writeString(export.resolve("employees.csv"), "ivy@example.net,Ivy,Ink,Clerk,gina@example.net,false,Operations,E3,-,Acme,Leeds,-\n",
				StandardOpenOption.APPEND);
		importAll("email.generator.config.unique", "#tfUnique", ".y");
		assertImported("gina.y@example.net", "hugo.y@example.net");
		// Ivy's manager is rewritten with the same ".y" suffix.
		assertEquals("gina.y@example.net", managerOf("ivy.y@example.net"));
	}

	@Test
	@Order(4)
	void theExportKeepsATitleWithACommaAndWritesARoleTheRolesLackAsNone() throws Exception {
		// Creates a person straight through the API, with a title that holds a comma and quotes
		// and with role_id 99.
		AppHarness.api("admin@example.com", "admin1234", "POST", "/v1/people", new JSONObject().put("email", "jo@example.net")
				.put("first_name", "Jo").put("last_name", "Quinn").put("title", "Lead, \"B\" shift").put("role_id", 99).toString());
		Path again = Files.createTempDirectory(AppHarness.home, "export");
		run(new AllExportTask(again.toFile()));
		// the rows as Import All reads them
		AccountUser jo = AccountUser.findAccountUserByEmail("jo@example.net", AccountUser.fromFile(again.resolve("employees.csv").toFile()));
		// The comma and the quotes survive only if the export quotes the field; otherwise the
		// title would split across columns.
		assertEquals("Lead, \"B\" shift", jo.getTitle());
		// A role id with no matching role comes back as an empty role.
		assertEquals("", jo.getRole());
	}

	@Test
	@Order(5)
	void devToolsUploadTakesAnEmployeeUnderATeamLeadWithoutTheManagerRoleAndAFileWithoutRows() throws Exception {
		Path upload = Files.createTempDirectory(AppHarness.home, "upload");
		// Lou is a team lead with the Auditor role rather than Manager, yet Max names Lou as
		// manager, and the link must still be made.
		Files.writeString(upload.resolve("team.csv"), HEADER + "kim@example.net,Kim,King,Head of Sales,,true,Sales,E4,-,Acme,Leeds,Manager\n"
				+ "lou@example.net,Lou,Lane,Team Lead,kim@example.net,false,Sales,E5,-,Acme,Leeds,Auditor\n"
				+ "max@example.net,Max,Moor,Rep,lou@example.net,false,Sales,E6,-,Acme,Leeds,Auditor\n");
		run(new UsersCreateFromCsvTask(upload.resolve("team.csv").toFile(), new EmailGenerator(EmailGenerator.Strategy.NO_CHANGE)));
		assertEquals("lou@example.net", managerOf("max@example.net"));

		// A file that holds only the header: the test fails only if run rethrows a failure from
		// the task.
		Files.writeString(upload.resolve("team.csv"), HEADER);
		run(new UsersCreateFromCsvTask(upload.resolve("team.csv").toFile(), new EmailGenerator(EmailGenerator.Strategy.NO_CHANGE)));
	}

	@Test
	@Order(6)
	void exportAllSkipsAnAssessmentWhoseContentIsMissing() throws Exception {
		// a record whose upload never came, as a save cut off after creating it leaves one
		AppHarness.api("admin@example.com", "admin1234", "POST", "/v1/files/create_jca", "name=Lost&person_id=" + people().get("gina@example.net").getLong("id"));
		Path again = Files.createTempDirectory(AppHarness.home, "export");
		run(new AllExportTask(again.toFile()));
		// The count is taken after the record exists, so it includes the empty one, and the export
		// must write exactly one file fewer.
		assertEquals(assessments("gina@example.net") - 1, Files.list(again.resolve("gina@example.net")).filter(f -> f.toString().endsWith(".jca.xml")).count());
	}
}
