/*
 * The object registered with ServiceUtil only builds generators: createGenerator binds the output
 * paths, the document and the type into a new instance, and calling generate on that instance
 * writes both files.
 */
package com.oe.common.reports;

import com.oe.common.model.IClientDocument;

/**
 * Writes one report as a Word file and a PDF. The instance registered with ServiceUtil is a
 * prototype: createGenerator makes the generator for one document.
 */
public interface IReportGenerator {

    IReportGenerator createGenerator(String outWordPath, String outPdfPath, IClientDocument data, ReportType type);

    void generate() throws Exception;
}
