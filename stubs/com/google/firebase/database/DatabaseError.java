// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseError.
package com.google.firebase.database;

public final class DatabaseError {
    DatabaseError() {}
}
