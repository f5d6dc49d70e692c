/*
 * Starts an AsyncTask on the shared thread pool, so tasks may overlap.
 */
package com.lordavia.longfigurecollage.util;

import android.os.AsyncTask;

public class TaskExecutor {

    public static void execute(AsyncTask<Object, Object, Object> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
