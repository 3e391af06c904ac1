// Stand-in for Firestore's CollectionReference: a query over all documents of one collection, plus document()/add().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.concurrent.ThreadLocalRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    CollectionReference(String path) { super(path); }

    public DocumentReference document(String documentPath) { return new DocumentReference(path + "/" + documentPath); }

    /** Creates a document with a new random 20-character id each call. */
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARS.length())));
        DocumentReference ref = document(id.toString());
        ref.set(data);
        return Tasks.forResult(ref);
    }
}
