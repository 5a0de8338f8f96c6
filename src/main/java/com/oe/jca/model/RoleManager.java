/*
 * Caches roles by name in one shared instance, filled from RoleListAllTask. A lookup reloads the
 * cache on a miss, while list exposes whatever is cached without loading.
 */
package com.oe.jca.model;

import com.oe.common.model.Role;
import com.oe.jca.tasks.RoleListAllTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleManager {
  private final static Logger log = LoggerFactory.getLogger(RoleManager.class);
  private static RoleManager instance = new RoleManager();
  private HashMap<String, Role> map;

  public static RoleManager inst() {
    return instance;
  }

  private RoleManager() {
    map = new HashMap<>();
  }

  public void init() {
    try {
      // Clearing first leaves the map empty or partial if the task fails, and the error is only
      // logged.
      map.clear();
      RoleListAllTask task = new RoleListAllTask();
      task.call();
      // The roles are read from the task only after call has run; when a name repeats, the last
      // role wins.
      List<Role> roles = task.listRoles();
      for (Role role : roles) {
        map.put(role.getName(), role);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }
  
  public Role get(String name) {
    Role role = map.get(name);
    if (role != null) return role;
    // assume is not there - just load it !
    init();
    return map.get(name);
  }
  
  public Collection<Role> list() {
    // Returns the map's live values view, so it reflects later reloads and stays empty until init
    // or a get has loaded something.
    return map.values();
  }
  
  
}
