/*
 * Groups two enums used by the inbox view with a holder for the last event. InboxColumn ties each
 * table column to a numeric index, a header image loaded from the classpath and, for text columns,
 * a styled header label whose text comes from JcaRes. LastEvent pairs a status message with an
 * inline JavaFX CSS style. The outer class keeps one LastEvent, starting at NA.
 */
package com.oe.jca.messenger;

import com.oe.jca.bundles.JcaRes;

import javafx.scene.control.Label;
import javafx.scene.image.Image;

public class InboxEnums {


    public enum InboxColumn {
        IS_SELECTED(1, "/image/MessengerIcons/inbox_table_header/checkbox_header.png"),
        IS_UNREAD(2, "/image/MessengerIcons/inbox_table_header/unread_header.png"),
        STAR_COUNT(3, "/image/MessengerIcons/inbox_table_header/stars_header.png"),
        SENDER(4, "/image/MessengerIcons/inbox_table_header/sender_header.png", JcaRes.get("messenger.inbox.table.header.sender")),
        TITLE_AND_BODY(5, "/image/MessengerIcons/inbox_table_header/title_header.png", JcaRes.get("messenger.inbox.table.header.title")),
        DATE_SENT(6, "/image/MessengerIcons/inbox_table_header/sent_date_header.png", JcaRes.get("messenger.inbox.table.header.sent")),
        /**
         * DATE_SENT and DATE_UPDATED share index 6, so indexToEnum(6) returns DATE_SENT, the first
         * one declared.
         */
        DATE_UPDATED(6, "/image/MessengerIcons/inbox_table_header/draft_date_header.png", JcaRes.get("messenger.inbox.table.header.drafted"))
        ;

        private final int index;
        private final Image image;
        private final Label label;
        public Image getImage() { return image; }
        public Label getLabel() { return label; }

        /**
         * Image and label are built once, when the enum class initializes, and each constant keeps
         * that single instance. The first three constants use this constructor, so their label is
         * null.
         */
        InboxColumn(int columnIndex, String imagePath) {
            this.index = columnIndex;
            this.image = new Image(imagePath);
            this.label = null;
        }

        /**
         * The shared style class gives every text header label the same stylesheet rule.
         */
        InboxColumn(int columnIndex, String imagePath, String headerString) {
            this.index = columnIndex;
            this.image = new Image(imagePath);
            this.label = new Label(headerString);
            label.getStyleClass().add("messenger-inbox-table-header-label");
        }

        public int getIndex() {
            return index;
        }

        /**
         * Scans in declaration order and returns the first constant with the given index. It
         * returns null when none matches, for example 0 or 7.
         */
        public static InboxColumn indexToEnum(int columnIndex) {
            for ( InboxColumn column: InboxColumn.values()) {
                if (column.getIndex() == columnIndex) return column;
            }
            return null;
        }

    }



    public enum LastEvent {
        NA ("", ""),
        DONE ("", ""),
        ADDRESSEES_CHANGED("", ""),
        FAILED_TO_UPDATE_ADDRESSEES("Failed to update addresees", ""),
        /**
         * Style strings are inline JavaFX CSS. The first four constants carry an empty style, and
         * NA, DONE and ADDRESSEES_CHANGED also carry an empty message.
         */
        NO_INCOMING_MESSAGES("No Messages", "-fx-font-size: 10; -fx-text-fill: grey;"),
        GOT_MESSAGES("New Messages", "-fx-font-size: 10; -fx-text-fill: green;"),
        MESSAGE_SENT("Message Sent", "-fx-font-size: 10; -fx-text-fill: green;");

        private final String message;
        private final String style;

        LastEvent(String message, String style) {
            this.message = message;
            this.style = style;
        }

        /**
         * Returns the display message text.
         */
        public String getMessage() { return message; }
        public String getStyle() {return style; }
    }
    /**
     * Starts at NA; getInfo and setInfo read and replace it with no other effect.
     */
    private LastEvent lastEventNotification = LastEvent.NA;
    public LastEvent getInfo() { return  lastEventNotification; }
    public void setInfo(LastEvent lastEventNotification) { this.lastEventNotification = lastEventNotification; }

}
