/*
 * Opens the PDF with PDFBox, wraps it in a PDFPageable for an AWT PrinterJob, shows the system
 * dialog and prints. The document stays open until print returns, because the pageable reads its
 * pages during printing.
 */
package com.oe.common.reports;

import com.oe.common.tasks.CommonTask;

import java.awt.print.PrinterJob;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a PDF after the system print dialog. The task is cancelled when the user cancels the
 * dialog; a failure gives false and getErrorMessage.
 */
public class PrintPdfTask extends CommonTask<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(PrintPdfTask.class);
    private final File pdf;
    private String errorMessage;

    public PrintPdfTask(File pdf) {
        super(PrintPdfTask.class.getSimpleName(), "report_print", pdf.getName());
        this.pdf = pdf;
    }

    @Override
    protected Boolean call() throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName(pdf.getName());
            job.setPageable(new PDFPageable(document));
            // printDialog returns false when the user dismisses it. cancel(false) moves the task
            // to CANCELLED, so listeners see a cancel rather than a failure, and the false
            // returned after that does not become the task's value.
            if (!job.printDialog()) {
                cancel(false);
                return false;
            }
            // print blocks this background thread until the job has been handed to the print
            // system.
            job.print();
            return true;
        } catch (Exception ex) {
            log.error("Printing " + pdf.getAbsolutePath() + " failed", ex);
            // some exceptions carry no message (HeadlessException, NullPointerException)
            errorMessage = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            return false;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
