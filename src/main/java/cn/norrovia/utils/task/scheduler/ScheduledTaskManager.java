/*
 * Process-wide registry of TimerTasks keyed by name; all access goes through the synchronized
 * methods on the single instance.
 */
package cn.norrovia.utils.task.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * 按名称管理的定时任务
 */
public class ScheduledTaskManager {
    private static final ScheduledTaskManager instance = new ScheduledTaskManager();
    private final Map<String, TimerTask> tasks = new HashMap<>();

    public static ScheduledTaskManager getInstance() {
        return instance;
    }

    public synchronized boolean hasTask(String name) {
        return tasks.containsKey(name);
    }

    public synchronized void removeTask(String name) {
        // Removing an unknown name does nothing; a known task is cancelled as well as dropped from
        // the map.
        TimerTask task = tasks.remove(name);
        if (task != null) {
            task.cancel();
        }
    }
}
