package com.jaldevio.babycrying;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
