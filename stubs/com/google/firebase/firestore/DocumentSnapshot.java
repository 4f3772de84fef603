/* Stand-in for a Firestore snapshot (see FirebaseFirestore): a missing document with no fields. */
package com.google.firebase.firestore;

public class DocumentSnapshot {

    public boolean exists() {
        return false;
    }

    public Boolean getBoolean(String field) {
        return null;
    }

    public String getString(String field) {
        return null;
    }
}
