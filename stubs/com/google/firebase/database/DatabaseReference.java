// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference. The
// database (which lists the pro buyers) always refuses: every listener gets onCancelled on the main
// thread and never a value.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public final class DatabaseReference {
    DatabaseReference() {}

    /**
     * The path is ignored here, while the real one returns a child reference.
     */
    public DatabaseReference child(String path) {
        return this;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onCancelled(new DatabaseError()));
        return listener;
    }
}
