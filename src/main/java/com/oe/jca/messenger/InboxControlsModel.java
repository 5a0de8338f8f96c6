/*
 * Holds the inbox's paging, archive-button and filter state as JavaFX properties. Each is exposed
 * through a getter, a property accessor for binding or listening, and a setter that writes through
 * the same property. Paging starts at page 1 with 10 messages per page. The archive button starts
 * hidden, and the archive text and filter text start as null.
 */
package com.oe.jca.messenger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;

public class InboxControlsModel {
    /**
     * Defaults are 10 messages per page and page 1. The setters do no range checks, so zero or a
     * negative value can be stored.
     */
    @FXML private IntegerProperty  messagesPerPage = new SimpleIntegerProperty(10);
    @FXML private IntegerProperty  currentPageNumber = new SimpleIntegerProperty(1);
    @FXML private BooleanProperty   isArchiveButtonVisible = new SimpleBooleanProperty(false);
    @FXML private StringProperty archiveButtonText = new SimpleStringProperty();
    /**
     * Unlike the other fields this one is package-private, so classes in this package can reach
     * the property directly as well as through the accessors.
     */
    @FXML StringProperty filterText =  new SimpleStringProperty();


    public int getMessagesPerPage() {
        return messagesPerPage.get();
    }

    public IntegerProperty messagesPerPageProperty() {
        return messagesPerPage;
    }

    public void setMessagesPerPage(int messagesPerPage) {
        this.messagesPerPage.set(messagesPerPage);
    }

    public int getCurrentPageNumber() {
        return currentPageNumber.get();
    }

    public IntegerProperty currentPageNumberProperty() {
        return currentPageNumber;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        this.currentPageNumber.set(currentPageNumber);
    }

    /**
     * The doubled "Is" comes from the JavaFX boolean naming pattern: "is" plus the capitalized
     * field name isArchiveButtonVisible.
     */
    public boolean isIsArchiveButtonVisible() {
        return isArchiveButtonVisible.get();
    }

    public BooleanProperty isArchiveButtonVisibleProperty() {
        return isArchiveButtonVisible;
    }

    public void setIsArchiveButtonVisible(boolean isArchiveButtonVisible) {
        this.isArchiveButtonVisible.set(isArchiveButtonVisible);
    }

    public String getArchiveButtonText() {
        return archiveButtonText.get();
    }

    public StringProperty archiveButtonTextProperty() {
        return archiveButtonText;
    }

    public void setArchiveButtonText(String archiveButtonText) {
        this.archiveButtonText.set(archiveButtonText);
    }

    public String getFilterText() {
        return filterText.get();
    }

    public StringProperty filterTextProperty() {
        return filterText;
    }

    public void setFilterText(String filterText) {
        this.filterText.set(filterText);
    }
}
