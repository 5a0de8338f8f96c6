/*
 * Keeps one shared in-memory map of employees keyed by email, filled by running the list-all task
 * synchronously. A lookup that misses reloads the whole map once and retries, returning null if
 * the email is still absent.
 */
package com.oe.jca.model;

import com.oe.jca.tasks.EmployeeListAllTask;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeManager {
    private static final Logger log = LoggerFactory.getLogger(EmployeeManager.class);

    private static EmployeeManager instance = new EmployeeManager();

    public static EmployeeManager inst() {
        return instance;
    }
    private HashMap<String, EmployeeInfo> map = new HashMap<>();

    private EmployeeManager() {
        // singleton
    }

    public void init() {
        try {
            // Clears first, so a failed load leaves the map empty or partly filled, and errors are
            // only logged. Employees sharing an email keep the last one listed.
            map.clear();
            EmployeeListAllTask task = new EmployeeListAllTask();
            List<EmployeeInfo> employees = task.call();
            for (EmployeeInfo emp : employees) {
                map.put(emp.getEmail(), emp);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public EmployeeInfo get(String email) {
        EmployeeInfo emp = map.get(email);
        if (emp != null) {
            return emp;
        }

        init();
        return map.get(email);
    }
}
