/*
 * Keeps a cache of the current user's messages fetched from a MessageServer, sorts their IDs into
 * one set per folder, and works out conversation structure from each message's parent ID.
 * initializeMailBox, goToInboxView, processFolderChange and the trash, delete and restore handlers
 * each call getMessagesFromServer and then buildGraph. That pair refills allReceivedMessages,
 * messageIDsInFolders, rootMessageIDs and unansweredMessageIDs, then stores each message's ply
 * count. updateMatchingMessages then filters the cache by the current folder and the controller's
 * filter text. The controller and the inbox model are used without null checks, so setController
 * and setModel or setInboxModel must run before these paths.
 */
package com.oe.jca.messenger;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.messenger.compose.ComposeMessageModel;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the messages delivered to the inbox and their distribution over the folders.
 */
public class MessengerService {
	/**
	 * Each value gets its own ID set in the constructor; DELETED is the only folder that shows
	 * archived messages.
	 */
	public enum CurrentFolder {
		RECEIVED, DIRECT, GROUP, UNREAD, FAVORITE, SENT, DRAFT, DELETED
	}

	/**
	 * Keyed by message ID. It is cleared before each fetch unless staticMessageIDs is true; in
	 * that case put overwrites older entries with the same ID. deleteMessagesButtonClicked also
	 * removes entries.
	 */
	private final Map<Long, Message> allReceivedMessages = new HashMap<>();

	private MessengerController messengerController = null;

	private CurrentFolder currentFolder = CurrentFolder.RECEIVED;
	/**
	 * When true, updateMatchingMessages drops every match that is an ancestor of another match,
	 * leaving the latest message of each conversation.
	 */
	private BooleanProperty displayAsConversation = new SimpleBooleanProperty(true);
	/**
	 * When true, the cache and folder sets survive between fetches and lastUpdateAt is sent to the
	 * server; when false, getLastUpdateAt gives an empty string and each fetch starts from an
	 * empty cache.
	 */
	private BooleanProperty staticMessageIDs = new SimpleBooleanProperty(false);

	/**
	 * Filling one empty set per folder means messageIDsInFolders.get(f) returns a set for every
	 * enum value.
	 */
	public MessengerService() {
		server = new MessageServer();
		addresseeHandler = new AddresseeHandler();
		messageIDsInFolders = new HashMap<>();
		for (CurrentFolder f : CurrentFolder.values()) {
			messageIDsInFolders.put(f, new HashSet<>());
		}
	}

	public void initializeMailBox() {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
		// other value turns the messenger off.
		boolean featureMessages =Boolean.parseBoolean( ServiceUtil.get(IPropertyService.class).
				getOrDefault("feature.messages", "false"));
		System.out.println("\n\n\n\n\n\nfeatureMessages is " + featureMessages+"\n\n\n\n\n");	
		System.out.println("\n\n\n\n\n\nfeatureMessages is " + featureMessages+"\n\n\n\n\n");	
		// Returning here also skips messageManagerReady, so the controller is not told the manager
		// is ready.
		if(!featureMessages) {
			return;
		}
		// A new login opens on the inbox, whatever folder the last user left.
		currentFolder = CurrentFolder.RECEIVED;
		// Any failure while loading is printed and swallowed, and messageManagerReady still runs
		// with whatever state was loaded.
		try {
			Long id = server.getCurrentUserID();
			// userID is set only here and is what updateMessageIsUnread passes to Message;
			// currentUserID is a separate value fetched again on each getCurrentUserID call.
			userID.set(id);
			String ahString = server.initializeAddresseeHandler();
			addresseeHandler.updateAddressees(ahString);
			getMessagesFromServer();
			buildGraph();
			System.out.println("\n\n");
			System.out.println("allReceivedMessages.size(): " + allReceivedMessages.size());
			System.out.println("rootMessageIDs.size(): " + rootMessageIDs.size());
			System.out.println("unansweredMessageIDs.size(): " + unansweredMessageIDs.size());
			System.out.println("\n\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		messengerController.messageManagerReady(this);
	}

	public Long getUserID() {
		return userID.get();
	}

	private LongProperty userID = new SimpleLongProperty();
	private final StringProperty lastUpdateAt = new SimpleStringProperty("");

	/**
	 * @return the lastUpdateAt, or an empty string when message IDs are not kept
	 *         between retrievals
	 */
	public String getLastUpdateAt() {
		// The empty string asks the server for everything, which matches the cleared cache in
		// non-static mode.
		return isStaticMessageIDs() ? lastUpdateAt.get() : "";
	}

	private StringProperty lastUpdateAtProperty() {
		return lastUpdateAt;
	}

	/**
	 * @param lastUpdateAt the lastUpdateAt to set
	 */
	private void setLastUpdateAt(String lastUpdateAt) {
		this.lastUpdateAt.set(lastUpdateAt);
	}

	/**
	 * An empty string returns null without parsing. Text that OffsetDateTime.parse rejects,
	 * meaning anything but an ISO-8601 timestamp with an offset, is printed and also gives null.
	 */
	public static Date parseDate(String dateInJson) {

		if (!dateInJson.isEmpty()) {
			try {
				return Date.from(OffsetDateTime.parse(dateInJson).toInstant());
			} catch (DateTimeParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Date parseDate(JSONObject json, String keyName) {
		return parseDate(getDateAsString(json, keyName));
	}

	/**
	 * An absent key or a JSON null gives an empty string. A present value must be a JSON string,
	 * because it is cast to String.
	 */
	public static String getDateAsString(JSONObject json, String keyName) {
		return json.has(keyName) && !json.isNull(keyName) ? (String) json.get(keyName) : "";
	}

	/**
	 * IDs whose parent ID is negative; entries are only added, never cleared, across fetches.
	 */
	Set<Long> rootMessageIDs = new HashSet<>();
	/**
	 * Replaced on each fetch with the IDs in that response that no message in the same response
	 * names as its parent.
	 */
	Set<Long> unansweredMessageIDs = new HashSet<>();
	Map<CurrentFolder, Set<Long>> messageIDsInFolders = null;
	private AddresseeHandler addresseeHandler;

	/**
	 * @throws Exception
	 */
	private void getMessagesFromServer() throws Exception {
		// The folder sets hold IDs pointing into the cache, so they are cleared together with it.
		if (!isStaticMessageIDs()) {
			allReceivedMessages.clear();
			for (Set<Long> set : messageIDsInFolders.values()) {
				set.clear();
			}
		}
		Set<Long> processedMessagesIDs = new HashSet<>();
		Set<Long> processedParentIDs = new HashSet<>();
		String response = getServer().retrieveAllMessages(getLastUpdateAt());
		JSONObject res = new JSONObject(response);
		// Saves the server's retrieval time for the next incremental request; it becomes empty if
		// the response lacks that key.
		setLastUpdateAt(MessengerService.getDateAsString(res, "retrieved_at_iso8601"));
		System.out.println("time stamp " + getLastUpdateAt());
		JSONArray messagesArray = res.getJSONArray("messages");
		int receivedMessagesCount = 0;
		for (Object obj : messagesArray) {
			receivedMessagesCount++;
			JSONObject json = (JSONObject) obj;
			// getCurrentUserID asks the server again for every message in the response.
			Message m = new Message(json, addresseeHandler, getCurrentUserID());

			Long id = m.getMessageID();
			long parentID = m.getParentID();
			allReceivedMessages.put(id, m);

			// A message can land in several folders; for example, an unread message with a single
			// recipient, the current user, goes into RECEIVED, DIRECT and UNREAD.
			for (CurrentFolder f : CurrentFolder.values()) {
				if (isMessageVisibleInFolder(m, f)) {
					messageIDsInFolders.get(f).add(id);
				}
			}

			// Only a negative parent marks a root. A parent ID of 0 is recorded as a parent here,
			// but it stops the ancestor walks that test for values above 0.
			if (parentID < 0) {
				rootMessageIDs.add(id);
			} else {
				processedParentIDs.add(parentID);
			}
			processedMessagesIDs.add(id);
		}
		// Example: messages 1 (parent -1), 2 (parent 1) and 3 (parent 2) give processed {1,2,3}
		// and parents {1,2}, so unanswered is {3}.
		unansweredMessageIDs = new HashSet<>(processedMessagesIDs);
		unansweredMessageIDs.removeAll(processedParentIDs);
		System.out.println("!!!!receivedMessagesCount: " + receivedMessagesCount + " at " + getLastUpdateAt());
	}

	/**
	 * Recomputes the count for every cached message, including ones kept from earlier fetches in
	 * static mode.
	 */
	private void buildGraph() {
		for (Long id : allReceivedMessages.keySet()) {
			Message m = allReceivedMessages.get(id);
			int plyCount = countPliesForThisMessage(id);
			m.setPlyCount(plyCount);
		}
	}

	/**
	 * @param messageID
	 * @return the number of messages from this message up to the root of its
	 *         conversation
	 */
	private int countPliesForThisMessage(long messageID) {
		// Counts the message itself plus each ancestor, so a reply to a reply to a root gives 3.
		// The count ends at an ancestor the server no longer lists, e.g. one deleted forever.
		int i = 1;
		long parentMessageID = allReceivedMessages.get(messageID).getParentID();
		while (parentMessageID > 0 && allReceivedMessages.containsKey(parentMessageID)) {
			i++;
			parentMessageID = allReceivedMessages.get(parentMessageID).getParentID();
		}
		return i;
	}

	/**
	 * Returns the cached IDs that no cached message uses as its parent. For example, a cache of 1,
	 * 2 and 3, with 2 replying to 1 and 3 replying to 2, gives {3}.
	 */
	private Set<Long> selectLatestPlies() {
		Set<Long> parentIDs = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		for (Long id : allReceivedMessages.keySet()) {
			Message m = allReceivedMessages.get(id);
			ids.add(id);
			parentIDs.add(m.getParentID());
		}
		ids.removeAll(parentIDs);
		return ids;
	}

	/**
	 * @return the addresseeHandler
	 */
	public AddresseeHandler getAddresseeHandler() {
		// Creates the handler lazily and reloads addressees from the server when it reports stale
		// data; a failed reload is printed and the stale handler is returned.
		if (null == addresseeHandler) {
			addresseeHandler = new AddresseeHandler();
		}
		if (!addresseeHandler.isAddresseeDataUpToDate()) {
			try {
				String response = getServer().initializeAddresseeHandler();
				addresseeHandler.updateAddressees(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return addresseeHandler;
	}

	private LongProperty currentUserID = new SimpleLongProperty(-1);

	/**
	 * @param currentUserID the currentUserID to set
	 */
	private void setCurrentUserID(Long currentUserID) {
		this.currentUserID.set(currentUserID);
	}

	private MessageServer server = null;

	/**
	 * Creates the server lazily; the constructor already sets it, so this only matters if the
	 * field is later null.
	 */
	MessageServer getServer() {
		if (null == server) {
			server = new MessageServer();
		}
		return server;
	}

	/**
	 * @return the model
	 */
	public InboxMessageModel getModel() {
		return this.model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(InboxMessageModel model) {
		this.model = model;
	}

	/**
	 * @param matchingMessages
	 * 
	 */
	public void updateMatchingMessages(List<Message> matchingMessages) {
		System.out.println("allReceivedMessages.size() in method  " + allReceivedMessages.size());
		// The caller's list is cleared and refilled in place, so any view bound to that same list
		// object sees the result.
		matchingMessages.clear();
		// The filter text is trimmed and lowercased before containsSubstring gets it; empty text
		// matches every message in the folder.
		String searchText = messengerController.getInboxModel().getController().getFilterField().getText().trim()
				.toLowerCase();

		Set<Long> includedMessageIDs = new HashSet<>();
		Set<Long> blockedMessageIDs = new HashSet<>();

		// Scans the whole cache and tests visibility again, rather than reading the precomputed
		// folder set.
		for (Long id : allReceivedMessages.keySet()) {
			Message m = allReceivedMessages.get(id);
			if (isMessageVisibleInFolder(m, currentFolder)) {
				if (searchText.isEmpty() || m.containsSubstring(searchText)) {
					includedMessageIDs.add(id);
					// Example: a match 3 whose chain is 3, then 2, then 1 blocks {1,2}; if 1, 2
					// and 3 all match, conversation view keeps only 3.
					addBlockedParentIDs(id, blockedMessageIDs);
				}
			}
		}
		System.out.println("includedMessageIDs : " + includedMessageIDs.size());
		System.out.println("blockedMessageIDs : " + blockedMessageIDs.size());
		// In conversation view only the latest message of each conversation is shown
		if (displayAsConversation.get()) {
			includedMessageIDs.removeAll(blockedMessageIDs);
		}
		System.out.println("includedMessageIDs after removeAll : " + includedMessageIDs.size());

		for (Long id : includedMessageIDs) {
			matchingMessages.add(allReceivedMessages.get(id));
		}
		System.out.println("matchingMessages (before end) : " + matchingMessages.size());
		// Needs the model to be set, since the comparator comes from it.
		Collections.sort(matchingMessages, model.getMessageComparator());
	}

	/**
	 * Adds each cached ancestor of id to the set, but never id itself.
	 */
	private void addBlockedParentIDs(Long id, Set<Long> blockedMessages) {
		long parentID = allReceivedMessages.get(id).getParentID();
		// As in countPliesForThisMessage, the walk ends at a parent that is not cached.
		while (parentID > 0 && allReceivedMessages.containsKey(parentID)) {
			blockedMessages.add(parentID);
			parentID = allReceivedMessages.get(parentID).getParentID();
		}
	}

	/**
	 * @param message
	 */
	public void sendMessage(Message message, boolean isDraft) {

		// The unread flag is set before the send, so the server receives the message already
		// marked unread.
		message.setUnreadMessage(true);
		try {
			// On failure the trace is printed and the view stays where it is.
			server.sendMessage(message, isDraft);
			goToInboxView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads from the server, asks the model to refine, sort and display, and then makes the
	 * inbox view the controller's center.
	 */
	public void goToInboxView() {
		System.out.println("Make this status info");
		try {
			getMessagesFromServer();
			buildGraph();
		} catch (Exception e) {
			e.printStackTrace();
		}
		model.refineSortAndDisplayMessages();
		messengerController.setCenter(null);
		messengerController.setCenter(model.getController());

	}

	/**
	 * @return the currentUserID
	 */
	public Long getCurrentUserID() {
		// Each call asks the server. On failure the value becomes -1 and is returned, and no
		// exception reaches the caller.
		try {
			setCurrentUserID(getServer().getCurrentUserID());
		} catch (Exception e) {
			currentUserID.set(-1);
			e.printStackTrace();
		}
		return currentUserID.get();
	}

	public void replyToMessage() {
		// With -1 the lineage is empty unless the cache holds that ID, so the compose view opens
		// with no earlier messages.
		replyToMessage(Long.valueOf(-1));
	}

	public void replyToMessage(Long messageID) {
		List<Message> lineage = getLineage(messageID);
		System.out.println("returning lineage for " + messageID + " and size " + lineage.size());

		messengerController.setComposeModel(new ComposeMessageModel(messengerController, lineage));
		// Marks every message in the lineage as read on the server. The returned copies are not
		// written back into allReceivedMessages, so the cache keeps the old objects until the next
		// fetch.
		Map<Integer, List<Message>> results = updateMessageIsUnread(lineage, false);
		if (!results.get(0).isEmpty()) {
			System.out.println(results.get(0).size() + "  Messages failed to update");
		}
		messengerController.getComposeModel().init();
	}

	/**
	 * @return the failed messages under key 0 and the updated messages under key 1
	 */
	Map<Integer, List<Message>> updateMessageIsUnread(List<Message> messages, boolean isSetToUnread) {
		Map<Integer, List<Message>> results = new HashMap<>();
		List<Message> failingMessages = new ArrayList<>();
		List<Message> successfulMessages = new ArrayList<>();
		results.put(0, failingMessages);
		results.put(1, successfulMessages);

		for (Message m : messages) {
			Message updatedMsg = updateMessageIsUnread(m, isSetToUnread);
			Integer where = null == updatedMsg ? 0 : 1;
			updatedMsg = null == updatedMsg ? m : updatedMsg;
			results.get(where).add(updatedMsg);
		}

		return results;
	}

	/**
	 * @param message
	 * @param isSetToUnread
	 * @return the message as returned by the server
	 */
	Message updateMessageIsUnread(Message message, boolean isSetToUnread) {
		// The server's reply is parsed into a new Message using userID, which initializeMailBox
		// set, rather than a fresh server lookup.
		String reply = getServer().updateIsRead(message, isSetToUnread);
		JSONObject json = new JSONObject(reply);
		return new Message(json, addresseeHandler, getUserID());
	}

	/**
	 * @param inboxModel
	 */
	public void setInboxModel(InboxMessageModel inboxModel) {
		// Writes the same field as setModel.
		this.model = inboxModel;

	}

	InboxMessageModel model = null;

	public boolean isStaticMessageIDs() {
		return staticMessageIDs.get();
	}

	public void testSuccess() {
		try {
			// The fetched message is discarded; any exception is only printed.
			getServer().getMsgByID(145L);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			System.out.println("\n\n\n\n\nfail didnt fail: \n\n\n\n\n\n");
		} catch (Exception e) {
			System.out.println("\n\n\n\n\nfail failed correctly: \n\n\n\n\n\n");
			e.printStackTrace();
		}
	}

	/**
	 * @param received
	 */
	public void processFolderChange(CurrentFolder received) {
		// The folder is set before the reload, so the refill and the display both use the new
		// folder.
		currentFolder = received;
		System.out.println("save result of get messages in StatusInfo");
		try {
			getMessagesFromServer();
			buildGraph();
		} catch (Exception e) {
			System.out.println("failed to get messages!!!");
			e.printStackTrace();
		}
		// Refreshes through the controller's inbox model rather than the model field.
		messengerController.getInboxModel().refineSortAndDisplayMessages();
	}

	/**
	 * @param messageID
	 * @return the known messages from the conversation root down to the given
	 *         message
	 */
	public List<Message> getLineage(Long messageID) {
		// Walks parent IDs upward while they are cached, then reverses the list so the root comes
		// first. For example, 3 replying to 2, which replies to 1, gives [1, 2, 3]; an uncached or
		// negative parent ends the walk.
		List<Message> lineage = new ArrayList<>();
		while (allReceivedMessages.containsKey(messageID)) {
			Message message = allReceivedMessages.get(messageID);
			lineage.add(message);
			messageID = message.getParentID();
		}
		Collections.reverse(lineage);
		return lineage;
	}

	private boolean isSelectedMessagesFound() {
		// Only messages in the current folder count, so selections made in other folders do not
		// show buttons.
		for (Long id : messageIDsInFolders.get(currentFolder)) {
			Message m = allReceivedMessages.get(id);
			if (m.isSelectedMessage()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param m
	 */
	public void toggleSelection(Message m) {
		m.setSelectedMessage(!m.isSelectedMessage());
		updateMessageRelocationButtons();
	}

	void updateMessageRelocationButtons() {
		Button trashSelectedMessagesButton = messengerController.getInboxModel().getController()
				.getTrashMessagesButton();
		Button deleteSelectedMessagesButton = messengerController.getInboxModel().getController()
				.getDeleteForeverButton();
		Button restoreSelectedMessagesButton = messengerController.getInboxModel().getController()
				.getRestoreMessagesButton();
		// All three buttons are hidden and unmanaged first, so they take no layout space. Then
		// DELETED shows delete-forever and restore, and any other folder shows trash.
		trashSelectedMessagesButton.setVisible(false);
		trashSelectedMessagesButton.setManaged(false);
		deleteSelectedMessagesButton.setVisible(false);
		deleteSelectedMessagesButton.setManaged(false);
		restoreSelectedMessagesButton.setVisible(false);
		restoreSelectedMessagesButton.setManaged(false);

		if (isSelectedMessagesFound()) {
			if (currentFolder == CurrentFolder.DELETED) {
				deleteSelectedMessagesButton.setVisible(true);
				deleteSelectedMessagesButton.setManaged(true);
				restoreSelectedMessagesButton.setVisible(true);
				restoreSelectedMessagesButton.setManaged(true);
			} else {
				trashSelectedMessagesButton.setVisible(true);
				trashSelectedMessagesButton.setManaged(true);
			}
		}

	}

	public void trashMessagesButtonClicked() {

		List<Message> listOfUpdatedMessages = new ArrayList<>();
		List<Message> listOfFailedMessages = new ArrayList<>();

		// The archived flag is set before the server call and stays set if the call throws; only a
		// success clears the selection.
		for (Long id : messageIDsInFolders.get(currentFolder)) {
			Message m = allReceivedMessages.get(id);
			if (m.isSelectedMessage()) {
				m.setArchivedMessage(true);
				try {
					System.out.println("Make it status info");
					messengerController.getServer().updateAttributes(m);
					m.setSelectedMessage(false);
					listOfUpdatedMessages.add(m);
				} catch (Exception e) {
					listOfFailedMessages.add(m);
					e.printStackTrace();
				}
			}
		}
		updateListOfMessages(listOfUpdatedMessages, listOfFailedMessages);
		// The reload replaces the local objects in non-static mode, so the server's state decides
		// what is shown afterwards.
		processFolderChange(currentFolder);
	}

	/**
	 * @param listOfUpdatedMessages
	 * @param listOfFailedMessages
	 */
	private void updateListOfMessages(List<Message> listOfUpdatedMessages, List<Message> listOfFailedMessages) {
		System.out.println("IMPL difference update from server");
	}

	public void deleteMessagesButtonClicked() {

		for (Long id : messageIDsInFolders.get(currentFolder)) {
			Message m = allReceivedMessages.get(id);
			if (m.isSelectedMessage()) {
				m.setArchivedMessage(true);
				m.setSelectedMessage(false);
				// Removing from the map is possible here because the loop walks the folder set
				// rather than the map. The message leaves the cache even if the server delete then
				// fails.
				allReceivedMessages.remove(id);
				try {
					messengerController.getServer().deleteMessage(m.getMessageID());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		processFolderChange(currentFolder);
	}

	public void restoreMessagesButtonClicked() {
		List<Message> listOfUpdatedMessages = new ArrayList<>();
		List<Message> listOfFailedMessages = new ArrayList<>();
		for (Long id : messageIDsInFolders.get(currentFolder)) {
			Message m = allReceivedMessages.get(id);
			if (m.isSelectedMessage()) {
				// Same order as trashing: the flag is changed locally first, and only a successful
				// update clears the selection.
				m.setArchivedMessage(false);
				try {
					messengerController.getServer().updateAttributes(m);
					m.setSelectedMessage(false);
					listOfUpdatedMessages.add(m);
				} catch (Exception e) {
					listOfFailedMessages.add(m);
					e.printStackTrace();
				}
			}
		}
		updateListOfMessages(listOfUpdatedMessages, listOfFailedMessages);
		processFolderChange(currentFolder);

	}

	/**
	 * @param m
	 * @param folder
	 * @return whether the message belongs in the given folder
	 */
	public boolean isMessageVisibleInFolder(Message m, CurrentFolder folder) {
		// These three checks decide archived status on their own: DELETED shows exactly the
		// archived messages and every other folder hides them. As a result, the DELETED case in
		// the switch is never reached.
		if (folder != CurrentFolder.DELETED && m.isArchivedMessage()) {
			return false;
		}
		if (folder == CurrentFolder.DELETED && !m.isArchivedMessage()) {
			return false;
		}
		if (folder == CurrentFolder.DELETED && m.isArchivedMessage()) {
			return true;
		}
		switch (folder) {
		case RECEIVED:
			return isReceivedMessage(m);
		case DIRECT:
			return isDirectMessage(m);
		case GROUP:
			return isGroupMessage(m);
		case UNREAD:
			return isUnreadMessage(m);
		case FAVORITE:
			return isFavoriteMessage(m);
		case DRAFT:
			return isDraftsMessage(m);
		case SENT:
			return isSentMessage(m);
		case DELETED:
			return isDeletedMessage(m);
		default:
			return false;

		}
	}

	/**
	 * Direct means exactly one recipient and group means more than one; both need the current user
	 * among the recipient keys, so a message the user sent only to others is in neither.
	 */
	private boolean isReceivedMessage(Message m) {
		return isDirectMessage(m) || isGroupMessage(m);
	}

	private boolean isDirectMessage(Message m) {
		return m.getRecipients().size() == 1 && isCurrentUserRecipient(m);
	}

	private boolean isGroupMessage(Message m) {
		return m.getRecipients().size() > 1 && isCurrentUserRecipient(m);
	}

	private boolean isUnreadMessage(Message m) {
		return m.isUnreadMessage();
	}

	private boolean isFavoriteMessage(Message m) {
		return m.getStarCount() > 0;
	}

	private boolean isDraftsMessage(Message m) {

		// A draft has no sent date and was written by the current user.
		return m.isDraftMessage() && m.getSender().getUserID().equals(messengerController.getCurrentUserID());
	}

	private boolean isSentMessage(Message m) {
		// A sent message is any non-draft whose sender ID equals the controller's current user ID,
		// compared with equals.
		return !m.isDraftMessage() && m.getSender().getUserID().equals(messengerController.getCurrentUserID());
	}

	private boolean isDeletedMessage(Message m) {
		return m.isArchivedMessage();
	}

	private boolean isCurrentUserRecipient(Message m) {
		// Recipients form a map keyed by user ID, and only the keys are checked.
		return m.getRecipients().containsKey(messengerController.getCurrentUserID());
	}

	public boolean isDraftFolder() {
		return CurrentFolder.DRAFT == currentFolder;
	}

	/**
	 * @param lastMessageIDs
	 */
	private void populateConversationHeadIDs(Set<Long> lastMessageIDs) {
		Set<Long> parentIDs = new HashSet<>();
		for (Long id : allReceivedMessages.keySet()) {
			Message m = allReceivedMessages.get(id);
			lastMessageIDs.add(id);
			parentIDs.add(m.getParentID());
		}
		lastMessageIDs.removeAll(parentIDs);
	}

	/**
	 * @param controller
	 */
	public void setController(MessengerController controller) {
		// Must be called before initializeMailBox and the UI handlers, which all call the
		// controller.
		this.messengerController = controller;

	}

}
