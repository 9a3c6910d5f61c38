/*
 * Pumps the native config handle on a worker thread, calling loop again and again until the task's
 * running flag drops or its handle is zeroed.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.jd.smartcloudmobilesdk.adapter.JDSmartConfig;

/**
 * 循环任务
 */
final class CloudLoopRunnable implements Runnable {
    final CloudConfigTask task;

    CloudLoopRunnable(CloudConfigTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        while (task.running && task.handle != 0) {
            synchronized (task.lock) {
                // Rechecked under the lock because onStop may release the handle between the outer
                // test and taking the lock.
                if (task.running && task.handle != 0) {
                    JDSmartConfig.getInstance().loop(task.handle);
                }
            }
        }
    }

}
