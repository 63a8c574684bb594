/*
 * Hooks a host supplies to background Gmail tasks: a running-task counter, progress display, the
 * shared Gmail service and activity launching.
 */
package com.htc.accessory.fetch.utils;

import android.content.Intent;

import com.google.api.services.gmail.Gmail;

public interface TaskCallback {
    /**
     * Initial number of pending async tasks.
     */
    int numAsyncTasks = 0;

    void addNumAsyncTasks();

    void subtractNumAsyncTasks();

    int getNumAsyncTasks();

    void startTaskProgress();

    void stopTaskProgress();

    void setService(Gmail service);

    Gmail getService();

    void startActivityForResult(Intent intent, int requestCode);
}
