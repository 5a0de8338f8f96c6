/*
 * Contract the document framework relies on: a client-side id, a name exposed as a bindable
 * property, two copy operations, a hook after reading, and a verify step that reports problems
 * into a shared Concerns collector.
 */
package com.oe.common.model;

import com.oe.common.framework.Concerns;

import javafx.beans.property.StringProperty;

/**
 * A document the framework can open, copy, name and verify. documentCopy gives the baseline the
 * document manager compares against to find unsaved changes.
 */
public interface IClientDocument {

    ClientDocumentId getClientDocumentId();

    void setClientDocumentId(ClientDocumentId clientDocumentId);

    /**
     * Called once the document has been read.
     */
    void onAfterLoad();

    /**
     * An equal copy, used as the unchanged original.
     */
    IClientDocument documentCopy();

    /**
     * A copy with its own identity.
     */
    IClientDocument uniqueCopy();

    void documentSetName(String name);

    StringProperty documentNameProperty();

    String documentGetName();

    /**
     * Adds what is wrong with the document to concerns.
     */
    void verify(Concerns concerns);
}
