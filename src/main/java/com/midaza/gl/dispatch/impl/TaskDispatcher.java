/*
 * Runs tasks on a thread pool and keeps each queued or running future in pendingTasks so it can be
 * cancelled all at once or by tag. submit wraps a task in a TaskFuture, execute hands it to the
 * executor and records it, and the future's done hook removes it again when it finishes or is
 * cancelled. An optional CountDownLatch links tasks: plain submits count it down when done,
 * blocking submits wait on it before running. Once shut down, further submits are logged and
 * dropped.
 */
package com.midaza.gl.dispatch.impl;

import com.midaza.gl.dispatch.Dispatcher;
import com.midaza.gl.dispatch.Task;
import com.midaza.gl.util.LogUtils;
import com.midaza.gl.util.ObjectUtils;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 线程池调度
 */
public class TaskDispatcher implements Dispatcher {

    /**
     * Static, so thread numbers keep counting across every dispatcher instance: #1, #2 and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "TaskDispatcher #" + counter.getAndIncrement());
        }
    };

    /**
     * With the default unbounded LinkedBlockingDeque, ThreadPoolExecutor adds threads beyond the
     * core only when the queue refuses a task, so at most 5 threads run; maximumPoolSize only
     * takes effect with a bounded queue passed in.
     */
    private static int corePoolSize = 5;
    private static int maximumPoolSize = 30;
    private static int keepAliveSeconds = 15;

    private final LinkedBlockingQueue<TaskFuture> pendingTasks = new LinkedBlockingQueue<TaskFuture>();
    /**
     * Guards pendingTasks together with executor hand-off. It has to be reentrant because
     * cancelling a future runs done, and done calls remove, on the thread already holding the
     * lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final AtomicBoolean shutDown = new AtomicBoolean(false);

    private final BlockingQueue<Runnable> workQueue;

    private ExecutorService executor;

    public TaskDispatcher() {
        this(new LinkedBlockingDeque<Runnable>());
    }

    public TaskDispatcher(BlockingQueue<Runnable> workQueue) {
        this.workQueue = workQueue;
        setupExecutor();
    }

    @Override
    public void cancelAll() {
        lock.lock();
        try {
            for (TaskFuture future : pendingTasks) {
                future.cancel(true);
            }
            pendingTasks.clear();
        } finally {
            lock.unlock();
        }
    }

    private void execute(TaskFuture future) {
        lock.lock();
        // Hand-off and add happen under the lock, so a worker that finishes first blocks in remove
        // until the add is done and a finished task is never left in pendingTasks.
        try {
            executor.execute(future);
            pendingTasks.add(future);
        } finally {
            lock.unlock();
        }
    }

    private void remove(TaskFuture future) {
        lock.lock();
        try {
            pendingTasks.remove(future);
        } finally {
            lock.unlock();
        }
    }

    private void setupExecutor() {
        ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                workQueue,
                threadFactory);
        // Core threads also stop after 15 idle seconds, so an idle dispatcher holds no threads.
        taskExecutor.allowCoreThreadTimeOut(true);
        executor = taskExecutor;
    }

    /**
     * When await is true the worker waits on latch before running the task; otherwise a non-null
     * latch is counted down in done, which runs on normal completion and on cancel alike.
     * Exceptions from task.run are caught and dropped, so they never reach the future.
     */
    private <Param> TaskFuture createTask(final Task<Param> task, final Param param, final CountDownLatch latch, final boolean await) {
        return new TaskFuture(task, new CallableTask<Param>(param) {

            private Void runTask() throws Exception {
                if (await) {
                    latch.await();
                }
                try {
                    task.run(param);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            public Void call() throws Exception {
                return runTask();
            }
        }) {
            @Override
            protected void done() {
                remove(this);
                if (!await && latch != null) {
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public <Param> void submit(Task<Param> task, Param params) {
        if (shutDown.get()) {
            LogUtils.logError("TaskDispatcher is ShutDown.");
            return;
        }
        execute(createTask(task, params, null, false));
    }

    @Override
    public <Param> void submit(Task<Param> task, Param params, CountDownLatch latch) {
        if (shutDown.get()) {
            LogUtils.logError("TaskDispatcher is ShutDown.");
            return;
        }
        execute(createTask(task, params, latch, false));
    }


    @Override
    public void cancelMatching(Object tagForGroup) {
        if (tagForGroup == null) {
            cancelAll();
            return;
        }
        lock.lock();
        try {
            // Cancel and drop every pending task whose tag matches
            Iterator<TaskFuture> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                TaskFuture future = iterator.next();
                if (ObjectUtils.equalsNullSafe(future.task.getTag(), tagForGroup)) {
                    future.cancel(true);
                    iterator.remove();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void shutdown() {
        lock.lock();
        try {
            // Calling cancelAll while holding the lock works because the lock is reentrant;
            // shutdownNow then interrupts running workers and does not start queued ones.
            cancelAll();
            executor.shutdownNow();
            //noinspection ResultOfMethodCallIgnored
            shutDown.compareAndSet(false, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <Param> void submitBlocking(Task<Param> task, Param params, CountDownLatch latch) {
        // The task keeps a pool thread busy while it waits on latch, so the tasks that count the
        // latch down need other free threads.
        if (shutDown.get()) {
            LogUtils.logError("TaskDispatcher is ShutDown.");
            return;
        }
        execute(createTask(task, params, latch, true));
    }

    /**
     * Keeps the Task so cancelMatching can read its tag.
     */
    private static class TaskFuture extends FutureTask<Void> {
        final Task task;

        private TaskFuture(Task task, Callable<Void> callable) {
            super(callable);
            this.task = task;
        }
    }

    private static abstract class CallableTask<Param> implements Callable<Void> {
        final Param param;

        public CallableTask(Param param) {
            this.param = param;
        }
    }
}
