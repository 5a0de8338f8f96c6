package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;

import java.io.File;
import java.util.List;

/**
 * Generates report files for open documents and keeps them in a temporary folder.
 */
public interface IReportService {

    /**
     * Prepares the temporary folder the reports are written to.
     */
    void init();

    /**
     * Deletes the generated report files.
     */
    void cleanup();

    /**
     * Generates the report of the given type for an open document. Returns the Word file first and
     * the PDF second.
     */
    List<File> generate(ReportType type, ClientDocumentId id) throws Exception;
}
