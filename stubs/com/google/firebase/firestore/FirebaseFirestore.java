// Stand-in for Cloud Firestore's FirebaseFirestore (a document database server not served here): documents kept in memory.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // Each document's fields, keyed by "collection/id".
    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Creates a missing document, so an update succeeds here where Cloud Firestore's update fails
     * on a document that does not exist.
     */
    synchronized void merge(String path, Map<String, ?> fields) {
        Map<String, Object> document = documents.get(path);
        if (document == null) {
            document = new HashMap<>();
            documents.put(path, document);
        }
        document.putAll(fields);
    }

    synchronized Map<String, Object> copyOf(String path) {
        Map<String, Object> document = documents.get(path);
        return document == null ? new HashMap<String, Object>() : new HashMap<>(document);
    }
}
