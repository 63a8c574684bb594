/*
 * Base for background Gmail tasks. It keeps a shared counter of running tasks on the callback, so
 * one progress indicator stays up while any task runs. It turns the subclass's doInBackground
 * outcome into a Boolean and routes authorization failures to an activity launch.
 */
package com.htc.accessory.fetch.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.gmail.Gmail;

import java.io.IOException;

abstract class CommonAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "HTCFetch CommonAsyncTask";
    final TaskCallback taskCallback;

    /**
     * Activity request code for re-attempting user's authorization.
     */
    static final int REQUEST_AUTHORIZATION = 1;

    /**
     * Activity request code for picking an account.
     */
    static final int REQUEST_ACCOUNT_PICKER = 2;

    /**
     * Taken from the callback once, when the task is created, so setService must already have run.
     */
    final Gmail service;
    CommonAsyncTask(TaskCallback caller) {
        this.taskCallback = caller;
        this.service = taskCallback.getService();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        taskCallback.addNumAsyncTasks();
        taskCallback.startTaskProgress();
    }

    @Override
    protected final Boolean doInBackground(Void... ignored) {
        try {
            doInBackground();
            return true;
        } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            Log.e(TAG, availabilityException.getMessage());
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            taskCallback.startActivityForResult(userRecoverableException.getIntent(), REQUEST_AUTHORIZATION);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    protected abstract void doInBackground() throws IOException;

    @Override
    protected final void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        taskCallback.subtractNumAsyncTasks();
        // Progress stops only when the last of any overlapping tasks finishes.
        if (taskCallback.getNumAsyncTasks() == 0) {
            taskCallback.stopTaskProgress();
        }
    }
}
