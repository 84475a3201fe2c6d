package com.beldaza.reader.core.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.beldaza.reader.core.task.BaseTask;

/**
 *
 * Executes all BaseTask instances
 */
public class AsyncTaskExecutor extends ThreadPoolExecutor {

    private static AsyncTaskExecutor instance;

    protected LinkedList<BaseTask<?,?,?>> tasks = new LinkedList<BaseTask<?,?,?>>();

    private AsyncTaskExecutor() {
        super(10,// core pool size
                Integer.MAX_VALUE, // ignore the maximum pool size
                1L, // keep alive
                TimeUnit.SECONDS, // keep alive unit
                new LinkedBlockingQueue<Runnable>(10), // work queue
                new ThreadFactory() { // thread factory
                    private final AtomicInteger threadCount = new AtomicInteger(1);
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "GenericAsyncTaskExecutor Thread #"+threadCount.getAndIncrement());
                    }
                });
    }

    public static AsyncTaskExecutor getInstance() {
        if(instance == null) {
            instance = new AsyncTaskExecutor();
        }
        return instance;
    }

    /**
     * Adds is a task which is in the queue/being worked on
     * @param task
     */
    public void addTask(BaseTask<?,?,?> task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * Remove a task which is done
     * @param task
     */
    public void removeTask(BaseTask<?,?,?> task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /**
     * Blocks until the task is first in the task queue.
     * Keeps waiting while the queue holds no task that is not ignored.
     * @param task
     * @param ignoreIfInstanceOf
     */
    public void waitUntilFirst(BaseTask<?,?,?> task, Class<?> ignoreIfInstanceOf) {
        while(true) {
            synchronized (tasks) {
                boolean done = false;
                for(BaseTask<?,?,?> t : tasks) {
                    if(ignoreIfInstanceOf != null && ignoreIfInstanceOf.isInstance(t)) {
                        // skip this one
                    }
                    else {
                        if (t == task) {
                            done = true;
                            break;
                        } else {
                            done = false;
                            break;
                        }
                    }
                }
                if(done) {
                    return;
                }
            }
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                throw new AppException(e);
            }
        }
    }

    /**
     * Cancel all task except for parameter task
     * @param task
     */
    public void cancelOthers(BaseTask<?,?,?> task) {
        synchronized (tasks) {
            Iterator<BaseTask<?,?,?>> it = tasks.iterator();
            while(it.hasNext()) {
                BaseTask<?,?,?> t = it.next();
                if(t != task) {
                    t.cancel(true);
                    it.remove();
                }
            }
        }
    }

}
