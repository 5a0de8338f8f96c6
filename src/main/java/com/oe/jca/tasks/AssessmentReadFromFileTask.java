package com.oe.jca.tasks;

import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads an assessment from a file
 */
public class AssessmentReadFromFileTask extends CommonTask<AssessmentData> {
	private static final Logger log = LoggerFactory.getLogger(AssessmentReadFromFileTask.class);
	private final File srcFile;

	/**
	 * Loads an assessment from a file
	 */
	public AssessmentReadFromFileTask(File srcFile) {
		// The action key is shared with AssessmentSaveToFileTask. A null file fails here on
		// getName().
		super(AssessmentReadFromFileTask.class.getSimpleName(), "assessment_save_as", srcFile.getName());
		this.srcFile = srcFile;
	}

	@Override
	protected AssessmentData call() throws Exception {
		// Loads the assessment in the xml file
		return JcaDocumentManager.inst().readFrom(srcFile);
	}
}
