/* Stand-in for a Firestore collection (see FirebaseFirestore): each of its documents is missing. */
package com.google.firebase.firestore;

public class CollectionReference {

    /**
     * The path is ignored here, unlike Firestore, where it names the document.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference();
    }
}
