// Stand-in for Firestore's QuerySnapshot: the documents of a query result, in query order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> docs;

    QuerySnapshot(List<QueryDocumentSnapshot> docs) { this.docs = docs; }

    /** Array-backed, as on Android: get(-1) throws ArrayIndexOutOfBoundsException (PagingUtil relies on it). */
    public List<DocumentSnapshot> getDocuments() { return Arrays.asList(docs.toArray(new DocumentSnapshot[0])); }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (DocumentSnapshot d : docs) out.add(d.toObject(clazz));
        return out;
    }

    public int size() { return docs.size(); }

    public boolean isEmpty() { return docs.isEmpty(); }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() { return new ArrayList<>(docs).iterator(); }

    @Override
    public boolean equals(Object o) { return o instanceof QuerySnapshot && docs.equals(((QuerySnapshot) o).docs); }

    @Override
    public int hashCode() { return docs.hashCode(); }
}
