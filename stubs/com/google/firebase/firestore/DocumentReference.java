// Stand-in for Cloud Firestore's DocumentReference (a document on a database server not served here): reads and merges fields in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public final class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    // Merges the field into the document, creating the document when absent.
    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    // Merges the fields into the document, creating the document when absent.
    public Task<Void> update(Map<String, ?> data) {
        firestore.merge(path, data);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.copyOf(path)));
    }
}
