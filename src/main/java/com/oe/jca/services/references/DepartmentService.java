/*
 * Names the reference set "people_groups" for Department through the shared reference-service
 * interface.
 */
package com.oe.jca.services.references;

import com.oe.common.services.references.IReferenceService;
import com.oe.jca.model.references.Department;

public class DepartmentService implements IReferenceService<Department> {
	@Override
	public String getRefName() {
		return "people_groups";
	}
}
