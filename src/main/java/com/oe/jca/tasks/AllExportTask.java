/*
 * Exports every employee returned by EmployeeListAllTask to employees.csv in the destination
 * folder. It then writes each employee's photo text and each of their assessments into a subfolder
 * named after their email. The subtasks are run by calling call() directly, so the whole export
 * runs on the calling thread. Photo-write failures and assessment download or write failures are
 * logged and skipped. A failure to list employees or an employee's assessments propagates and
 * stops the export.
 */
package com.oe.jca.tasks;

import com.oe.common.framework.IO;
import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports all JCA data
 */
public class AllExportTask extends CommonTask<Void> {
	private static final Logger log = LoggerFactory.getLogger(AllExportTask.class);
	private final File destDir;

	/**
	 * Exports all JCA data
	 */
	public AllExportTask(final File destDir) {
		super(AllExportTask.class.getSimpleName(), "export_all", "all");
		this.destDir = destDir;
	}

	@Override
	protected Void call() throws Exception {
		EmployeeListAllTask employeeListAllTask = new EmployeeListAllTask();
		List<EmployeeInfo> employees = employeeListAllTask.call();

		File f = new File(destDir, "employees.csv");
		// f was built from destDir, so parentDir is destDir and each employee folder sits beside
		// employees.csv.
		File parentDir = f.getParentFile();
		EmployeeInfo.toFile(f, employees);

		// Export Photos & Assessments

		for (EmployeeInfo employee : employees) {

			// Photo
			if (employee.getPhoto() != null && !employee.getPhoto().isEmpty()) {
				// The raw email is the folder name, and the assessment step reuses the same
				// folder; mkdirs does nothing if it already exists.
				File dir = new File(parentDir, employee.getEmail());
				dir.mkdirs();
				File picFile = new File(dir, "photo.txt");

				try {
					FileUtils.writeStringToFile(picFile, employee.getPhoto(), "UTF-8");
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}

			// Get Assessment List
			AssessmentsListTask listTask = new AssessmentsListTask(employee);
			List<Long> assessmentIds = listTask.call();

			// A folder is created only when needed, so an employee with no photo and no
			// assessments gets none.
			if (assessmentIds.size() > 0) {

				File dir = new File(parentDir, employee.getEmail());
				dir.mkdirs();

				// Download Assessments
				for (Long assessmentId : assessmentIds) {
					AssessmentGetTask getTask = new AssessmentGetTask(assessmentId, employee);
					AssessmentData data;
					try {
						data = getTask.call();
					} catch (Exception ex) {
						// The exception is discarded here, so the log below records only the id
						// and the email.
						data = null;
					}
					// A failed download is logged and skipped so the remaining assessments still
					// export.
					if (data == null) {
						log.error("Unable to download assessment " + assessmentId + " for " + employee.getEmail());
						continue;
					}

					// Example: assessment id 42 is written as Assessment42.jca.xml.
					String fn = "Assessment" + assessmentId + ".jca.xml";
					File outFile = new File(dir, fn);
					try {
						IO.write(data, outFile.getAbsolutePath());
					} catch (Exception ex) {
						log.error("Unable to write " + fn + " because " + ex.getMessage());
					}
				}
			}
		}
		return null;
	}
}
