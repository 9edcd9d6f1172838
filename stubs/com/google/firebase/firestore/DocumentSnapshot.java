// Stand-in for Cloud Firestore's DocumentSnapshot (a read from a database server not served here): a copy of a document's fields.
package com.google.firebase.firestore;

import java.util.Map;

public final class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Object get(String field) {
        return fields.get(field);
    }
}
