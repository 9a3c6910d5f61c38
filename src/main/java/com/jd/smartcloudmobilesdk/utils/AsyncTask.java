package com.jd.smartcloudmobilesdk.utils;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

public abstract class AsyncTask<Params, Progress, Result> {
    protected Thread workerThread;
    public boolean cancelled = false;
    public Status status = Status.PENDING;
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            Object obj = message.obj;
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

    public final AsyncTask<Params, Progress, Result> execute(Params... paramsArr) {
        this.status = Status.RUNNING;
        this.workerThread = new Thread() {
            @Override
            public final void run() {
                Process.setThreadPriority(10);
                Message obtainMessage = AsyncTask.this.handler.obtainMessage();
                obtainMessage.obj = AsyncTask.this.doInBackground();
                obtainMessage.what = 1;
                AsyncTask.this.handler.sendMessageDelayed(obtainMessage, 0);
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
