/*
 * Caches locations by name in one shared instance, filled by running LocationGetAllTask
 * synchronously on the calling thread. A lookup reads the map first and reloads the whole cache on
 * a miss.
 */
package com.oe.jca.model;

import com.oe.jca.model.references.Location;
import com.oe.jca.tasks.LocationGetAllTask;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationManager {
  private final static Logger log = LoggerFactory.getLogger(LocationManager.class);
  private static LocationManager instance = new LocationManager();
  private HashMap<String, Location> map;

  public static LocationManager inst() {
    return instance;
  }

  private LocationManager() {
    map = new HashMap<>();
  }

  public void init() {
    try {
      // Clearing first means a failed load leaves the map empty or partly filled, and the error is
      // only logged; when a name repeats, the last location loaded wins.
      map.clear();
      LocationGetAllTask task = new LocationGetAllTask();
      List<Location> locations = task.call();
      for (Location loc : locations) {
        map.put(loc.getName(), loc);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }
  
  public Location get(String name) {
    Location loc = map.get(name);
    if (loc != null) return loc;
    // assume is not there - just load it !
    init();
    return map.get(name);
  }
  
  
}
