/*
 * Reports are written in three stages: init creates the folder, a subclass's generate derives a
 * base name with createBaseName and gets its two target files from createWordFile and
 * createPdfFile, and cleanup empties the folder. All three stages share the single reportTmp
 * folder.
 */
package com.oe.common.reports;

import com.oe.common.util.OsUtil;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the report services: report files live in OsUtil.getAppTmp()/&lt;package of the service&gt;
 * (com/oe/jca/reports for JcaReportService) and are named after the document's content, so an
 * unchanged document reuses the files generated for it. Subclasses implement generate.
 */
public abstract class DefaultReportService implements IReportService {
    private static final Logger log = LoggerFactory.getLogger(DefaultReportService.class);
    /**
     * getClass() is the runtime subclass, so each concrete service gets the folder of its own
     * package; the path is fixed when the object is built.
     */
    private final File reportTmp = new File(OsUtil.getAppTmp(), getClass().getPackage().getName().replace('.', '/'));

    @Override
    public void init() {
        // mkdirs returns false for a folder that already exists, so exists is checked first; a
        // failure is only logged and init does not throw.
        if (!reportTmp.exists() && !reportTmp.mkdirs()) {
            log.error("Could not create the report folder " + reportTmp.getAbsolutePath());
        }
    }

    /**
     * Deletes every file in the report folder.
     */
    @Override
    public void cleanup() {
        // listFiles gives null when the folder is missing or is not a directory, for example when
        // init could not create it.
        File[] files = reportTmp.listFiles();
        if (files == null) {
            return;
        }
        // Only direct children are visited; a subfolder that still has content cannot be deleted
        // and is logged like any other failure.
        for (File file : files) {
            if (!file.delete()) {
                log.warn("Could not delete report file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * The SHA-256 of the document XML followed by the report type, e.g. "3f2a...9c-summary".
     */
    protected String createBaseName(String xml, ReportType type) {
        // Any change to the XML, even in whitespace, gives a different hash and so a new pair of
        // files.
        return DigestUtils.sha256Hex(xml) + "-" + type.name().toLowerCase();
    }

    protected File createWordFile(String baseName) {
        return new File(reportTmp, baseName + ".docx");
    }

    protected File createPdfFile(String baseName) {
        return new File(reportTmp, baseName + ".pdf");
    }
}
