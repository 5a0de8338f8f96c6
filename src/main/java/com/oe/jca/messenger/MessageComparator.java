/*
 * Orders inbox messages by chaining Message.compareTo over the columns in InboxFilters' sort
 * order, returning the first non-zero result.
 */
package com.oe.jca.messenger;

import java.util.Comparator;

public class MessageComparator implements Comparator<Message> {

	private final InboxFilters inboxState;
	public MessageComparator(InboxFilters inboxState) {
		this.inboxState = inboxState;
	}

	@Override
	public int compare(Message m1, Message m2) {
		int sortOrder[] = inboxState.getSortOrder();
		if(inboxState.getSortOrder()[0] == 0){
			inboxState.getSortOrder()[0] = InboxEnums.InboxColumn.DATE_SENT.getIndex();
		}
		for(int i=0; i<inboxState.getSortOrder().length; i++){
			if(sortOrder[i] == 0){
				break;
			}
			// A positive entry sorts ascending and a negative one reverses it; a 0 ends the chain.
			int isAscending = sortOrder[i] > 0 ? 1 : -1;
			InboxEnums.InboxColumn currentColumn = InboxEnums.InboxColumn.indexToEnum(isAscending * sortOrder[i]);

			int result = isAscending * m1.compareTo(m2, currentColumn);
			if(result != 0){
				return result;
			}
		}
		return 0;
	}
}
