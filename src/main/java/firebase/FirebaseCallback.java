/*
 * Base class of empty handlers for the outcomes of FirebaseMan's asynchronous calls. Each success
 * and failure method does nothing, so a subclass overrides only the outcomes it needs and the rest
 * are ignored.
 */
package firebase;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.UploadTask;

import java.io.File;

public abstract class FirebaseCallback {

    public void getValueSucceed(DataSnapshot dataSnapshot) {

    }

    public void getValueFailed(DatabaseError databaseError) {

    }

    public void loginSucceed(AuthResult authResult) {

    }

    public void loginFailed(Exception e) {

    }

    public void uploadSucceed(UploadTask.TaskSnapshot taskSnapshot) {

    }

    public void uploadFailed(Exception e) {

    }

    public void downloadSucceed(File file) {

    }

    public void downloadFailed(Exception e) {

    }
}
