/*
 * Calls the registered IReportService to produce the Word file and the PDF, opens the PDF with
 * PDFBox and renders up to maxPages pages into ImageViews off the FX thread. The lists and the
 * property are owned by the caller and are only touched inside one runLater block, so a success
 * listener sees them already filled. Any exception, from generation, loading or rendering, ends as
 * false with a message.
 */
package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.ServiceUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a report through the IReportService and renders its first pages to images for a
 * preview. On success (value true) files holds the Word file then the PDF, pageImages one image
 * per page up to maxPages, and pageCount the report's page count; they are filled on the FX thread
 * before the task succeeds. A failure gives false and getErrorMessage.
 */
public class GenerateReportTask extends CommonTask<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(GenerateReportTask.class);
    /**
     * At 100 DPI a US Letter page of 8.5 by 11 inches renders to 850 by 1100 pixels.
     */
    private static final float PREVIEW_DPI = 100f;
    private final IntegerProperty pageCount;
    private final List<File> files;
    private final List<ImageView> pageImages;
    private final ReportType type;
    private final ClientDocumentId id;
    private final int maxPages;
    private String errorMessage;

    public GenerateReportTask(IntegerProperty pageCount, List<File> files, List<ImageView> pageImages,
                              ReportType type, ClientDocumentId id, int maxPages) {
        super(GenerateReportTask.class.getSimpleName(), "report_generate", String.valueOf(id));
        this.pageCount = pageCount;
        this.files = files;
        this.pageImages = pageImages;
        this.type = type;
        this.id = id;
        this.maxPages = maxPages;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            List<File> generated = ServiceUtil.get(IReportService.class).generate(type, id);
            List<ImageView> images = new ArrayList<>();
            // count is assigned inside the try block and never changes afterwards, so the lambda
            // below can capture it.
            int count;
            // By the IReportService contract the Word file comes first, so index 1 is the PDF; a
            // list with fewer than two files throws and ends in the catch below.
            try (PDDocument pdf = PDDocument.load(generated.get(1))) {
                PDFRenderer renderer = new PDFRenderer(pdf);
                count = pdf.getNumberOfPages();
                // The loop stops at the smaller of count and maxPages: with maxPages 3 and a
                // 10-page report there are 3 images and pageCount is 10. A maxPages of zero or
                // less gives no images.
                for (int i = 0; i < count && i < maxPages; i++) {
                    BufferedImage page = renderer.renderImageWithDPI(i, PREVIEW_DPI);
                    images.add(new ImageView(SwingFXUtils.toFXImage(page, null)));
                }
            }
            // runs before the task's own success notice, which is queued after it
            Platform.runLater(() -> {
                files.addAll(generated);
                pageImages.addAll(images);
                pageCount.set(count);
            });
            return true;
        } catch (Exception ex) {
            log.error("Report generation failed", ex);
            // some exceptions carry no message (HeadlessException, NullPointerException)
            errorMessage = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            // When this fails, files, pageImages and pageCount are left unchanged, because the
            // runLater block is only queued after every step has succeeded.
            return false;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
