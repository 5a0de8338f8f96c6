package com.oe.jca.messenger.inbox;

import com.oe.jca.messenger.InboxEnums.InboxColumn;
import com.oe.jca.messenger.InboxMessageModel;

import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * This header ensures that this column will respond to mouse clicks, and it will also display a
 * label and icon
 *
 */
public class InboxTableHeader extends HBox {

	/**
	 * The header shows the column image and an optional label. Clicks go to processHeaderClick.
	 */
	public InboxTableHeader(InboxColumn column, InboxMessageModel model) {
		ImageView view = new ImageView(column.getImage());
		// A null label gives an icon-only header.
		if (null == column.getLabel()) {
			getChildren().addAll(new ImageView(column.getImage()));
		} else {
			getChildren().addAll(new ImageView(column.getImage()), column.getLabel());
		}

		getStylesheets().add("style.css");
		this.getStyleClass().add("messenger-table-view-column-header");

		// add mouse handler to respond to clicks on header button
		this.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			model.processHeaderClick(column);
			// Consumed so the click does not travel on past the header.
			event.consume();
		});

	}

}
