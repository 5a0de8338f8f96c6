/*
 * Getters the framework calls for the document file suffix, the document version numbers, a short
 * application name and the user's data folder.
 */
package com.oe.common.services;

/**
 * Application constants that the shared framework needs from the application.
 */
public interface IConstService {

    /**
     * Suffix of a document file name, including the leading dot.
     */
    String getDocSuffix();

    int getDocVersionCurrent();

    int getDocVersionMin();

    int getDocVersionMax();

    String getAppShortName();

    /**
     * Folder that holds the user's configuration and data.
     */
    String getUserDataPath();
}
