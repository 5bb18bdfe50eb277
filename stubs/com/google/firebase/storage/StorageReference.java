// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference: there is no storage,
// so every transfer fails.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public final class StorageReference {
    StorageReference() {}

    /**
     * The path is ignored here; the real one returns a child reference.
     */
    public StorageReference child(String path) {
        return this;
    }

    public UploadTask putFile(Uri file) {
        return new UploadTask();
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask();
    }
}
