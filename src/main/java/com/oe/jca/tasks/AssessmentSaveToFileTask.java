/*
 * Runs a task that asks the JcaDocumentManager singleton to save the document with the given
 * ClientDocumentId to the chosen file, returning nothing.
 */
package com.oe.jca.tasks;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.tasks.CommonTask;
import com.oe.jca.services.JcaDocumentManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves an assessment to the local storage
 */
public class AssessmentSaveToFileTask extends CommonTask<Void> {
	private static final Logger log = LoggerFactory.getLogger(AssessmentSaveToFileTask.class);
	private final ClientDocumentId id;
	private final File destFile;

	/**
	 * Saves an assessment to the local storage
	 */
	public AssessmentSaveToFileTask(ClientDocumentId id, File destFile) {
		// The third argument is String.valueOf(id), so a null id becomes the text "null" instead
		// of failing here.
		super(AssessmentSaveToFileTask.class.getSimpleName(), "assessment_save_as", String.valueOf(id));
		this.id = id;
		this.destFile = destFile;
	}

	@Override
	protected Void call() throws Exception {
		JcaDocumentManager.inst().saveAs(id, destFile);
		return null;
	}
}
