/*
 * Wraps Firebase authentication, cloud storage and the realtime database behind one lazily created
 * shared instance. It turns each library task's success or failure listener into a call on a
 * FirebaseCallback. Callers get the instance from getIns(), then start uploads, downloads,
 * sign-ins or database reads. Every result arrives later through the callback, and a null callback
 * simply discards it. Storage and database calls address children of the root references taken
 * once in the constructor.
 */
package firebase;

import android.net.Uri;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

public final class FirebaseMan {

    private FirebaseAuth auth;
    private StorageReference storage;
    private DatabaseReference database;
    /**
     * Holds the one shared instance; it stays null until the first getIns() call.
     */
    private static FirebaseMan ins;

    private FirebaseMan() {
        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance().getReference();
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Builds the instance on first call and returns that same object on every later call.
     */
    public static FirebaseMan getIns() {
        if (ins == null) {
            ins = new FirebaseMan();
        }
        return ins;
    }

    /**
     * The path is taken relative to the storage root and the local file is sent as a file URI. The
     * library's task snapshot goes to uploadSucceed, or its exception goes to uploadFailed.
     */
    public void upload(String path, File file, FirebaseCallback uploadCb) {
        Uri uri = Uri.fromFile(file);
        storage.child(path).putFile(uri)
                .addOnSuccessListener(taskSnapshot -> {
                    if (uploadCb != null) {
                        uploadCb.uploadSucceed(taskSnapshot);
                    }
                }).addOnFailureListener(e -> {
            if (uploadCb != null) {
                uploadCb.uploadFailed(e);
            }
        });
    }

    public void download(String path, File file, FirebaseCallback downloadCb) {
        // Nothing is started and no callback fires when the target file is null or does not
        // already exist. On success the callback receives the same File object the data was
        // written into.
        if (file != null && file.exists()) {
            storage.child(path).getFile(file)
                    .addOnSuccessListener(taskSnapshot -> {
                        if (downloadCb != null) {
                            downloadCb.downloadSucceed(file);
                        }
                    }).addOnFailureListener(e -> {
                if (downloadCb != null) {
                    downloadCb.downloadFailed(e);
                }
            });
        }
    }

    /**
     * All four sign-in methods follow one pattern: the library's AuthResult goes to loginSucceed
     * and any exception goes to loginFailed.
     */
    public void loginAnonymously(FirebaseCallback loginCb) {
        auth.signInAnonymously()
                .addOnSuccessListener(authResult -> {
                    if (loginCb != null) {
                        loginCb.loginSucceed(authResult);
                    }
                }).addOnFailureListener(e -> {
            if (loginCb != null) {
                loginCb.loginFailed(e);
            }
        });
    }

    /**
     * The key is passed to Firebase as the email and the value as the password.
     */
    public void loginWithEmailAndPassword(String key, String value, FirebaseCallback loginCb) {
        auth.signInWithEmailAndPassword(key, value)
                .addOnSuccessListener(authResult -> {
                    if (loginCb != null) {
                        loginCb.loginSucceed(authResult);
                    }
                }).addOnFailureListener(e -> {
            if (loginCb != null) {
                loginCb.loginFailed(e);
            }
        });
    }

    public void loginWithCredential(AuthCredential phoneAuthCredential, FirebaseCallback loginCb) {
        auth.signInWithCredential(phoneAuthCredential)
                .addOnSuccessListener(authResult -> {
                    if (loginCb != null) {
                        loginCb.loginSucceed(authResult);
                    }
                }).addOnFailureListener(e -> {
            if (loginCb != null) {
                loginCb.loginFailed(e);
            }
        });
    }

    public void loginWithCustomToken(String token, FirebaseCallback loginCb) {
        auth.signInWithCustomToken(token)
                .addOnSuccessListener(authResult -> {
                    if (loginCb != null) {
                        loginCb.loginSucceed(authResult);
                    }
                }).addOnFailureListener(e -> {
            if (loginCb != null) {
                loginCb.loginFailed(e);
            }
        });
    }

    /**
     * Signs out at once, without a callback.
     */
    public void logout() {
        auth.signOut();
    }

    /**
     * addValueEventListener stays attached, so getValueSucceed fires with the current data and
     * again on each later change at that child, while cancellation is reported through
     * getValueFailed. Nothing here removes the listener, so each call adds another one.
     */
    public void getDataAt(String child, FirebaseCallback valueCb) {
        database.child(child).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (valueCb != null) {
                    valueCb.getValueSucceed(dataSnapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (valueCb != null) {
                    valueCb.getValueFailed(databaseError);
                }
            }
        });
    }
}
