/*
 * Passes each mouse click on a table cell to the InboxMessageModel, with the column set at
 * construction, the cell's row index and the click count. The source is cast to TableCell, so it
 * must be registered on table cells.
 */
package com.oe.jca.messenger.inbox;

import com.oe.jca.messenger.InboxEnums.InboxColumn;
import com.oe.jca.messenger.InboxMessageModel;

import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;

public class TableClickHandler implements EventHandler<MouseEvent> {
	private final InboxColumn inboxColumn;
	private final InboxMessageModel inboxMessageModel;

	public TableClickHandler(InboxMessageModel inboxMessageModel, InboxColumn inboxColumn) {
		this.inboxMessageModel = inboxMessageModel;
		this.inboxColumn = inboxColumn;
	}

	@Override
	public void handle(MouseEvent t) {
		// get row index from source
		TableCell c = (TableCell) t.getSource();

		// This is the row position the cell is showing now; empty cells past the last row still
		// have an index, and it is passed on without checks.
		int index = c.getIndex();

		// notify inboxMessageModel of click
		inboxMessageModel.processClickOnTable(inboxColumn, index, t.getClickCount());
	}
}
