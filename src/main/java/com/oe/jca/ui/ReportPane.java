/*
 * Builds the report screen for one assessment: a header row with a title, the employee name, a
 * read-only marker and Save PDF, Print and Submit buttons, above a scrolling column of page
 * preview images. generate() runs a background GenerateReportTask that fills three shared holders:
 * fileResults (temporary Word file at index 0, PDF at index 1), imageResults (one image per
 * previewed page) and pageResults (the report's total page count). Save and print read
 * fileResults, so they return early until a generation has filled it. Each background task turns
 * the application busy indicator on while running and off when it finishes. Submitting sets the
 * assessment's submitted flag and saves through the editor, which through bindings disables Submit
 * and shows the read-only marker.
 */
package com.oe.jca.ui;

import com.oe.common.bundles.Res;
import com.oe.common.reports.FileCopyTask;
import com.oe.common.reports.GenerateReportTask;
import com.oe.common.reports.PrintPdfTask;
import com.oe.common.reports.ReportType;
import com.oe.common.services.IPropertyService;
import com.oe.common.ui.Forms;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.UiUtil;
import com.oe.jca.App;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.navigator.ReportEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportPane extends VBox
{
    private static final Logger log = LoggerFactory.getLogger(ReportPane.class);

    private final AssessmentData data;
    private final ReportEditor reportEditor;

    private Button btnWord;
    private Button btnPdf;
    private Button btnPrint;
    private Button btnSubmit;
    private Label lblReadOnly;
    private VBox display;
    /**
     * Total page count written by the generation task; it can be larger than the number of preview
     * images, because previews stop at the configured page limit.
     */
    private IntegerProperty pageResults;
    /**
     * Page images produced by the task, in page order; each is reused directly as a node in the
     * preview column.
     */
    private List<ImageView> imageResults;
    /**
     * Temporary output files from the task: index 0 is the Word file and index 1 is the PDF, as
     * the success log lines show.
     */
    private List<File> fileResults;
    private ScrollPane scroller;
    private JCAAppControlService appControlService;

    public ReportPane(AssessmentData data, ReportEditor reportEditor)
    {
        this.data = data;
        this.reportEditor = reportEditor;
        this.pageResults = new SimpleIntegerProperty(0);
        this.imageResults = new ArrayList<>();
        this.fileResults = new ArrayList<>();
        this.appControlService = ServiceUtil.get(JCAAppControlService.class);

        //
        // Top section - Include title, label and buttons
        //
        getStyleClass().add("jca-editor");
        HBox controls = Forms.createHBox();
        btnPdf = createButton(Res.get("report.button.save.pdf"));
        btnPdf.setOnAction(ae -> {
            saveAsPdf();
        });
        btnPrint = createButton(Res.get("report.button.print"));
        btnPrint.setOnAction(ae -> {
            doPrint();
        });

        // Spacer pushes the buttons to the right
        HBox spacer = new HBox();

        btnSubmit = createButton(JcaRes.get("report.button.submit"));
        btnSubmit.setOnAction(ae -> {
            doSubmit();
        });
        // Bound rather than set, so Submit greys out as soon as the assessment's submitted flag
        // becomes true; while bound, the disable state cannot be changed with setDisable.
        btnSubmit.disableProperty().bind(data.submittedProperty());

        lblReadOnly = new Label("", new ImageView(new Image("/image/read_only.png")));
        lblReadOnly.setPadding(new Insets(1.0, 0.0, 0.0, 0.0));
        lblReadOnly.visibleProperty().bind(data.submittedProperty());
        lblReadOnly.setTooltip(new Tooltip(JcaRes.get("assessment.readonly.submitted")));

        Label title = Forms.createTitle(JcaRes.get("report.pane.title"));
        Label subtitle = Forms.createSubtitle(String.format(JcaRes.get("first.last.subtitle"), data.getEmployeeInfo().getFirstName(), data.getEmployeeInfo().getLastName()));

        controls.getChildren().addAll(title, subtitle, spacer, lblReadOnly, btnPdf, btnPrint, btnSubmit);
        controls.setPadding(new Insets(0, 50.0, 0, 0));
        HBox.setHgrow(spacer, Priority.ALWAYS);
        getChildren().addAll(controls);

        // Disable the controls without write access
        controls.setDisable(!AccessControl.hasAccess("jca", "write", this.data));

        //
        // Bottom section - Include scroll panel
        //
        display = new VBox();
        display.setPrefWidth(5000.0);
        display.setPrefHeight(20000.0);
        scroller = new ScrollPane(display);
        getChildren().add(scroller);
        scroller.setFitToWidth(true);
        scroller.setFitToHeight(true);

        // Enable PgUp and PgDown
        UiUtil.installPageUpDownBehavior(this, scroller, display);
    }

    private void doSubmit()
    {
        // In demo mode the click returns silently, with no message and no change to the data.
        if (App.isDemoMode())
        {
            return;
        }

        // Abort if the assessment cannot be submitted yet
        if (!data.canSubmit())
        {
            String title = JcaRes.get("report.submit.breach.incomplete.title");
            String header = JcaRes.get("report.submit.breach.incomplete.header");

            // Lists the incomplete breaches by description, joined with ", ": for breaches A and B
            // the builder holds "A, B, ", and the two deletions below strip the final comma and
            // space to give "A, B".
            List<BreachData> incBreaches = data.listIncompleteBreaches();
            StringBuilder builder = new StringBuilder();
            for (BreachData bd : incBreaches)
            {
                builder.append(bd.getDescription());
                builder.append(", ");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.deleteCharAt(builder.length() - 1);

            String msg = String.format(JcaRes.get("report.submit.breach.incomplete.message"), builder.toString());
            Message.info(title, header, msg);
            return;
        }

        // Present confirm dialog and continue
        if (Message.confirm(Res.get("message.title.confirm"), JcaRes.get("report.submit.confirm")))
        {
            // The flag is set before saving so the saved assessment records the submission, and
            // the bindings above update the Submit button and read-only marker immediately.
            data.setSubmitted(true);
            reportEditor.save();
        }
    }

    private void saveAsWord()
    {
        // Offers the temporary Word file (index 0) under a name built from the document title.
        saveAs(fileResults.get(0), data.getDoc().getTitle() + ".docx");
    }

    private void saveAsPdf()
    {
        // Nothing is saved while the report is generating or after generation failed.
        if (fileResults.isEmpty())
            return;
        // Offers the temporary PDF (index 1) under a name built from the document name.
        saveAs(fileResults.get(1), data.documentGetName() + ".pdf");
    }

    /**
     * Lets the user pick a destination, starting in the home directory with the suggested name,
     * then copies the temporary file there on a background task. A cancelled dialog returns null
     * and nothing is copied. A task that completes with a false value reports the task's error
     * message; the busy indicator is cleared whether the copy succeeds, fails or throws.
     */
    private void saveAs(File file, String fileName)
    {
        FileChooser fc = new FileChooser();
        fc.setInitialDirectory(new File(System.getProperty("user.home")));
        fc.setInitialFileName(fileName);
        File destFile = fc.showSaveDialog(null);
        if (destFile == null)
            return;

        LongProperty bytesProperty = new SimpleLongProperty(0l);
        FileCopyTask task = new FileCopyTask(bytesProperty, file, destFile);
        task.setOnRunning(wse -> {
            appControlService.setBusy(true, JcaRes.get("report.saving"));
        });
        task.setOnSucceeded(wse -> {
            if (!task.getValue())
            {
                String msg = String.format(Res.get("reporttab.file.copy.failed"), task.getErrorMessage());
                Message.error(Res.get("message.title.error"), msg);
            }
            appControlService.setBusy(false);
        });
        task.setOnFailed(wse -> {
            appControlService.setBusy(false);
        });
        TaskUtil.start(task);
    }

    /**
     * Prints the temporary PDF at index 1; nothing is printed until generate() has succeeded.
     */
    private void doPrint()
    {
        if (fileResults.isEmpty())
            return;
        PrintPdfTask task = new PrintPdfTask(fileResults.get(1));

        task.setOnRunning(wse -> {
            appControlService.setBusy(true, JcaRes.get("report.printing"));
        });
        task.setOnSucceeded(wse -> {
            if (!task.getValue())
            {
                String msg = String.format(Res.get("reporttab.print.failed"), task.getErrorMessage());
                Message.error(Res.get("message.title.error"), msg);
            }
            appControlService.setBusy(false);
        });
        task.setOnFailed(wse -> {
            appControlService.setBusy(false);
        });
        // Printing also clears the busy indicator on cancellation, so a cancelled print job does
        // not leave the application marked busy.
        task.setOnCancelled(wse -> {
            appControlService.setBusy(false);
        });
        TaskUtil.start(task);
    }

    /**
     * Clears the preview and both result lists before starting, so old pages are not shown
     * alongside new ones and save or print cannot use stale files while the new report is built.
     * The task fills the lists passed to it, and the success handler turns them into the preview.
     */
    public void generate()
    {
        display.getChildren().clear();
        fileResults.clear();
        imageResults.clear();

        IPropertyService prop = ServiceUtil.get(IPropertyService.class);
        // Uses 40 preview pages unless the property service holds a different value.
        int maxPages = prop.getOrDefault("max.report.preview.pages", 40);

        GenerateReportTask task = new GenerateReportTask(pageResults, fileResults, imageResults, ReportType.SUMMARY,
                data.getClientDocumentId(), maxPages);
        task.setOnRunning(wse -> {
            appControlService.setBusy(true, JcaRes.get("report.generating"));
        });
        // An exception thrown by the task is logged with its stack trace and shown to the user;
        // the preview stays empty.
        task.setOnFailed(wse -> {
            appControlService.setBusy(false);
            log.error("Error in GenerateReportTask", task.getException());
            Message.error(task, "");
        });
        task.setOnSucceeded(wse -> {
            if (task.getValue())
            {
                log.info("Wrote temporary Word file to: " + fileResults.get(0).getAbsolutePath());
                log.info("Wrote temporary PDF file to: " + fileResults.get(1).getAbsolutePath());

                // 1-based counter for the "page X of Y" label, where Y is the full report length
                // from pageResults, not the number of images shown.
                int page = 0;
                for (ImageView result : imageResults)
                {
                    // Add to preview control
                    page++;
                    HBox hbox = new HBox();
                    // Each page is scaled to 800 pixels wide with its aspect ratio kept, and its
                    // label is placed to the right in the same row.
                    result.setPreserveRatio(true);
                    result.setFitWidth(800.0);
                    hbox.getChildren().add(result);
                    String pageMsg = String.format(Res.get("reporttab.pageno"), page, pageResults.get());
                    Label pageLabel = new Label(pageMsg);
                    pageLabel.getStyleClass().add("label-pageno");
                    hbox.getChildren().add(pageLabel);
                    display.getChildren().add(hbox);
                    display.getChildren().add(new Separator());
                }

                // Reaching the limit means later pages were not rendered: with a limit of 40 and a
                // 55-page report, 40 images are shown and the notice is built from 40 and 55.
                if (imageResults.size() >= maxPages)
                {
                    String msg = String.format(Res.get("reporttab.overflow"), maxPages, pageResults.get());
                    Label overflow = new Label(msg);
                    overflow.getStyleClass().add("label-overflow");
                    display.getChildren().add(overflow);
                }
                appControlService.setBusy(false);
                // Focus moves to this pane, where the page up/down handling was installed, so
                // those keys work right after generation.
                this.requestFocus();
            }
            else
            {
                // A task that completes with a false value is reported in a dialog, and the same
                // message is left in the preview area so it stays visible after the dialog closes.
                String msg = String.format(Res.get("reporttab.generate.failed"), task.getErrorMessage());
                Message.error(Res.get("message.title.error"), msg);
                display.getChildren().add(new Label(msg));
                appControlService.setBusy(false);
            }
        });
        TaskUtil.start(task);
    }

    /**
     * Creates a button with the shared blue style used for every header action.
     */
    private Button createButton(String text)
    {
        Button btn = new Button(text);
        btn.getStyleClass().add("button-blue");
        return btn;
    }
}
