// Stand-in for Firestore's Query: filters, order, cursors and limits evaluated over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Evaluation: equality/array filters, then the orderBy fields (documents lacking one are left out; null sorts first
 * ascending) with the document id last (in the last orderBy's direction), then startAfter/endBefore, then limit or
 * limitToLast (which keeps query order). Dotted field paths address nested maps.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String path;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Boolean> orderDescending = new ArrayList<>();
    private long limit = -1;
    private boolean limitToLast;
    private DocumentSnapshot startAfter;
    private Object[] endBefore;

    Query(String path) { this.path = path; }

    private Query with(Predicate<Map<String, Object>> filter) {
        Query q = new Query(path);
        q.filters.addAll(filters);
        q.orderFields.addAll(orderFields);
        q.orderDescending.addAll(orderDescending);
        q.limit = limit;
        q.limitToLast = limitToLast;
        q.startAfter = startAfter;
        q.endBefore = endBefore;
        if (filter != null) q.filters.add(filter);
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Object v = Mapper.serialize(value);
        return with(d -> {
            Object x = Mapper.get(d, field);
            return x != Mapper.MISSING && Mapper.compare(x, v) == 0;
        });
    }

    public Query whereArrayContains(String field, Object value) {
        Object v = Mapper.serialize(value);
        return with(d -> contains(Mapper.get(d, field), v));
    }

    /**
     * An empty list matches no document here, whereas Firestore rejects an empty list for this
     * filter with IllegalArgumentException.
     */
    public Query whereArrayContainsAny(String field, List<?> values) {
        Object vs = Mapper.serialize(values);
        return with(d -> ((List<?>) vs).stream().anyMatch(v -> contains(Mapper.get(d, field), v)));
    }

    private static boolean contains(Object array, Object v) {
        return array instanceof List && ((List<?>) array).stream().anyMatch(x -> Mapper.compare(x, v) == 0);
    }

    public Query orderBy(String field) { return orderBy(field, Direction.ASCENDING); }

    public Query orderBy(String field, Direction direction) {
        Query q = with(d -> Mapper.get(d, field) != Mapper.MISSING);
        q.orderFields.add(field);
        q.orderDescending.add(direction == Direction.DESCENDING);
        return q;
    }

    /**
     * Zero and negative limits are accepted here (a negative one means no limit), whereas
     * Firestore throws IllegalArgumentException unless the limit is positive.
     */
    public Query limit(long limit) {
        Query q = with(null);
        q.limit = limit;
        q.limitToLast = false;
        return q;
    }

    /**
     * No orderBy is required here, whereas Firestore throws IllegalStateException when a
     * limitToLast query without orderBy is run or listened to.
     */
    public Query limitToLast(long limit) {
        Query q = limit(limit);
        q.limitToLast = true;
        return q;
    }

    /** Starts after the given document's position in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = with(null);
        q.startAfter = snapshot;
        return q;
    }

    /** Ends before the given values of the orderBy fields (in order). */
    public Query endBefore(Object... fieldValues) {
        // Values beyond the orderBy count are ignored by compareFields here, whereas Firestore
        // throws IllegalArgumentException when more values than orderBy fields are given.
        Query q = with(null);
        q.endBefore = new Object[fieldValues.length];
        for (int i = 0; i < fieldValues.length; i++) q.endBefore[i] = Mapper.serialize(fieldValues[i]);
        return q;
    }

    public Task<QuerySnapshot> get() { return Tasks.forResult(run()); }

    /** Fires once with the current result, then after every write that changes it. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.listen(this::run, listener);
    }

    private int compareFields(Map<String, Object> a, Object[] bValues) {
        for (int i = 0; i < orderFields.size() && i < bValues.length; i++) {
            int c = Mapper.compare(Mapper.get(a, orderFields.get(i)), bValues[i]);
            if (c != 0) return orderDescending.get(i) ? -c : c;
        }
        return 0;
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Object[] bValues = new Object[orderFields.size()];
        for (int i = 0; i < bValues.length; i++) {
            Object v = b.data == null ? Mapper.MISSING : Mapper.get(b.data, orderFields.get(i));
            bValues[i] = v == Mapper.MISSING ? null : v;
        }
        int c = compareFields(a.data, bValues);
        if (c != 0) return c;
        c = a.getId().compareTo(b.getId());
        return !orderDescending.isEmpty() && orderDescending.get(orderDescending.size() - 1) ? -c : c;
    }

    QuerySnapshot run() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        synchronized (FirebaseFirestore.LOCK) {
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.DOCS.entrySet()) {
                String p = e.getKey();
                if (p.lastIndexOf('/') != path.length() || !p.startsWith(path + "/")) continue;
                if (filters.stream().allMatch(f -> f.test(e.getValue()))) docs.add(new QueryDocumentSnapshot(p, e.getValue()));
            }
        }
        docs.sort(this::compare);
        if (startAfter != null) docs.removeIf(d -> compare(d, startAfter) <= 0);
        if (endBefore != null) docs.removeIf(d -> compareFields(d.data, endBefore) >= 0);
        if (limit >= 0 && docs.size() > limit) {
            int n = (int) limit;
            docs = new ArrayList<>(limitToLast ? docs.subList(docs.size() - n, docs.size()) : docs.subList(0, n));
        }
        return new QuerySnapshot(docs);
    }
}
