// Stand-in for Firebase Storage's com.google.firebase.storage.FileDownloadTask.
package com.google.firebase.storage;

/**
 * Unlike Firebase, this download always fails.
 */
public final class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static final class TaskSnapshot {
        private TaskSnapshot() {}
    }

    FileDownloadTask() {}
}
