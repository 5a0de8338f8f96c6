/*
 * Drives the messenger screens of the running App with TestFX in a fixed order, each test
 * continuing from the screen and server data the previous one left. The class setup signs no one
 * in. It creates Bob, sets his password through a reset token and has him send twelve messages to
 * recipient 1. The tests read the shown list through the shared InboxController's model and check
 * server effects through the administrator's message list.
 */
package com.oe.jca.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.compose.AutocompletionTextField;
import com.oe.jca.messenger.compose.ComposeMessageView;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Orientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;

/**
 * Header → Messages after a password sign-in: the inbox with its folders, filter, sorting, paging,
 * stars, trash, restore and delete forever; compose, reply and draft; the recipient's inbox.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessengerJobsTest extends FxRobot {
	/**
	 * Set by the first test and replaced after the switch to Bob in test 4; every later test
	 * relies on it.
	 */
	private static InboxController inbox;

	@BeforeAll
	static void start() throws Exception {
		AppHarness.launch(AppHarness.BEHIND_LICENCE);
		// Bob has role id 2 and the person with id 1 as his manager.
		AppHarness.api("admin@example.com", "admin1234", "POST", "/v1/people",
				"{\"first_name\":\"Bob\",\"last_name\":\"Brown\",\"email\":\"bob@example.com\",\"role_id\":2,\"managers\":[{\"id\":1}]}");
		AppHarness.api("admin@example.com", "admin1234", "PUT", "/v1/users/password_reset", "email=bob@example.com");
		// The reset token is read from the stub, so Bob's password is set without any e-mail.
		String token = AppHarness.stub.lastResetToken("bob@example.com");
		AppHarness.api("admin@example.com", "admin1234", "PUT", "/v1/users/set_password",
				"token=" + token + "&email=bob@example.com&password=bob12345");
		// Twelve subjects, so that ten per page leaves two on a second page and "Report 10" and
		// "Report 11" sort as text among the single digits.
		for (String subject : List.of("Lunch", "Report 1", "Report 2", "Report 3", "Report 4", "Report 5", "Report 6", "Report 7",
				"Report 8", "Report 9", "Report 10", "Report 11")) {
			// Each message goes to recipient 1, whose inbox the first test opens as the
			// administrator.
			bob("POST", "/v1/messages", new JSONObject().put("subject", subject).put("message", "About " + subject)
					.put("recipients", new JSONArray().put(new JSONObject().put("recipient_id", 1))).toString());
		}
	}

	private static String bob(String method, String path, String json) {
		return AppHarness.api("bob@example.com", "bob12345", method, path, json);
	}

	/** The stand-in's messages as the admin sees them, by subject. */
	private static List<JSONObject> adminMessages() {
		JSONArray list = new JSONObject(AppHarness.api("admin@example.com", "admin1234", "GET", "/v1/messages?include_archived=true", null))
				.getJSONArray("messages");
		// toList turns the JSON array into maps, which are wrapped back as JSONObjects.
		return list.toList().stream().map(m -> new JSONObject((java.util.Map<?, ?>) m)).collect(Collectors.toList());
	}

	private static JSONObject adminMessage(String subject) {
		// Null when no message has that subject, e.g. after it was deleted forever.
		return adminMessages().stream().filter(m -> m.getString("subject").equals(subject)).findFirst().orElse(null);
	}

	private List<String> titles() {
		return inbox.getModel().getDisplayedMessages().stream().map(Message::getMessageTitle).collect(Collectors.toList());
	}

	private void folder(String key) {
		// Folders are found by their localized label, so this follows the resource bundle's texts.
		clickOn(lookup((ToggleButton t) -> JcaRes.get(key).equals(t.getText())).queryAs(ToggleButton.class));
	}

	private void clickCell(TableColumn<?, ?> column, int row) {
		clickOn(lookup((TableCell<?, ?> c) -> c.getTableColumn() == column && c.getIndex() == row).queryAs(TableCell.class));
	}

	@Test
	@Order(1)
	void afterAPasswordLoginTheInboxListsTheStandInsMessages() throws Exception {
		AppHarness.login(this, "admin@example.com", "admin1234");
		clickOn("#btnMessages");
		AppHarness.waitFor(() -> lookup((InboxController c) -> AppHarness.showing(c)).tryQuery().isPresent());
		inbox = lookup((InboxController c) -> AppHarness.showing(c)).query();
		// All twelve fit on one page at the starting page size.
		AppHarness.waitFor(() -> titles().size() == 12);
		assertEquals("Bob Brown", inbox.getModel().getDisplayedMessages().get(0).getDisplayedSender());
		// the date is the server's, to the millisecond (its fraction is in microseconds)
		Message lunch = inbox.getModel().getDisplayedMessages().stream().filter(m -> m.getMessageTitle().equals("Lunch")).findFirst().get();
		assertEquals(OffsetDateTime.parse(adminMessage("Lunch").getString("sent_at_iso8601")).toInstant().toEpochMilli(),
				lunch.getDisplayedDate().getTime());
		assertTrue(inbox.getSenderColumn().getWidth() > 100 && inbox.getDateColumn().getWidth() > 100);
	}

	@Test
	@Order(2)
	void theFilterSortingPagingStarsAndFavouritesWork() throws Exception {
		// Lower-case "lunch" still matches, so the filter ignores case.
		clickOn(inbox.getFilterField()).write("lunch");
		AppHarness.waitFor(() -> titles().equals(List.of("Lunch")));
		AppHarness.fx(() -> {
			// Cleared on the FX thread so the full list returns before sorting.
			inbox.getFilterField().clear();
			return null;
		});

		Label subject = lookup((Label l) -> JcaRes.get("messenger.inbox.table.header.title").equals(l.getText())).query();
		clickOn(subject);
		// The first click sorts subjects ascending as text: Lunch, Report 1, Report 10, Report 11,
		// Report 2 and so on.
		AppHarness.waitFor(() -> titles().get(0).equals("Lunch"));
		clickOn(subject);
		// The second click reverses the order: Report 9 down to Report 2, then Report 11, Report
		// 10, Report 1, Lunch.
		AppHarness.waitFor(() -> titles().get(0).equals("Report 9"));

		clickOn(inbox.getDecreaseMessagesPerPageButton());
		// One step down leaves ten rows, so the twelve messages now span two pages.
		AppHarness.waitFor(() -> titles().size() == 10);
		clickOn(inbox.getIncreasePageNumberButton());
		// Page 2 holds the last two of the descending order.
		AppHarness.waitFor(() -> titles().equals(List.of("Report 1", "Lunch")));
		assertEquals("Page 2 of 2", inbox.getPageNumber().getText());
		clickOn(inbox.getDecreasePageNumberButton());
		AppHarness.waitFor(() -> titles().get(0).equals("Report 9"));

		clickCell(inbox.getStarredColumn(), 0);
		// Row 0 is Report 9; starring it sets favorite_rating to 1 on the server's recipient
		// entry.
		AppHarness.waitFor(() -> adminMessage("Report 9").getJSONArray("recipients").getJSONObject(0).optInt("favorite_rating") == 1);
		folder("messenger.folder.favorite");
		AppHarness.waitFor(() -> titles().equals(List.of("Report 9")));
		folder("messenger.folder.inbox");
		AppHarness.waitFor(() -> titles().size() == 10);
	}

	@Test
	@Order(3)
	void selectedMessagesAreTrashedRestoredAndDeletedForever() throws Exception {
		// Rows 0 and 1 are Report 9 and Report 8 in the descending subject order.
		clickCell(inbox.getIsSelectedColumn(), 0);
		clickCell(inbox.getIsSelectedColumn(), 1);
		clickOn(inbox.getTrashMessagesButton());
		// Trashing sets archived_at on the server instead of removing the message.
		AppHarness.waitFor(() -> !adminMessage("Report 8").getJSONArray("recipients").getJSONObject(0).isNull("archived_at_iso8601"));
		AppHarness.waitFor(() -> titles().get(0).equals("Report 7"));

		folder("messenger.folder.deleted");
		AppHarness.waitFor(() -> titles().equals(List.of("Report 9", "Report 8")));
		clickCell(inbox.getIsSelectedColumn(), 0);
		// Restoring row 0 returns Report 9 to the inbox and leaves Report 8 alone in the folder.
		clickOn(inbox.getRestoreMessagesButton());
		AppHarness.waitFor(() -> titles().equals(List.of("Report 8")));
		clickCell(inbox.getIsSelectedColumn(), 0);
		clickOn(inbox.getDeleteForeverButton());
		AppHarness.waitFor(() -> titles().isEmpty());
		// Only the message deleted forever leaves the server, 12 minus 1; include_archived counts
		// the trashed ones too.
		assertEquals(11, adminMessages().size());
		folder("messenger.folder.inbox");
		AppHarness.waitFor(() -> titles().contains("Report 9"));
	}

	@Test
	@Order(4)
	void aMessageIsComposedAndSentAReplySavedAsDraftAndTheRecipientSeesTheMessage() throws Exception {
		clickOn(AppHarness.button(this, JcaRes.get("messenger.compose")));
		AppHarness.waitFor(() -> lookup((ComposeMessageView v) -> AppHarness.showing(v)).tryQuery().isPresent());
		ComposeMessageView compose = lookup((ComposeMessageView v) -> AppHarness.showing(v)).query();
		// a fresh Compose has no title, body or recipient, so neither Send nor Save Draft is on
		assertTrue(compose.getSendMessageButton().isDisable() && compose.getSaveDraftButton().isDisable());
		// Typing part of the name opens the completion menu, whose first item is picked as the
		// recipient.
		clickOn(lookup((AutocompletionTextField t) -> AppHarness.showing(t)).queryAs(AutocompletionTextField.class)).write("bob");
		clickOn(lookup(".context-menu .menu-item").queryAs(javafx.scene.Node.class));
		clickOn(compose.getTitleField()).write("Hello Bob");
		clickOn(compose.getMessageBody()).write("First message from Ada");
		clickOn(compose.getSendMessageButton());
		AppHarness.waitFor(() -> AppHarness.showing(inbox));
		// Bob's own message list shows that the server stored the message for him.
		assertTrue(bob("GET", "/v1/messages", null).contains("First message from Ada"));

		folder("messenger.folder.inbox");
		// Lunch is last in the descending order, on page 2 at ten per page; a larger page brings
		// it onto the shown page.
		clickOn(inbox.getIncreaseMessagesPerPageButton());
		AppHarness.waitFor(() -> titles().contains("Lunch"));
		int row = titles().indexOf("Lunch");
		clickOn(lookup((TableCell<?, ?> c) -> c.getTableColumn() == inbox.getTitleColumn() && c.getIndex() == row)
				.queryAs(TableCell.class)).doubleClickOn(MouseButton.PRIMARY);
		AppHarness.waitFor(() -> lookup((ComposeMessageView v) -> AppHarness.showing(v)).tryQuery().isPresent());
		ComposeMessageView reply = lookup((ComposeMessageView v) -> AppHarness.showing(v)).query();
		assertEquals("Lunch", reply.getTitleField().getText());
		// The reply carries the original subject, and Save Draft is on while Send is still off.
		assertTrue(reply.getSendMessageButton().isDisable() && !reply.getSaveDraftButton().isDisable());
		clickOn(reply.getMessageBody()).write("Noon suits me");
		clickOn(reply.getSaveDraftButton());
		AppHarness.waitFor(() -> AppHarness.showing(inbox));
		// Opening the message for the reply marked it read on the server.
		assertTrue(!adminMessage("Lunch").getJSONArray("recipients").getJSONObject(0).isNull("read_at_iso8601"));

		folder("messenger.folder.draft");
		AppHarness.waitFor(() -> titles().equals(List.of("Lunch")));
		folder("messenger.folder.sent");
		AppHarness.waitFor(() -> titles().equals(List.of("Hello Bob")));
		clickOn(inbox.getIncreaseMessagesPerPageButton());

		clickOn(AppHarness.button(this, JcaRes.get("header.logout")));
		// The logout confirmation is answered with OK before Bob signs in on the same screens.
		clickOn(lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(ButtonType.OK));
		AppHarness.login(this, "bob@example.com", "bob12345");
		clickOn("#btnMessages");
		AppHarness.waitFor(() -> lookup((InboxController c) -> AppHarness.showing(c)).tryQuery().isPresent());
		inbox = lookup((InboxController c) -> AppHarness.showing(c)).query();
		// opens on the inbox with the page size of a fresh start
		assertTrue(inbox.getInboxButton().isSelected());
		assertEquals("20 per page", inbox.getMessagesPerPage().getText());
		// Bob's inbox holds only the message the administrator sent him.
		AppHarness.waitFor(() -> titles().equals(List.of("Hello Bob")));
	}

	@Test
	@Order(5)
	void aLongConversationIsCountedAfterAFolderChangeAndItsReplyPaneScrolls() throws Exception {
		JSONObject hello = adminMessage("Hello Bob");
		long bobId = hello.getJSONArray("recipients").getJSONObject(0).getJSONObject("recipient").getLong("id");
		long parent = hello.getLong("id");
		// Builds a chain of twelve replies to Bob, each with the previous message as parent; every
		// POST answer gives the next parent's id.
		for (int i = 1; i <= 12; i++) {
			parent = new JSONObject(AppHarness.api("admin@example.com", "admin1234", "POST", "/v1/messages", new JSONObject()
					.put("subject", "Hello Bob").put("message", "Ping " + i).put("parent_id", parent)
					.put("recipients", new JSONArray().put(new JSONObject().put("recipient_id", bobId))).toString())).getLong("id");
		}
		// The folder change makes the inbox pick up the replies posted through the API.
		folder("messenger.folder.inbox");
		// the conversation's latest message, with the count of the messages up to its first
		AppHarness.waitFor(() -> inbox.getModel().getDisplayedMessages().size() == 1
				&& inbox.getModel().getDisplayedMessages().get(0).getMessageBody().equals("Ping 12"));
		// The sender cell's count is 13: Hello Bob plus the twelve pings.
		AppHarness.waitFor(() -> lookup((TableCell<?, ?> c) -> c.getTableColumn() == inbox.getSenderColumn() && c.getIndex() == 0
				&& c.getText() != null && c.getText().endsWith("(13)")).tryQuery().isPresent());

		clickOn(lookup((TableCell<?, ?> c) -> c.getTableColumn() == inbox.getTitleColumn() && c.getIndex() == 0)
				.queryAs(TableCell.class)).doubleClickOn(MouseButton.PRIMARY);
		AppHarness.waitFor(() -> lookup((ComposeMessageView v) -> AppHarness.showing(v)).tryQuery().isPresent());
		ComposeMessageView reply = lookup((ComposeMessageView v) -> AppHarness.showing(v)).query();
		// The ScrollPane that wraps the reply view; its vertical bar is dragged below.
		ScrollPane pane = lookup((ScrollPane p) -> p.getContent() == reply).query();
		// the pane opens at its bottom, on the reply fields, and its bar moves it up
		AppHarness.waitFor(() -> pane.getVvalue() == pane.getVmax() && reply.getHeight() > pane.getViewportBounds().getHeight());
		ScrollBar bar = lookup((ScrollBar b) -> b.getParent() == pane && b.getOrientation() == Orientation.VERTICAL).query();
		// Dragging the thumb up by 100 pixels moves off the bottom; dragging it down by 200 goes
		// past the end and stops at vmax.
		drag(bar.lookup(".thumb"), MouseButton.PRIMARY).moveBy(0, -100).drop();
		AppHarness.waitFor(() -> pane.getVvalue() < pane.getVmax());
		drag(bar.lookup(".thumb"), MouseButton.PRIMARY).moveBy(0, 200).drop();
		AppHarness.waitFor(() -> pane.getVvalue() == pane.getVmax());
	}

	@Test
	@Order(6)
	void aConversationWhoseFirstMessageIsDeletedForeverStaysListed() throws Exception {
		// Leaves the reply view without sending and returns to the inbox.
		clickOn(AppHarness.button(this, JcaRes.get("messenger.compose.cancel.button")));
		AppHarness.waitFor(() -> AppHarness.showing(inbox));
		// The filter singles out the conversation's first message, the one whose body is "First
		// message from Ada".
		clickOn(inbox.getFilterField()).write("first message");
		AppHarness.waitFor(() -> inbox.getModel().getDisplayedMessages().size() == 1
				&& inbox.getModel().getDisplayedMessages().get(0).getMessageBody().equals("First message from Ada"));
		clickCell(inbox.getIsSelectedColumn(), 0);
		clickOn(inbox.getTrashMessagesButton());
		AppHarness.waitFor(() -> titles().isEmpty());
		AppHarness.fx(() -> {
			inbox.getFilterField().clear();
			return null;
		});
		folder("messenger.folder.deleted");
		// Only Hello Bob is in the deleted folder; it is deleted forever next.
		AppHarness.waitFor(() -> titles().equals(List.of("Hello Bob")));
		clickCell(inbox.getIsSelectedColumn(), 0);
		clickOn(inbox.getDeleteForeverButton());
		AppHarness.waitFor(() -> titles().isEmpty());

		folder("messenger.folder.inbox");
		// The conversation stays in the inbox under its latest message, Ping 12, though its first
		// message is gone.
		AppHarness.waitFor(() -> inbox.getModel().getDisplayedMessages().size() == 1
				&& inbox.getModel().getDisplayedMessages().get(0).getMessageBody().equals("Ping 12"));
	}
}
