/*
 * Holds the inbox's paging, filter and sort state and pushes label and page refreshes back through
 * the controller's inbox model. Paging keeps pageNumber between 1 and the maxPage property, which
 * is written through setMaxPage. The page size steps through a fixed table of four sizes and
 * returns to page 1 on each change. Sorting keeps a signed list of column indices, most recent
 * click first, seeded with the sent-date column. Most other members are JavaFX properties a view
 * can bind to, and the archive toggle also derives its button caption from the archived flag.
 */
package com.oe.jca.messenger;

import java.util.Arrays;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class InboxFilters {
    private final MessengerController service;
    /**
     * Signed column indices with the primary key in slot 0: the sign gives the direction, and a 0
     * entry marks the end of the used part. There is one slot per inbox column.
     */
    private final int [] sortOrder;
    /**
     * Index into indexToMesagesPerPage, kept between 0 and 3 by messagesPerPageStep; the starting
     * value 1 gives 20 messages per page.
     */
    private int messagesPerPageOptionIndex = 1;
    private final int[] indexToMesagesPerPage = {10, 20, 50, 100};

    public int getMessagesPerPage() {
        return indexToMesagesPerPage[messagesPerPageOptionIndex];
    }

    private final IntegerProperty selectedFolder = new SimpleIntegerProperty(0);
    /**
     * Upper bound used by pageStep, written only through setMaxPage.
     */
    private final IntegerProperty maxPage = new SimpleIntegerProperty(1);
    private final IntegerProperty unreadMessagesCount = new SimpleIntegerProperty(0);
    private final IntegerProperty pageNumber = new SimpleIntegerProperty(1);
    private final BooleanProperty archivedMessages = new SimpleBooleanProperty(false);
    private final BooleanProperty isStarredOnly = new SimpleBooleanProperty(false);
    private final BooleanProperty isUnreadOnly = new SimpleBooleanProperty(false);
    private final BooleanProperty isLastPage = new SimpleBooleanProperty(false);
    private final BooleanProperty isToggleArchivedFlagPossible = new SimpleBooleanProperty(false);
    private final StringProperty toggleArchivedButtonText = new SimpleStringProperty("");

    public InboxFilters(MessengerController service) {
        this.service = service;
        // The new array is all zeros, so the default call that follows leaves the sort order as
        // the sent-date column index alone.
        sortOrder = new int[InboxEnums.InboxColumn.values().length];
        setDefaultSortOrderIfNoSortOrderWasSpecified();
    }

    /* Update sort order based on last sort column and current sort order */
    public void updateSortOrder(int columnIndex) {
        // if first sort again
        if (sortOrder[0] == columnIndex || sortOrder[0] == -columnIndex ) {
            // Clicking the current primary column again only flips its sign, so the direction
            // reverses and the secondary keys keep their places.
            sortOrder[0] = -sortOrder[0];
        } else {
            // The copy is taken first because the loop below overwrites sortOrder while it still
            // needs the old order.
            int [] oldArray = Arrays.copyOf(sortOrder, sortOrder.length);
            sortOrder[0] = columnIndex;
            // At most length - 1 entries are copied, the last of them into the last slot.
            for (int i = 0; i < sortOrder.length -1; i++) {
                // An empty slot ends the used part, so nothing after it is shifted.
                if (oldArray[i] == 0) {
                    break;
                }
                if (oldArray[i] == columnIndex || oldArray[i] == -columnIndex) {
                    // Worked example: old [3, 5, 2, 0] and a click on 5 put 5 in front, shift 3
                    // into slot 1, then the match stops the loop and turns the front into -5,
                    // giving [-5, 3, 2, 0]. Slots after the match keep their old values, which is
                    // correct because the match's own slot was overwritten by the entry before it.
                    sortOrder[0] = -oldArray[i];
                    break;
                } else {
                    sortOrder[i + 1] = oldArray[i];
                }
            }
        }
    }

    public void setDefaultSortOrderIfNoSortOrderWasSpecified() {
        // Fills only an empty primary slot, so an order already chosen survives the call.
        sortOrder[0] = 0 != sortOrder[0] ? sortOrder[0] : InboxEnums.InboxColumn.DATE_SENT.getIndex();
    }

    public int getSelectedFolder() {
        return selectedFolder.get();
    }

    public IntegerProperty selectedFolderProperty() {
        return selectedFolder;
    }

    public void setSelectedFolder(int selectedFolder) {
        this.selectedFolder.set(selectedFolder);
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount.get();
    }

    public IntegerProperty unreadMessagesCountProperty() {
        return unreadMessagesCount;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        this.unreadMessagesCount.set(unreadMessagesCount);
    }

    public int getPageNumber() {
        return pageNumber.get();
    }

    public IntegerProperty pageNumberProperty() {
        return pageNumber;
    }

    /**
     * Moves one page within 1 and the maxPage property; at either end the number stays put, yet
     * the page label is refreshed in every case.
     */
    public void pageStep(boolean isIncrease) {
        if (isIncrease) {
            int delta = maxPage.get() - getPageNumber();
            if (maxPage.get() > getPageNumber()) {
                pageNumber.set(pageNumber.get() + 1);
            }
        } else {
            if (pageNumber.get() > 1) {
                pageNumber.set(pageNumber.get() - 1);
            }
        }
        service.getInboxModel().updatePageNumberLabel();
    }

    /**
     * Steps through 10, 20, 50 and 100. The delta > 1 test blocks a step past the last option:
     * index 2 gives delta 2 and moves to 100, while index 3 gives delta 1 and stays. A real change
     * returns to page 1 before the page is rebuilt, since the old page number may not exist under
     * the new size. The size label is refreshed even when nothing changed.
     */
    public void messagesPerPageStep(boolean isIncrease) {
        if (isIncrease) {
            int delta = indexToMesagesPerPage.length - messagesPerPageOptionIndex;
            if (delta > 1) {
                messagesPerPageOptionIndex++;
                setFirstPage();
                service.getInboxModel().updateDisplayedMessagesPage();
            }
        } else {
            if (messagesPerPageOptionIndex > 0) {
                messagesPerPageOptionIndex--;
                setFirstPage();
                service.getInboxModel().updateDisplayedMessagesPage();
            }
        }
        service.getInboxModel().messagesPerPageLabel();
    }

    public void setFirstPage() {
        setPageNumber(1);
    }

    /**
     * No clamping happens here; the only caller in this class passes 1.
     */
    private void setPageNumber(int pageNumber) {
        this.pageNumber.set(pageNumber);
        service.getInboxModel().updatePageNumberLabel();
    }

    /**
     * Computed live from the matching-message count rather than read from maxPage. For example, 45
     * messages at 20 per page give 2 full pages plus 1, so 3, and no messages give 0.
     */
    public int getMaxPage() {
        // number of full pages, plus one more page if there is a remainder
        int addIncompletePage = ( service.getInboxModel().getMatchingMessages().size() % getMessagesPerPage() == 0 ) ? 0 : 1;
        addIncompletePage += service.getInboxModel().getMatchingMessages().size() / getMessagesPerPage();
        return  addIncompletePage;
    }

    public IntegerProperty maxPageProperty() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage.set(maxPage);
        service.getInboxModel().updatePageNumberLabel();
    }

    /**
     * Returns the live array, so any change a caller makes to it alters the sort order held here.
     */
    public int[] getSortOrder() {
        return sortOrder;
    }

    public boolean isArchivedMessages() {
        return archivedMessages.get();
    }

    public BooleanProperty archivedMessagesProperty() {
        return archivedMessages;
    }

    public void setArchivedMessages(boolean  archivedMessages) {
        this.archivedMessages.set(archivedMessages);
    }

    public boolean isIsStarredOnly() {
        return isStarredOnly.get();
    }

    public BooleanProperty isStarredOnlyProperty() {
        return isStarredOnly;
    }

    public void setIsStarredOnly(boolean isStarredOnly) {
        this.isStarredOnly.set(isStarredOnly);
    }

    public boolean isIsUnreadOnly() {
        return isUnreadOnly.get();
    }

    public BooleanProperty isUnreadOnlyProperty() {
        return isUnreadOnly;
    }

    public void setIsUnreadOnly(boolean isUnreadOnly) {
        this.isUnreadOnly.set(isUnreadOnly);
    }

    public boolean isIsLastPage() {
        return isLastPage.get();
    }

    public BooleanProperty isLastPageProperty() {
        return isLastPage;
    }

    public void setIsLastPage(boolean isLastPage) {
        this.isLastPage.set(isLastPage);
    }

    public boolean isIsToggleArchivedFlagPossible() {
        return isToggleArchivedFlagPossible.get();
    }

    public BooleanProperty isToggleArchivedFlagPossibleProperty() {
        return isToggleArchivedFlagPossible;
    }

    /**
     * The caption is recomputed only when toggling becomes possible, and passing false keeps the
     * last caption. With archivedMessages true it becomes Unarchive, otherwise Archive.
     */
    public void setIsToggleArchivedFlagPossible(boolean isPossible) {
        this.isToggleArchivedFlagPossible.set(isPossible);
        if (isPossible) {
            this.toggleArchivedButtonText.set(this.archivedMessages.get() ? "Unarchive" : "Archive" );
        }
    }

    public String getToggleArchivedButtonText() {
        return toggleArchivedButtonText.get();
    }

    public StringProperty toggleArchivedButtonTextProperty() {
        return toggleArchivedButtonText;
    }

    public String getPageNumberText() {
        // Uses getMaxPage, not the maxPage property, so the text follows the current match count,
        // e.g. Page 2 of 3.
        return "Page " + pageNumber.get() + " of " + getMaxPage();
    }

    public String getMessagesPerPageText() {
        return getMessagesPerPage() + " per page";
    }
}
