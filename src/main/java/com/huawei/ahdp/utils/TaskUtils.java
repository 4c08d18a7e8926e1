package com.huawei.ahdp.utils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * LibHDP task utilities class.
 */
public class TaskUtils {
    /**
     * Lock for task
     */
    public static final ReentrantLock lock = new ReentrantLock();

    /**
     * Single Task Interface
     */
    public interface Task<T> {
        T call();
    }

    /**
     * Do single task with locking
     *
     * @param task Task
     * @return The return value of the task
     */
    public static <T> T singleTask(Task<T> task) {
        lock.lock();
        try {
            return task.call();
        } finally {
            lock.unlock();
        }
    }
}
