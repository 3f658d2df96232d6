package com.midaza.gl.dispatch;

import java.util.concurrent.CountDownLatch;

/**
 * 任务调度器：在后台线程上执行任务
 */
public interface Dispatcher {

    /**
     * Cancels every pending task.
     */
    void cancelAll();

    <Param> void submit(Task<Param> task, Param params);

    /**
     * The latch is counted down once the task has finished, failed or been cancelled.
     */
    <Param> void submit(Task<Param> task, Param params, CountDownLatch latch);

    /**
     * Cancels the pending tasks whose tag equals the given one.
     */
    void cancelMatching(Object tag);

    /**
     * Cancels everything; later submissions are dropped.
     */
    void shutdown();

    /**
     * The task waits for the latch to reach zero before it runs.
     */
    <Param> void submitBlocking(Task<Param> task, Param params, CountDownLatch latch);
}
