/*
 * Exercises the Settings screen against the stub server, checking each change both on screen and
 * through REST calls made with a fixed administrator account. admin wraps AppHarness.api for those
 * calls. role and privileges read the role list, and property reads one global property; each
 * scans the returned JSON array in order. The tests run in sequence on one session: the first logs
 * in and opens Settings, and the role and forms tests then switch tabs on that open screen.
 */
package com.oe.jca.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.model.Privilege;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

/** Header → Settings: company name and logo, roles and their privileges, the forms tab. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsJobsTest extends FxRobot {
	/** A 2×1 PNG as Base64. */
	private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABAQMAAADO7O3JAAAAA1BMVEX/AAAZ4gk3AAAACklEQVQI12NgAAAAAgAB4iG8MwAAAABJRU5ErkJggg==";

	@BeforeAll
	static void start() throws Exception {
		AppHarness.launch(AppHarness.BEHIND_LICENCE);
	}

	/**
	 * All helper requests go through this one account, so they show what the server stored,
	 * independent of the UI session.
	 */
	private static String admin(String method, String path, String json) {
		return AppHarness.api("admin@example.com", "admin1234", method, path, json);
	}

	/**
	 * Returns the first role whose name matches exactly, or null when none does; the deletion
	 * checks rely on that null.
	 */
	private static JSONObject role(String name) {
		JSONArray roles = new JSONArray(admin("GET", "/v1/roles", null));
		for (int i = 0; i < roles.length(); i++) {
			if (roles.getJSONObject(i).getString("name").equals(name)) {
				return roles.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<String> privileges(JSONObject role) {
		// After toList each privilege entry is a Map, so only its name is kept; the order follows
		// the server's array.
		return role.getJSONArray("privileges").toList().stream().map(p -> (String) ((java.util.Map<?, ?>) p).get("name"))
				.collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void companyNameAndLogoAreSavedAndShownInTheHeader() throws Exception {
		// The logo is stored through the API before login, so the header shows it from the start.
		admin("PUT", "/v1/global_properties", new JSONObject().put("company_logo", LOGO).toString());
		AppHarness.login(this, "admin@example.com", "admin1234");
		ImageView headerLogo = lookup("#companyLogo").match(AppHarness::showing).queryAs(ImageView.class);
		// The image loads asynchronously, so its width is polled; 2 is the logo's pixel width.
		AppHarness.waitFor(() -> headerLogo.getImage().getWidth() == 2);

		clickOn("#btnSettings");
		TextField name = lookup("#companyTextfield").queryAs(TextField.class);
		AppHarness.waitFor(() -> AppHarness.showing(name));
		clickOn(name).write("Acme Ltd");
		clickOn(AppHarness.button(this, JcaRes.get("settings.general.logo.clear")));
		clickOn(AppHarness.button(this, JcaRes.get("button.save")));

		Hyperlink company = lookup("#companyHyperlink").queryAs(Hyperlink.class);
		// Waits until the header shows the new name and its image is no longer 2 pixels wide,
		// which proves the header took the saved values.
		AppHarness.waitFor(() -> "Acme Ltd".equals(company.getText()) && headerLogo.getImage().getWidth() != 2);
		assertEquals("Acme Ltd", property("company_name"));
		// A cleared logo is stored as an empty string rather than removed, so property returns ""
		// and not null.
		assertEquals("", property("company_logo"));

		// emptied and saved again in the same visit
		AppHarness.fx(() -> {
			// TextField.clear must run on the FX thread, hence the fx wrapper.
			name.clear();
			return null;
		});
		clickOn(AppHarness.button(this, JcaRes.get("button.save")));
		// Polled because the save reaches the server asynchronously.
		AppHarness.waitFor(() -> property("company_name").isEmpty());
	}

	/** The stand-in's global property. */
	private static String property(String key) {
		JSONArray props = new JSONArray(admin("GET", "/v1/global_properties", null));
		for (int i = 0; i < props.length(); i++) {
			if (props.getJSONObject(i).getString("key").equals(key)) {
				return props.getJSONObject(i).getString("string_value");
			}
		}
		return null;
	}

	@Test
	@Order(2)
	@SuppressWarnings("unchecked")
	void rolesAreAddedTheirPrivilegesTickedAndUntickedAndOneDeletedButNotTheSuperuser() throws Exception {
		clickOn(JcaRes.get("system.settings.tab.role"));
		ListView<Object> roles = lookup(".list-view").match(AppHarness::showing).queryListView();
		// Five roles exist at the start, and the same count must return once the added role is
		// deleted.
		AppHarness.waitFor(() -> roles.getItems().size() == 5);
		// The add and delete buttons are taken from the second child of the list's parent: add is
		// first and delete is second.
		HBox buttons = (HBox) roles.getParent().getChildrenUnmodifiable().get(1);

		clickOn(buttons.getChildren().get(0));
		clickOn(lookup(".dialog-pane .text-field").queryAs(TextField.class)).write("Reviewer");
		clickOn(lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(ButtonType.OK));
		// The new role becomes the selection once OK creates it, and the privilege checkboxes
		// below act on that selection.
		AppHarness.waitFor(() -> roles.getSelectionModel().getSelectedItem() != null
				&& roles.getSelectionModel().getSelectedItem().toString().equals("Reviewer"));

		// Checkboxes are found by the privilege stored in their user data, not by their label
		// text.
		CheckBox read = lookup((CheckBox c) -> c.getUserData() == Privilege.JCA_READ_DIRECT).query();
		CheckBox tags = lookup((CheckBox c) -> c.getUserData() == Privilege.TAG_APPROVE).query();
		clickOn(read);
		AppHarness.waitFor(() -> !read.isDisabled());
		// Each click is checked on the server: ticking read, then tags, then unticking read must
		// leave only the tag privilege.
		AppHarness.waitFor(() -> privileges(role("Reviewer")).equals(List.of("JCA_READ_DIRECT")));
		clickOn(tags);
		AppHarness.waitFor(() -> privileges(role("Reviewer")).size() == 2);
		clickOn(read);
		AppHarness.waitFor(() -> privileges(role("Reviewer")).equals(List.of("TAG_APPROVE")));

		clickOn(buttons.getChildren().get(1));
		// Deleting the selected role brings the count back to 5 and removes the role from the
		// server.
		AppHarness.waitFor(() -> roles.getItems().size() == 5 && role("Reviewer") == null);

		AppHarness.fx(() -> {
			// The superuser role is selected on the FX thread, picking the first item whose text
			// matches.
			roles.getSelectionModel().select(roles.getItems().filtered(r -> r.toString().equals("Superuser")).get(0));
			return null;
		});
		clickOn(buttons.getChildren().get(1));
		DialogPane info = lookup(".dialog-pane").queryAs(DialogPane.class);
		// Delete on the superuser shows an information dialog naming the role instead of deleting
		// it, and the role must still exist afterwards.
		assertTrue(info.getContentText().startsWith("Superuser"));
		clickOn(info.lookupButton(ButtonType.OK));
		assertNotNull(role("Superuser"));
	}

	@Test
	@Order(3)
	void theFormsTabListsItsFields() {
		clickOn(JcaRes.get("system.settings.tab.form"));
		ListView<String> fields = lookup(".list-view").match(AppHarness::showing).queryListView();
		// The forms tab lists exactly these three fields, in this order.
		assertEquals(List.of(JcaRes.get("system.settings.form.field.organization"), JcaRes.get("system.settings.form.field.location"),
				JcaRes.get("system.settings.form.field.department")), fields.getItems());
	}
}
