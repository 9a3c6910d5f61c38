/*
 * Cycles the rule broadcast on an AsyncTask worker. Each round starts a RuleSendThread, lets it
 * send for 10 seconds, signals it to stop through the stopped flag, then pauses 10 seconds, and
 * rounds repeat until the task is cancelled.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.jd.smartcloudmobilesdk.utils.AsyncTask;

/**
 * Desperate：入网规则发送线程管理器
 */
final class RuleSendTask extends AsyncTask<Void, Void, Void> {

    final RuleConfigTask task;

    /**
     * Volatile so the RuleSendThread sees the stop signal written by the worker thread.
     */
    volatile boolean stopped;

    RuleSendTask(RuleConfigTask task, byte[] configBytes) {
        this.task = task;
        this.configBytes = configBytes;
    }

    final byte[] configBytes;

    @Override
    protected Void doInBackground() {
        //开启一个线程不断发送配网信息，10秒后停止，再等待10秒继续发送
        //直到取消任务
        while (!cancelled) {
            try {
                stopped = false;
                RuleSendThread thread = new RuleSendThread(this);
                thread.start();
                Thread.sleep(10 * 1000);
                stopped = true;
                Thread.sleep(10 * 1000);
            } catch (Throwable ignore) {
            }
        }

        return null;
    }

    @Override
    public void cancel() {
        super.cancel();

        if (workerThread != null) {
            // Interrupting wakes the worker from its sleep, so the cancelled check is reached
            // without waiting out the rest of the 10 seconds.
            workerThread.interrupt();
        }
    }
}
