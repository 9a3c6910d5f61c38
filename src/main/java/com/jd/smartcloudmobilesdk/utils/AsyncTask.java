/*
 * A minimal background-task helper. execute marks the task RUNNING and starts a
 * background-priority thread that runs doInBackground. The thread then posts the result through
 * the handler, which sets the status to FINISHED on the handler's thread. Subclasses only supply
 * doInBackground.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

public abstract class AsyncTask<Params, Progress, Result> {
    protected Thread workerThread;
    public boolean cancelled = false;
    public Status status = Status.PENDING;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the task, so the
     * task must be constructed on a thread that has a Looper.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    AsyncTask.this.status = Status.FINISHED;
                    return;
                default:
                    return;
            }
        }
    };

    public void cancel() {
        this.cancelled = true;
    }

    protected abstract Result doInBackground();

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        this.status = Status.RUNNING;
        this.workerThread = new Thread() {
            @Override
            public final void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Message message = AsyncTask.this.handler.obtainMessage();
                // The result travels in message.obj, and what = 1 is the only code handleMessage
                // acts on.
                message.obj = AsyncTask.this.doInBackground();
                message.what = 1;
                AsyncTask.this.handler.sendMessageDelayed(message, 0);
            }
        };
        this.workerThread.start();
        return this;
    }

    private enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }
}
