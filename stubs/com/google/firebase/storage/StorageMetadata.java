// Stand-in for Firebase Storage's metadata of a stored file.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String path;

    StorageMetadata(String path) { this.path = path; }

    /** The file's path in the storage, e.g. "profile_images/<user id>". */
    public String getPath() { return path; }
}
