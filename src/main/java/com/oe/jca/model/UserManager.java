/*
 * Caches users by email address in one shared instance, filled from UserListAllTask. get reloads
 * the whole cache when the email is absent, and list returns what is currently held.
 */
package com.oe.jca.model;

import com.oe.common.model.User;
import com.oe.jca.tasks.UserListAllTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager {
  private final static Logger log = LoggerFactory.getLogger(UserManager.class);
  private static UserManager instance = new UserManager();
  private HashMap<String, User> map;

  public static UserManager inst() {
    return instance;
  }

  private UserManager() {
    map = new HashMap<>();
  }

  public void init() {
    try {
      // Clearing first leaves the map empty or partial if the task throws; the error is only
      // logged, and a repeated email keeps the last user loaded.
      map.clear();
      UserListAllTask task = new UserListAllTask();
      List<User> users = task.call();
      for (User u : users) {
        map.put(u.getEmail(), u);
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }

  public User get(String email) {
    User u = map.get(email);
    if (u != null) {
      return u;
    }
    // An email missing from the source causes a full reload on every lookup, which then returns
    // null.
    init();
    return map.get(email);
  }

  public Collection<User> list() {
    // A live view of the map's values: it changes with every reload and is empty until something
    // has loaded.
    return map.values();
  }
}
