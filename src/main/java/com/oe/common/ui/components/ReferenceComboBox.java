/*
 * Combo box whose items are replaced by a reference service's callback. After each reload the
 * previous selection is matched back by equals, and ids of saved references are copied into items
 * with the same name.
 */
package com.oe.common.ui.components;

import com.oe.common.model.references.CommonReference;
import com.oe.common.services.references.IReferenceService;

import javafx.scene.control.ComboBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combo box listing the references a reference service loads from the server.
 */
public class ReferenceComboBox<T extends CommonReference> extends ComboBox<T> {
    private static final Logger log = LoggerFactory.getLogger(ReferenceComboBox.class);

    /**
     * Reloads the items from the service and selects current again: the loaded item equal to it,
     * or current itself when the list does not hold it (for example one not stored yet). When
     * loading fails, the items stay as they were.
     */
    public void setService(IReferenceService<T> service, T current) {
        try {
            // The list handed to the callback replaces the items as a whole.
            service.getList(list -> getItems().setAll(list));
        } catch (Exception ex) {
            log.error("Unable to load " + service.getRefName(), ex);
        }
        // indexOf compares with equals, so a reloaded copy equal to current is selected instead of
        // the old instance.
        int index = current == null ? -1 : getItems().indexOf(current);
        setValue(index < 0 ? current : getItems().get(index));
    }

    /**
     * Gives the items named like saved the id the server gave it.
     */
    public void updateReferenceId(T saved) {
        // Every item with that name gets the id, duplicates included. Items without a name are
        // skipped, and a saved reference with a null name matches nothing.
        getItems().stream()
                .filter(item -> item.getName() != null && item.getName().equals(saved.getName()))
                .forEach(item -> item.setId(saved.getId()));
    }
}
