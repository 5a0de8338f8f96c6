/*
 * JavaFX Task base class that builds a readable name, copies a failure's message into the task
 * message, and in run waits on TaskUtil's scheduled and running records before handing over to
 * Task.run, which calls call. The lock object must be set before the task starts running, because
 * the wait checks it there; the dependency is only stored here.
 */
package com.oe.common.tasks;

import com.oe.common.services.RestClient;
import com.oe.common.util.TaskUtil;

import javafx.concurrent.Task;

/**
 * Base of the application's background tasks. A task waits while another task with the same lock
 * object is scheduled or running, and its message becomes the error text when it fails.
 */
public abstract class CommonTask<V> extends Task<V> {

    /**
     * Every task gets the RestClient instance when it is constructed.
     */
    protected RestClient client = RestClient.getInstance();

    private final String name;
    private Object lockObject;
    private CommonTask<?> dependency;

    /**
     * @param name   the task's name in logs
     * @param action what it does, e.g. "get" or "write"
     */
    public CommonTask(String name, String action) {
        this(name, action, null);
    }

    /**
     * @param label what it works on, e.g. an id
     */
    public CommonTask(String name, String action, String label) {
        // For example, name "PrintPdfTask", action "report_print" and label "a.pdf" give
        // "PrintPdfTask report_print a.pdf"; with no label the result is "PrintPdfTask
        // report_print".
        this.name = label == null ? name + " " + action : name + " " + action + " " + label;
        // The exception is set just before the state turns FAILED, so failure handlers find the
        // text in getMessage().
        exceptionProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                updateMessage(newValue.getMessage());
            }
        });
    }

    /**
     * Waits until no other task holds the same lock object, marks this task running, applies the
     * debug delay, then runs it.
     */
    @Override
    public void run() {
        // Leaving the scheduled set first keeps two scheduled tasks with one lock from waiting
        // for each other.
        TaskUtil.removeFromScheduled(this);
        while (true) {
            // Checking and marking inside one block on TaskUtil.class means two tasks that share a
            // lock cannot both pass, for callers that hold the same monitor.
            synchronized (TaskUtil.class) {
                if (!TaskUtil.alreadyRunning(this)) {
                    TaskUtil.setRunning(this);
                    break;
                }
            }
            try {
                // Polls every 100 ms. On interrupt the flag is restored and run returns without
                // ever calling super.run, so call is never run.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        TaskUtil.debugDelay();
        super.run();
    }

    public String getName() {
        return name;
    }

    public Object getLockObject() {
        return lockObject;
    }

    public void setLockObject(Object lockObject) {
        this.lockObject = lockObject;
    }

    public CommonTask getDependency() {
        return dependency;
    }

    public void setDependency(CommonTask<?> dependency) {
        this.dependency = dependency;
    }
}
