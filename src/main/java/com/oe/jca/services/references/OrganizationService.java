/*
 * Names the reference set "organizations" for Organization through the shared reference-service
 * interface.
 */
package com.oe.jca.services.references;

import com.oe.common.services.references.IReferenceService;
import com.oe.jca.model.references.Organization;

public class OrganizationService implements IReferenceService<Organization> {
	@Override
	public String getRefName() {
		return "organizations";
	}
}
