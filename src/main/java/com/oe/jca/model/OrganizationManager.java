/*
 * Caches organizations by name in one shared instance, filled by running OrganizationGetAllTask
 * synchronously on the calling thread. A lookup reads the map first and reloads everything on a
 * miss.
 */
package com.oe.jca.model;

import com.oe.jca.model.references.Organization;
import com.oe.jca.tasks.OrganizationGetAllTask;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationManager {
  private final static Logger log = LoggerFactory.getLogger(OrganizationManager.class);
  private static OrganizationManager instance = new OrganizationManager();
  private HashMap<String, Organization> map;

  public static OrganizationManager inst() {
    return instance;
  }

  private OrganizationManager() {
    map = new HashMap<>();
  }

  public void init() {
    try {
      // Clearing first means a failed load leaves the map empty or partly filled, and the
      // exception is only logged; when a name repeats, the last organization loaded wins.
      map.clear();
      OrganizationGetAllTask task = new OrganizationGetAllTask();
      List<Organization> organizations = task.call();
      for (Organization org : organizations) {
        map.put(org.getName(), org);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }
  
  public Organization get(String name) {
    Organization org = map.get(name);
    if (org != null) return org;
    // assume is not there - just load it !
    init();
    return map.get(name);
  }
  
  
}
