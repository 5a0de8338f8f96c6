/*
 * Names the reference set "locations" for Location through the shared reference-service interface.
 */
package com.oe.jca.services.references;

import com.oe.common.services.references.IReferenceService;
import com.oe.jca.model.references.Location;

public class LocationService implements IReferenceService<Location> {
	@Override
	public String getRefName() {
		return "locations";
	}
}
