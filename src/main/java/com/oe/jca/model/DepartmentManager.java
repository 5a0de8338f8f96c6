/*
 * Caches departments by name in one eagerly created instance, filling the map from
 * DepartmentGetAllTask on the calling thread and reloading everything whenever a lookup misses.
 */
package com.oe.jca.model;

import com.oe.jca.model.references.Department;
import com.oe.jca.tasks.DepartmentGetAllTask;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepartmentManager {
  private static final Logger log = LoggerFactory.getLogger(DepartmentManager.class);

  private static DepartmentManager instance = new DepartmentManager();
  private HashMap<String, Department> map = new HashMap<>();

  public static DepartmentManager inst() {
    return instance;
  }

  private DepartmentManager() {
  }

  public void init() {
    try {
      // Cleared first, so a failing task leaves the map empty or holding only departments stored
      // before the failure.
      map.clear();
      DepartmentGetAllTask task = new DepartmentGetAllTask();
      List<Department> departments = task.call();
      for (Department d:departments) {
        map.put(d.getName(), d);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  public Department get(String name) {
    Department d = map.get(name);
    if (d != null) {
      return d;
    } else {
      // reload all departments and try again
      init();
      // Still null when the reload lacks the name, and each such miss triggers another full
      // reload.
      return map.get(name);
    }
  }

  public void put(Department d) {
    map.put(d.getName(), d);
  }
}
