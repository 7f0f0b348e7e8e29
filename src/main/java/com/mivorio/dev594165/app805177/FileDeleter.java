package com.mivorio.dev594165.app805177;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleter {

    public interface DeleteCallback {

        /**
         * True when the file is gone, whether it was deleted now or was already missing.
         */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                final boolean success = file.delete() || !file.exists();
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDeleted(success);
                        }
                    });
                }
            }
        }, "FileDeleter");
        thread.start();
    }
}
