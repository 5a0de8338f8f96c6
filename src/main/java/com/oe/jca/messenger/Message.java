/*
 * Holds one messenger message as JavaFX properties that inbox cells and compose fields bind to,
 * built either from a server JSON object or empty for a new draft or reply. The JSON constructor
 * fills title, body, dates, sender and recipients, and takes the read, archived and star state
 * from whichever entry matches the current user, as sender or as recipient. Listeners on title and
 * body, together with putRecipients and removeRecipients, rerun updateVisibility, which keeps the
 * two missing-field flags current for the send and draft controls. Whether a message is a draft
 * rests only on a missing sent date, and that same choice picks the date shown and sorted on.
 * compareTo gives the per-column ordering that MessageComparator chains.
 */
package com.oe.jca.messenger;

import com.oe.jca.messenger.MessengerUtils.TimeAgo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.text.Text;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Message {

    private static final Logger log = LoggerFactory.getLogger(Message.class);

    @FXML
	private final BooleanProperty selectedMessage = new SimpleBooleanProperty();
    @FXML
	private final BooleanProperty unreadMessage = new SimpleBooleanProperty();
    @FXML
	private final BooleanProperty deletedMessage = new SimpleBooleanProperty();
	/**
	 * True while the title, the body or the recipient map is empty; recomputed by
	 * updateVisibility.
	 */
	@FXML
	private final BooleanProperty sendFieldsMissing = new SimpleBooleanProperty();
	/**
	 * True only while title and body are both empty, so a draft needs just one of them.
	 */
	@FXML
	private final BooleanProperty draftFieldsMissing = new SimpleBooleanProperty();
	/**
	 * Kept within 0 to 3 by setStarCount, matching the indexes of the two star icon arrays.
	 */
	@FXML
	private final IntegerProperty starCount = new SimpleIntegerProperty();
    @FXML
	private final StringProperty displayedSender = new SimpleStringProperty();
    @FXML
	private final SimpleStringProperty messageTitle = new SimpleStringProperty();
    /**
     * Copy of the title with newlines and tabs turned to spaces and trimmed, set by
     * setMessageTitle; the raw text stays in messageTitle.
     */
    @FXML
	private final SimpleStringProperty displayedMessageTitle = new SimpleStringProperty();
    /**
     * Starts null and is filled lazily by getMessageTitleStyle or by setUnreadMessage.
     */
    @FXML
	private final SimpleStringProperty messageTitleStyle = new SimpleStringProperty();
    @FXML
	private final SimpleStringProperty messageBody = new SimpleStringProperty();
    /**
     * Single-line copy of the body, built the same way as displayedMessageTitle.
     */
    @FXML
	private final SimpleStringProperty displayedMessageBody = new SimpleStringProperty();
    @FXML
	private final SimpleStringProperty messageBodyStyle = new SimpleStringProperty();
    @FXML
    private final BooleanProperty archivedMessage = new SimpleBooleanProperty();
    private IntegerProperty plyCount = new SimpleIntegerProperty(1);

	/**
	 * Starts at construction time; parseDates and setSentDate reset it to the chosen display date,
	 * while the new-draft constructor leaves it as it is.
	 */
	@FXML
	private final ObjectProperty<Date> displayedTimeStamp = new SimpleObjectProperty<>(new Date());

	/**
	 * A null sent date marks a draft; the update date is filled only for drafts, by parseDates or
	 * the new-draft constructor.
	 */
	private Date messageSentDate = null, messageUpdateDate = null;

	/**
	 * One image per star count from 0 to 3, indexed by starCount; the array length also sets the
	 * range setStarCount accepts and where incrementStarCount wraps.
	 */
	public static final Image STAR_VALUES_ICONS[] = {
			new Image("/image/MessengerIcons/stars/star_0.png", 20, 20, true, false),
			new Image("/image/MessengerIcons/stars/star_1.png", 20, 20, true, false),
			new Image("/image/MessengerIcons/stars/star_2.png", 20, 20, true, false),
			new Image("/image/MessengerIcons/stars/star_3.png", 20, 20, true, false)
	};
	/**
	 * Parallel to STAR_VALUES_ICONS, one image per star count 0 to 3.
	 */
	public static final Image DELETED_STAR_VALUES_ICONS[] = {
			new Image("/image/MessengerIcons/stars/star_deleted_0.png", 20, 20, true, false),
			new Image("/image/MessengerIcons/stars/star_deleted_1.png", 20, 20, true, false),
			new Image("/image/MessengerIcons/stars/star_deleted_2.png", 20, 20, true, false),
			new Image("/image/MessengerIcons/stars/star_deleted_3.png", 20, 20, true, false)
	};


    public Date getDisplayedDate() {
		// Drafts show their update date and sent messages their sent date. parseDates fills the
		// update date only when there is no sent date, so a parsed message always has the chosen
		// one, and a new draft is dated when it is created.
		Date displayedDate = isDraftMessage() ? messageUpdateDate : messageSentDate;
		System.out.println("displayedDate "+displayedDate.toString()+" and time "+displayedDate.getTime());
		return displayedDate;
	}

	/**
	 * parentID is -1 when the message is not a reply; toJson sends it only when it is zero or
	 * more.
	 */
	private Long messageID, parentID, senderID;
	private Message parentMessage = null;
	private Addressee sender;


	/**
	 * Keyed by user ID, so adding the same user twice keeps a single entry, the last one added.
	 */
	private Map<Long, Addressee> recipients;

	public enum DeliveryType {
		TO, CC, BCC
	}

	/**
	 * Replaces any entry with the same user ID, then recomputes the flags, since an empty map
	 * blocks sending.
	 */
	public void putRecipients(Addressee addressee) {
		this.recipients.put(addressee.getUserID(),addressee);
		updateVisibility();
	}

	/**
	 * Removing an absent ID changes nothing but still recomputes the flags.
	 */
	public void removeRecipients(Long addresseeID) {
		this.recipients.remove(addresseeID);
		updateVisibility();
	}

	/**
	 * Copies the current title into the field first, because bind makes messageTitle follow the
	 * field at once and would otherwise replace the title with the field's text. Changes arriving
	 * through the binding do not pass through setMessageTitle, so displayedMessageTitle is not
	 * refreshed by them.
	 */
	public void bindTitle(StringProperty titleTextFieldStringProperty) {
		titleTextFieldStringProperty.set(this.getMessageTitle());
		this.messageTitle.bind(titleTextFieldStringProperty);
	}
	/**
	 * Unlike bindTitle, the field's current text replaces the body right away.
	 */
	public void bindBody(StringProperty bodyTextFieldStringProperty) {
		this.messageBody.bind(bodyTextFieldStringProperty);
	}


	/**
	 * Listeners react only to later changes, so the final call sets the flags once for the fields
	 * as they are now.
	 */
	private void bindSaveDraftSendMessageProperties() {
		this.messageTitle.addListener((observable, oldValue, newValue) -> {
			updateVisibility();
		});
		this.messageBody.addListener((observable, oldValue, newValue) -> {
			updateVisibility();
		});
		updateVisibility();
	}

	/**
	 * Works out the same conditions as updateVisibility only to print them to standard output; it
	 * changes no state.
	 */
	private void printUpdateVis() {
		boolean isSendDisabled = this.getMessageTitle().isEmpty() || this.getMessageBody().isEmpty() || recipients.keySet().isEmpty(),
				isDraftDisabled = (this.getMessageTitle().isEmpty() && this.getMessageBody().isEmpty());
		System.out.println("getMessageTitle().isEmpty(): "+this.getMessageTitle().isEmpty()
				+", getMessageBody().isEmpty(): "+this.getMessageBody().isEmpty()
				+", recipients.keySet().isEmpty(): "+this.recipients.keySet().isEmpty()
				+", isSendDisabled: "+isSendDisabled
				+", isDraftDisabled: "+isDraftDisabled
		);
	}
	/**
	 * Example: title "Hi", empty body and one recipient give sendFieldsMissing true and
	 * draftFieldsMissing false, so the message can be saved as a draft but not sent.
	 */
	private void updateVisibility(){
		printUpdateVis();
		sendFieldsMissing.set(this.getMessageTitle().isEmpty() || this.getMessageBody().isEmpty() || recipients.keySet().isEmpty());
		draftFieldsMissing.set(this.getMessageTitle().isEmpty() && this.getMessageBody().isEmpty());
	}

	/**
	 * Returns a new, unbound property on each call, so its text is fixed at the moment of the call
	 * and does not update as time passes.
	 */
	public StringProperty getDisplayedTimeAgo(){
		StringProperty displayedTimeWithTimeAgo = new SimpleStringProperty();
		displayedTimeWithTimeAgo.set( TimeAgo.getSentDate(this.getDisplayedDate(), false) );
		return displayedTimeWithTimeAgo;
	}
	/**
	 * Measures the layout width of the text under the given CSS by placing it in a throwaway Text
	 * node; an empty string returns 0 without creating one.
	 */
	private Double getSubstringLength(String preparedTitle, String headerStyle){
		if(preparedTitle.isEmpty())return 0.;
		Text disposable = new Text();
		disposable.setText(preparedTitle);
		disposable.setStyle(headerStyle);
		return disposable.getBoundsInLocal().getWidth();
	}
	/**
	 * Grows a prefix one character at a time and returns the longest whose measured width stays
	 * more than 20 below remainingSpace, stopping at the first that does not fit. The loop ends
	 * before the full length, so the whole string is never returned, and input of one character or
	 * none gives "". Example: remainingSpace 100 keeps prefixes narrower than 80.
	 */
	private String optimizeSubstring(String preparedTitle, double remainingSpace, String style){
		String lastString = "";
		for(int i=1; i < preparedTitle.length(); i++){
			String s = preparedTitle.substring(0,i);
			Double w1 = remainingSpace - getSubstringLength(s, style) - 20;
			if( w1 > 0){
				lastString = s;
			}else{
				break;
			}
		}
		return lastString;
	}


	/**
	 * On first read the style is built from the unread flag, so a message whose unread state was
	 * never set gets the normal-weight style.
	 */
	public String getMessageTitleStyle() {
		if (null == this.messageTitleStyle.get()) {
			setMessageTitleStyle();
			return this.messageTitleStyle.get();
		}else
			return this.messageTitleStyle.get();
	}

	public SimpleStringProperty messageTitleStyleProperty() {
		return messageTitleStyle;
	}

	public void setMessageTitleStyle(){
		setMessageTitleStyle(isUnreadMessage());
	}

	/**
	 * Unread titles are bold; both variants keep black text.
	 */
	public void setMessageTitleStyle(boolean isUnread) {
		this.messageTitleStyle.set(
				(isUnread ?
						"-fx-font-weight: bold; -fx-text-fill: black;"
						:
						"-fx-font-weight: normal; -fx-text-fill: black;")
		);
	}


	/**
	 * Sets any CSS string directly; a later setUnreadMessage overwrites it.
	 */
	public void setMessageTitleStyle(String messageTitleStyle) {
		this.messageTitleStyle.set(messageTitleStyle);
	}

	/**
	 * Same lazy fill as getMessageTitleStyle.
	 */
	public String getMessageBodyStyle() {
		if (null == this.messageBodyStyle.get()) {
			setMessageBodyStyle();
		}
		return this.messageBodyStyle.get();
	}



	public String getDisplayedMessageTitle() {
		return displayedMessageTitle.get();
	}

	public SimpleStringProperty displayedMessageTitleProperty() {
		return displayedMessageTitle;
	}

	public void setDisplayedMessageTitle(String displayedMessageTitle) {
		this.displayedMessageTitle.set(displayedMessageTitle);
	}

	public String getDisplayedMessageBody() {
		return displayedMessageBody.get();
	}

	public SimpleStringProperty displayedMessageBodyProperty() {
		return displayedMessageBody;
	}

	public void setDisplayedMessageBody(String displayedMessageBody) {
		this.displayedMessageBody.set(displayedMessageBody);
	}

	public SimpleStringProperty messageBodyStyleProperty() {
		return messageBodyStyle;
	}

	public void setMessageBodyStyle() {
		setMessageBodyStyle(isUnreadMessage());
	}

	/**
	 * Unread bodies are black and read ones grey; weight stays normal in both, so bold shows only
	 * on the title.
	 */
	public void setMessageBodyStyle(boolean isUnread) {
		this.messageBodyStyle.set(
				(isUnread ?
						"-fx-font-weight: normal; -fx-text-fill: black;"
						:
						"-fx-font-weight: normal; -fx-text-fill: grey;")
		);
	}
	public void setMessageBodyStyle(String messageBodyStyle) {
		this.messageBodyStyle.set(messageBodyStyle);
	}

	/**
	 * For drafts the fallback order is updated time, then created time, and last a fixed
	 * 31,536,000,000 ms (365 days) before now. When a sent date exists the update date is left
	 * untouched. The chosen date is then pushed into displayedTimeStamp.
	 */
	private void parseDates(JSONObject json){
		messageSentDate = MessengerService.parseDate(json, "sent_at_iso8601");
		if(null == messageSentDate){
			messageUpdateDate = MessengerService.parseDate(json, "updated_at_iso8601");
			if(null == messageUpdateDate){
				messageUpdateDate = MessengerService.parseDate(json, "created_at_iso8601");
				if(null == messageUpdateDate) {
					System.out.println("all nulls ??");
					messageUpdateDate = new Date(System.currentTimeMillis() - 31536000000L);
				}
			}
		}
		setDisplayedTimeStamp(getDisplayedTimeStamp());
	}


	/**
	 * Fills the message only when id is present and non-null; otherwise title, body, dates and
	 * recipients stay null and no listeners are added.
	 */
	public Message(JSONObject json, AddresseeHandler ah, Long currentUserID){
		if( json.has("id") && !json.isNull("id") ) {
			this.messageID = json.getLong("id");
			this.setMessageTitle(json.getString("subject"));
			String rawMessageBody = json.getString("message");
			this.setMessageBody(rawMessageBody.isEmpty() ? "" : rawMessageBody);
			if (json.has("parent_id") && !json.isNull("parent_id")) {
				this.parentID = json.getLong("parent_id");
			} else {
				// -1 marks a top-level message, so toJson leaves parent_id out.
				this.parentID = -1L;
			}
			parseDates(json);

			JSONObject senderAttributes = json.getJSONObject("sender");
			senderID = senderAttributes.getLong("id");
			sender = ah.getAddressee( senderID );
			boolean isSenderCurrentUser = false;
			// setUnreadMessage later replaces this text with the sender's full name whenever the
			// current user is the sender or a recipient.
			this.setDisplayedSender(ah.containsUser(senderID) ? ah.employeeIDToString(senderID) : "N/A");
			// When the current user sent the message it counts as read, and archive state and
			// rating come from the top-level fields; an archived_at holding an empty string counts
			// as not archived.
			if(senderID.equals(currentUserID)) {
				setUnreadMessage(false);
				archivedMessage.set(
						json.has("archived_at_iso8601") && !json.isNull("archived_at_iso8601") && !(json.getString("archived_at_iso8601").isEmpty())
				);
				setStarCount( json.has("favorite_rating") && !json.isNull("favorite_rating") ? json.getInt("favorite_rating") : 0 );
				isSenderCurrentUser = true;
			}

			// Entries lacking a recipient object are skipped, as are IDs for which the handler
			// returns null.
			JSONArray recipientsAttributes = json.getJSONArray("recipients");
			recipients = new HashMap<>();
			for (int i = 0; i < recipientsAttributes.length(); i++) {
				JSONObject recipientObject = recipientsAttributes.getJSONObject(i);
				if (recipientObject.has("recipient") && !recipientObject.isNull("recipient")) {
					Long recipientID = recipientObject.getJSONObject("recipient").getLong("id");
					System.out.println();
					// The current user's own recipient entry sets read, archive and star state; a
					// missing or null read_at means unread.
					if(recipientID.equals(currentUserID)){
						boolean isReadMessage = (recipientObject.has("read_at_iso8601") && !recipientObject.isNull("read_at_iso8601"));
						setUnreadMessage(!isReadMessage);
						archivedMessage.set( recipientObject.has("archived_at_iso8601") && !recipientObject.isNull("archived_at_iso8601") );
						boolean isFavRatingSpecified = recipientObject.has("favorite_rating") && !recipientObject.isNull("favorite_rating");
						setStarCount( isFavRatingSpecified ? recipientObject.getInt("favorite_rating") : 0 );
					}
					// Every recipient is stored as TO; no CC or BCC value is read from the JSON.
					Addressee.DeliveryType deliveryType = Addressee.DeliveryType.TO;
					Addressee receiver = ah.getAddresseeCopyByID(recipientID, deliveryType);
					if (null != receiver) {
						this.recipients.put(recipientID, receiver);
					}
				}
			}

			// Listeners are added after title and body are set, and the missing-field flags are
			// then worked out from the fields as they stand.
			bindSaveDraftSendMessageProperties();    //bind properties for disabling send message/save draft buttons.

		}
	}


	public Message(Addressee sender) {
		this(sender, -1L);
	}

	/**
	 * Starts with empty title, body and recipients and an update date of now, so it is a draft and
	 * both missing-field flags start true.
	 */
	public Message(Addressee sender, Long replyToMessageID) {
		this.parentID = replyToMessageID;
		this.sender = sender;
		senderID = sender.getUserID();
		recipients = new HashMap<>();
		messageUpdateDate = new Date();
		setMessageBody(""); setMessageTitle("");
		bindSaveDraftSendMessageProperties();    //bind properties for disabling send message/save draft buttons.
	}

	/**
	 * Builds the per-user state sent back to the server: rating, read as the inverse of unread,
	 * draft as no sent date, and archived.
	 */
	public JSONObject updateAttributes() {
		JSONObject params = new JSONObject();
		//TODO: this part is messed up and gets SENDER's preferences. FIX IT
		System.out.println("this part is messed up and gets SENDER's preferences. FIX IT");
		params.put("favorite_rating", getStarCount());
		params.put("read", !isUnreadMessage());
		params.put("draft", isDraftMessage());
		params.put("archived", archivedMessage.get());

		return params;
	}


	/**
	 * Serializes the compose fields; is_unread is always true and each recipient becomes an object
	 * holding only recipient_id. Example: recipients 7 and 9 give
	 * [{"recipient_id":7},{"recipient_id":9}], in HashMap key order.
	 */
	public JSONObject toJson (boolean isDraft) {
		JSONObject params = new JSONObject();
		params.put("subject", getMessageTitle());
		params.put("message", getMessageBody());
		params.put("is_draft", isDraft);
		params.put("is_unread", true);
		if( getParentID() >= 0) {
			params.put("parent_id", getParentID());
		}
		JSONArray recipients = new JSONArray();
		if (!getRecipients().isEmpty()) {
			getRecipients().keySet().forEach(rec -> {
				recipients.put(new JSONObject().put("recipient_id", rec));
			});
		}
		params.put("recipients", recipients);
		return params;
	}

	/**
	 * Counts below 0 or from 4 up are stored as 0 rather than rejected.
	 */
	private void setStarCount(int numberOfStars) {
		if(0 <= numberOfStars && STAR_VALUES_ICONS.length > numberOfStars) {
			this.starCount.set(numberOfStars);
		}else{
			this.starCount.set(0);
		}
	}
	/**
	 * Cycles 0, 1, 2, 3, then back to 0.
	 */
	public void incrementStarCount() {
		int currentStars = this.getStarCount();
		currentStars += 1;
		if(STAR_VALUES_ICONS.length == currentStars)
			currentStars = 0;
		setStarCount(currentStars);
	}

	/**
	 * One-line debug summary; messageTitle is appended as the property object, so its toString is
	 * printed rather than the plain text.
	 */
	public String toStringBrief(){
		StringBuilder sb = new StringBuilder("");
		sb.append("id: ").append(messageID).append("; \t").append("parent: ").append(parentID).append("\t;");
		sb.append("Title: ").append(messageTitle).append("\t");
		sb.append("unread: ").append(isUnreadMessage()).append(";\t").append("received ").append(recipients.size()).append("\t");
		sb.append("isDeleted  : ").append(this.archivedMessage.get()).append("; \t").append("isArchived  : ").append(isArchivedMessage()).append(";\t")
				.append("isSelected  : ").append(isSelectedMessage()).append(";\t").append("Stars  : ").append(this.getStarCount());

		return sb.toString();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("");
		sb.append("messageID: ").append(messageID).append("\n");
		sb.append("senderID: ").append(senderID).append("\n");
		sb.append("senderIDProperty: ").append(this.getDisplayedSender()).append("\n");
		sb.append("recipientIDs: ");
		String token = "";
		for(Long key: recipients.keySet()){
			sb.append(token).append(key).append(", ").append(recipients.get(key));
			token="\t";
		}
		sb.append("\n");
		sb.append("messageTitle: ").append(messageTitle).append("\n");
		sb.append("messageID: ").append(messageID).append("\n");
		sb.append("messageBody: ").append(messageBody).append("\n");
		sb.append("parentID: ").append(parentID).append("\n");
		if(isDraftMessage()){
			sb.append("dateUpdated: ");
		}else{
			sb.append("dateSent: ");
		}
		sb.append(this.getDisplayedDate().toString()).append("\n");
		sb.append("Is unread: ").append(isUnreadMessage()).append("\t");
		sb.append("StarCount  : ").append(this.getStarCount()).append("\t");
		sb.append("isArchived: ").append(isArchivedMessage()).append("\t");
		sb.append("isSelected: ").append(isSelectedMessage()).append("\n");

		return sb.toString();
	}

	/**
	 * Orders by a single column. Selected, unread, star and date results are negated, so selected,
	 * unread, higher-rated and newer messages come first; sender ID and title sort ascending, and
	 * columns not listed give 0. Example: 3 stars against 1 gives -(3-1) = -2, placing the 3-star
	 * message first.
	 */
	public int compareTo(Message m2, InboxEnums.InboxColumn currentColumn) {
		int retVal = 0;
		switch (currentColumn) {
			case IS_SELECTED:
				retVal= -1 * Boolean.valueOf(this.isSelectedMessage()).compareTo(m2.isSelectedMessage());
				break;
            case IS_UNREAD:
                retVal= -1 * Boolean.valueOf(this.isUnreadMessage()).compareTo(m2.isUnreadMessage());
                break;
            case STAR_COUNT:
                retVal= -1 * (this.getStarCount() - m2.getStarCount());
                break;
			case SENDER:
				retVal= getSenderID().compareTo(m2.getSenderID());
				break;
			case TITLE_AND_BODY:
				retVal= getMessageTitle().compareTo(m2.getMessageTitle());
				break;
			case DATE_SENT:
				retVal= -1 * getDisplayedDate().compareTo(m2.getDisplayedDate());
				break;
		}
		return retVal;
	}

	/**
	 * Returns on the first field containing the text; an empty filter matches every message.
	 */
	public boolean containsSubstring(String filterText) {
        // If filter text is lower case, search is case insensitive.
		if(getDisplayedSender().toLowerCase().contains(filterText)) { return true; }
		else if(getMessageTitle().toLowerCase().contains(filterText)) { return true; }
		else if(getMessageBody().toLowerCase().contains(filterText)) { return true; }
		else if(!filterText.equalsIgnoreCase("@") && getDisplayedSender().toLowerCase().contains(filterText)) { return true; }
		else{ return false; }
    }

	/**
	 * Turns every newline and tab into a space and trims the ends; replace changes all
	 * occurrences, so each of the first two loops runs at most once. Example: "Hi\n\tthere "
	 * becomes "Hi  there".
	 */
	private String prepareSubstring(String s) {
		for(; !s.isEmpty() && s.contains("\n"); s = s.replace('\n',' ') );
		for(; !s.isEmpty() && s.contains("\t"); s = s.replace('\t',' ') );
		for(; !s.isEmpty() && s.contains("\\s\\s"); s = s.replace("\\s\\s","\\s") );
		return s.trim();
	}

	/**
	 * Keeps both styles in step with the flag and resets the displayed sender to the sender's full
	 * name, so a sender must be set.
	 */
	public void setUnreadMessage(boolean isUnreadMessage) {
		this.unreadMessage.set(isUnreadMessage);
		setMessageTitleStyle(isUnreadMessage);
		setMessageBodyStyle(isUnreadMessage);
		this.setDisplayedSender(getSender().getFullName());
	}

    public Long getMessageID() {
        return messageID;
    }

    public void setMessageID(Long messageID) {
        this.messageID = messageID;
    }

    public Long getParentID() {
        return parentID;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

	public Long getSenderID() {
		return senderID;
	}
    public Map<Long, Addressee> getRecipients() {
        return recipients;
    }
    /**
     * Swaps the map without recomputing the missing-field flags, unlike putRecipients and
     * removeRecipients.
     */
    public void setRecipients(Map<Long, Addressee> recipients) {
        this.recipients = recipients;
    }

    public String getMessageTitle() {
        return messageTitle.get();
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle.set(messageTitle);
		this.displayedMessageTitle.set(prepareSubstring(messageTitle));
    }

    public StringProperty messageTitleProperty() {
        return messageTitle;
    }

    public StringProperty messageBodyProperty() {
        return messageBody;
    }
	/**
	 * Builds a new fixed property on each call, like getDisplayedTimeAgo but with the second
	 * TimeAgo argument true.
	 */
	public StringProperty messageDisplayedDateProperty() {
		return new SimpleStringProperty(TimeAgo.getSentDate(getDisplayedDate(), true));
	}
    public String getMessageBody() {
        return messageBody.get();
    }

    public void setMessageBody(String messageBody) {
        this.messageBody.set(messageBody);
		this.displayedMessageBody.set(prepareSubstring(messageBody));
    }

	public int getStarCount() {
		return this.starCount.get();
	}

	public boolean isSelectedMessage() {
		return selectedMessage.get();
	}

	public void setSelectedMessage(boolean isSelectedMessage) {
		this.selectedMessage.set(isSelectedMessage);
	}
    public boolean isUnreadMessage() {
        return unreadMessage.get();
    }

    public BooleanProperty unreadMessageProperty() {
        return unreadMessage;
    }

    /**
     * Reads the full name from the Addressee, not from the displayedSender property.
     */
    public String getDisplayedSender() {
        return sender.getFullName();
    }

    public StringProperty displayedSenderProperty() {
        return displayedSender;
    }

    public void setDisplayedSender(String senderString) {
        this.displayedSender.set(senderString);
    }

    public boolean isArchivedMessage() {
        return archivedMessage.get();
    }

    public BooleanProperty archivedMessageProperty() {
        return archivedMessage;
    }

    public void setArchivedMessage(boolean archivedMessage) {
        this.archivedMessage.set(archivedMessage);
    }
	public Addressee getSender(){
		return sender;
	}

	/**
	 * Decided only by the sent date: any message without one, including a parsed message lacking
	 * sent_at, counts as a draft.
	 */
	public boolean isDraftMessage(){
		return null == this.messageSentDate;
	}

	/**
	 * Setting a date turns a draft into a sent message and moves displayedTimeStamp to that date.
	 */
	public void setSentDate(Date sentDate){
    	this.messageSentDate = sentDate;
		setDisplayedTimeStamp(getDisplayedTimeStamp());
	}

	public IntegerProperty starCountProperty() {
		return starCount;
	}

	public BooleanProperty selectedMessageProperty() {
		return selectedMessage;
	}

	public boolean isDeletedMessage() {
		return this.deletedMessage.get();
	}

	public BooleanProperty deletedMessageProperty() {
		return deletedMessage;
	}

	public void setDeletedMessage(boolean deletedMessage) {
		this.deletedMessage.set(deletedMessage);
	}

	public boolean isSendFieldsMissing() {
		return sendFieldsMissing.get();
	}

	public BooleanProperty sendFieldsMissingProperty() {
		return sendFieldsMissing;
	}

	public void setSendFieldsMissing(boolean sendFieldsMissing) {
		this.sendFieldsMissing.set(sendFieldsMissing);
	}

	public boolean isDraftFieldsMissing() {
		return draftFieldsMissing.get();
	}

	public BooleanProperty draftFieldsMissingProperty() {
		return draftFieldsMissing;
	}

	public void setDraftFieldsMissing(boolean draftFieldsMissing) {
		this.draftFieldsMissing.set(draftFieldsMissing);
	}

	public int getPlyCount() {
		return plyCount.get();
	}

	public IntegerProperty plyCountProperty() {
		return plyCount;
	}

	public void setPlyCount(int ply) {
		this.plyCount.set(ply);
	}

	public ObjectProperty<Date> displayedTimeStampProperty() { return displayedTimeStamp; }

	private void setDisplayedTimeStamp(Date displayedTimeStamp) { this.displayedTimeStamp.set(displayedTimeStamp); }
	/**
	 * Same choice as getDisplayedDate, without printing.
	 */
	public Date getDisplayedTimeStamp() { return isDraftMessage() ? messageUpdateDate : messageSentDate; }
}
