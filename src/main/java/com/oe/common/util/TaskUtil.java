/*
 * Runs CommonTask instances on a shared cached thread pool and tracks them in two synchronized
 * sets. A task sits in scheduledToRun from start until setRunning, and in runningTasks from
 * setRunning until it stops running. alreadyRunning reports whether another tracked task holds the
 * same lock object, and stopApp waits for the sets to empty before exiting. startAllTasks launches
 * a group with dependencies and reports once for all of them, while schedule runs repeating work
 * on a single scheduler thread.
 */
package com.oe.common.util;

import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskUtil {
    private static final Logger log              = LoggerFactory.getLogger(TaskUtil.class);
    private static ObservableSet<CommonTask> runningTasks = FXCollections.synchronizedObservableSet(
            FXCollections.observableSet(new HashSet<>()));
    private static ObservableSet<CommonTask> scheduledToRun = FXCollections.synchronizedObservableSet(
            FXCollections.observableSet(new HashSet<>()));

    private static ExecutorService         executorService   = Executors.newCachedThreadPool();
    /**
     * There is one thread, so scheduled jobs never run at the same time and a long run delays the
     * others.
     */
    private static ScheduledExecutorService scheduledPoolService = Executors.newScheduledThreadPool(1);

    /**
     * Sleeps for the debug.task.delay property in milliseconds. A missing or non-numeric value
     * gives 0 and no delay, and an interrupt just ends the sleep early.
     */
    public static void debugDelay() {
        int delay = 0;
        try {
            IPropertyService ps = ServiceUtil.get(IPropertyService.class);
            String delayStr = ps.get("debug.task.delay");
            delay = Integer.parseInt(delayStr);
        } catch (Exception ex) {
            delay = 0;
        }

        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Lock objects are compared by identity and the task itself is excluded, so the task's own
     * entry in a set never counts. A task with a null lock always gets false.
     */
    public static boolean alreadyRunning(CommonTask task) {
        synchronized (TaskUtil.class) {
            if (task.getLockObject() == null) {
                return false;
            }
            // A synchronized set must be iterated under its own lock, which its add and remove take.
            synchronized (runningTasks) {
                synchronized (scheduledToRun) {
                    return runningTasks.stream()
                            .filter(t -> t != task)
                            .map(CommonTask::getLockObject)
                            .anyMatch(obj -> obj == task.getLockObject())
                            || scheduledToRun.stream()
                                    .filter(t -> t != task)
                                    .map(CommonTask::getLockObject)
                                    .anyMatch(obj -> obj == task.getLockObject());
                }
            }
        }
    }

    /**
     * Holds the same class lock as alreadyRunning, so that check cannot run between the removal
     * and the addition.
     */
    public static void setRunning(CommonTask task) {
        synchronized (TaskUtil.class) {
            log.info("setRunning for " + task.getName());
            scheduledToRun.remove(task);
            runningTasks.add(task);
        }
    }

    public static void removeFromScheduled(CommonTask task) {
        log.info("removeFromScheduled for " + task.getName());
        scheduledToRun.remove(task);
    }

    /**
     * The task is added to scheduledToRun before it is submitted, so it counts for alreadyRunning
     * and stopApp while it waits. When running turns false, the listener logs the final state,
     * logs the exception for FAILED, and drops the task from runningTasks. Submission is deferred
     * to the JavaFX thread through runLater and then handed to the pool.
     */
    public static void start(CommonTask task) {
        log.info("start and scheduledToRun.add for " + task.getName());
        scheduledToRun.add(task);
        task.runningProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        log.info("Task " + task.getName() + " started");
                    } else {
                        log.info("Task " + task.getName() + " stopped with state " + task.getState());
                        if (task.getState()
                                .equals(Worker.State.FAILED)) {
                            log.info("Task " + task.getName() + " FAILED state happened because of: ", task.getException());
                        }
                        runningTasks.remove(task);
                    }
                });
        Platform.runLater(() -> executorService.submit(task));
    }

    /**
     * With no running task, the app exits at once. Otherwise every later change to runningTasks,
     * additions included, re-checks and exits once both sets are empty.
     */
    public static void stopApp() {
        if (runningTasks.size() == 0) {
            System.exit(0);
        } else {
            runningTasks.addListener((SetChangeListener<CommonTask>) change -> {
                log.info("runningTasks: " + runningTasks.size());
                if (runningTasks.size() == 0 && scheduledToRun.size() == 0) {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Ensure the onSuccess only happens if all tasks finish successfully. Tasks without a dependency are started
     * right away; tasks with a dependency are started once their dependency succeeds.
     **/
    public static void startAllTasks(ObservableList<CommonTask> tasks, Runnable onSuccess,
                                     Consumer<List<CommonTask>> onError) {
        // An empty list succeeds at once, without registering any listeners.
        if (tasks.size() == 0) {
            if (onSuccess != null) {
                onSuccess.run();
            }
        } else {
            List<CommonTask> failed = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());

            // Each task counts down once. A task whose dependency fails or is cancelled never
            // starts; the dependency's listener cancels it, which counts it down and cancels the
            // tasks that depend on it in turn. Example: A, B depends on A, C; A fails (3→2), B is
            // cancelled (2→1), C succeeds (1→0), and onError gets [A].
            AtomicInteger runningCount = new AtomicInteger(tasks.size());
            tasks.forEach(task -> task.stateProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        // Any state other than RUNNING or SCHEDULED is treated as finished and
                        // counts down once. Only FAILED is recorded, so a task cancelled for
                        // another reason still lets onSuccess run if nothing failed.
                        if (!newValue.equals(Worker.State.RUNNING) && !newValue.equals(Worker.State.SCHEDULED)) {
                            if (newValue.equals(Worker.State.FAILED)) {
                                failed.add(task);
                                log.error("Error in task " + task.getName(), task.getException());
                            }
                            checkExitState(onSuccess, onError, failed, runningCount);
                        }
                    }));

            // Dependency listeners are attached before any task starts. A dependency that is not
            // in the list still gates its dependents but is not counted.
            tasks.forEach(task ->  {
                if(task.getDependency() != null){
                    task.getDependency().stateProperty().addListener((observable, oldValue, newValue) -> {
                        if(newValue.equals(Worker.State.SUCCEEDED)){
                            start(task);
                        }else if (newValue.equals(Worker.State.FAILED) || newValue.equals(Worker.State.CANCELLED)) {
                            task.cancel();
                        }
                    });
                }
            });

            tasks.forEach(task ->  {
                if(task.getDependency() == null){
                    start(task);
                }
            });
        }
    }

    /**
     * Only the call that brings the count to 0 runs a callback: onSuccess when failed is empty,
     * otherwise onError with that list.
     */
    private static void checkExitState(Runnable onSuccess, Consumer<List<CommonTask>> onError,
                                List<CommonTask> failed, AtomicInteger runningCount) {
        int i = runningCount.decrementAndGet();

        if (i == 0) {
            if (failed.isEmpty()) {
                if(onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                if(onError != null) {
                    onError.accept(failed);
                }
            }
        }
    }

    /**
     * The delay is in seconds and serves as both the first wait and the gap after each run; for
     * example, 30 runs the job 30 s after scheduling and again 30 s after every finish.
     */
    public static ScheduledFuture schedule(Runnable task, long delay) {
        return schedule(task, delay, TimeUnit.SECONDS);
    }

    public static ScheduledFuture schedule(Runnable task, long delay, TimeUnit timeUnit) {
        return scheduledPoolService.scheduleWithFixedDelay(task, delay, delay, timeUnit);
    }
}
