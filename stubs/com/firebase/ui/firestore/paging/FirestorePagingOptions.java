// Stand-in for FirebaseUI's FirestorePagingOptions: only a type here (the app never builds one).
package com.firebase.ui.firestore.paging;

public final class FirestorePagingOptions<T> {
    private FirestorePagingOptions() {}
}
