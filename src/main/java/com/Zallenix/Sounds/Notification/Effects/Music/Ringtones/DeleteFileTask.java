/*
 * execute passes the paths to doInBackground on a worker thread. The combined result then goes to
 * onPostExecute on the main thread, where the callback runs. AudioCacheMap uses this to delete the
 * file of an item it drops.
 */
package com.Zallenix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean resultOK);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean resultOK = true;
        // &= keeps going after a failure, so every path is tried. File.delete fails for a missing
        // file or a non-empty folder, and an empty path list yields true.
        for (String path : paths)
            resultOK &= new File(path).delete();
        return resultOK;
    }

    @Override
    protected void onPostExecute(Boolean resultOK) {
        if (callback != null)
            callback.onComplete(resultOK);
    }
}
