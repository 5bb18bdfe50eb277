// Stand-in for Firebase Storage's com.google.firebase.storage.UploadTask.
package com.google.firebase.storage;

/**
 * Unlike Firebase, this upload always fails.
 */
public final class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static final class TaskSnapshot {
        private TaskSnapshot() {}
    }

    UploadTask() {}
}
