// Stand-in for Firebase Storage's StorageReference: putFile copies the bytes into the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private static final String PROFILE_IMAGES = "profile_images/";
    /**
     * The backend's reaction to a profile picture comes this long after the upload. The app, once the upload's
     * await() returns on the main thread, sets imageUploadProcessing = 1 on its in-memory user and navigates; the
     * coroutine's resumption is posted to the main looper right after putFile returns on the IO thread. A delayed
     * post lands after that resumption (one plain post could run before it and the app would then set the flag
     * on the fresh user the listener just delivered, leaving the spinner on). Under Robolectric's paused looper,
     * a test advances the clock (e.g. idleFor(1 s)) after it has seen the upload finish.
     */
    static final long SERVER_DELAY_MS = 1000;

    private final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String pathString) { return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString); }

    /** Copies the file's bytes to <storage dir>/<path>; the result's metadata path is this reference's path. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File target = new File(System.getProperty("firebase.storage.dir",
                System.getProperty("java.io.tmpdir") + "/firebase-storage"), path);
        try {
            target.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            source.setException(new FirebaseException("Upload of " + uri + " failed: " + e.getMessage(), e));
            return new UploadTask(source.getTask());
        }
        source.setResult(new UploadTask.TaskSnapshot(new StorageMetadata(path)));
        if (path.startsWith(PROFILE_IMAGES)) {
            // What the backend did for a new profile picture: point the user's document at it, bump the version
            // that keys Glide's cache and clear the processing flag (update fails silently when there is no document).
            String image = Uri.fromFile(target).toString();
            String userId = path.substring(PROFILE_IMAGES.length());
            new Handler(Looper.getMainLooper()).postDelayed(() -> FirebaseFirestore.getInstance().collection("user")
                    .document(userId).update("image", image, "imageVersion", FieldValue.increment(1),
                            "imageUploadProcessing", 0), SERVER_DELAY_MS);
        }
        return new UploadTask(source.getTask());
    }
}
