/*
 * One shared background pool. HttpApi.execute submits all network work to it.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** SDK 共用的后台线程池 */
public final class TaskExecutor {

    /**
     * A cached pool starts a new thread whenever none is idle, with no upper bound, and reuses
     * idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
