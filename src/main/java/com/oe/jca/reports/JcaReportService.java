package com.oe.jca.reports;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.reports.DefaultReportService;
import com.oe.common.reports.ReportType;
import com.oe.common.util.OsUtil;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a service for report generation.
 *
 */
public class JcaReportService extends DefaultReportService {
  private static final Logger log = LoggerFactory.getLogger(JcaReportService.class);
  private File reportTmp;
  private int maxReports = 10;

  public JcaReportService() {
    File tmp = OsUtil.getAppTmp();
    reportTmp = new File(tmp, "com/oe/jca/reports");
    // A failed mkdirs is only logged, not thrown, so the service is still built and later report
    // writes into this directory may fail.
    if (!reportTmp.exists() && !reportTmp.mkdirs()) { // ensure directory exists
      log.error("Could not create temporary directory for com.oe.jca.reports: "
          + reportTmp.getAbsolutePath());
    }

  } // END: constructor

  
  /**
   * Generates a report of the type specified for a document currently open in
   * the document manager of that type. Returns the list of files generated.
   */
  @Override
  public List<File> generate(ReportType reportType, ClientDocumentId id)
      throws Exception {
    String xml = JcaDocumentManager.inst().asXml(id);
    String baseName = createBaseName(xml, reportType);
    File wordFile = createWordFile(baseName);
    File pdfFile = createPdfFile(baseName);
    // Generation runs only when either file is missing; an existing Word and PDF pair for the same
    // base name is returned without being rebuilt.
    if (!(wordFile.exists() && pdfFile.exists())) {
      JcaReportGenerator reportGen = new JcaReportGenerator(
          wordFile.getAbsolutePath(), pdfFile.getAbsolutePath(),
          (AssessmentData) JcaDocumentManager.inst().get(id).get(), reportType);
      reportGen.generate();
    }
    // The Word file comes first and the PDF second, whether or not generation ran.
    List<File> results = new ArrayList<File>();
    results.add(wordFile);
    results.add(pdfFile);
    return results;

  } // END: generate()

} // END: main class
