/*
 * Runs doInBackground on a thread of its own and hands its result to onFinish on the main thread
 * of the given context.
 */
package com.belberio.permission.task;

import android.content.Context;
import android.os.Handler;

public abstract class TaskExecutor<T> {

    private final Handler mHandler;

    public TaskExecutor(Context context) {
        this.mHandler = new Handler(context.getMainLooper());
    }

    protected abstract T doInBackground(Void... params);

    protected abstract void onFinish(T result);

    public final void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final T result = doInBackground();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(result);
                    }
                });
            }
        }).start();
    }
}
