/*
 * Stand-in for the Firestore client, which is not served here. Its "users" collection is where the
 * admin grants VIP tokens, so it stands for a licence server and always refuses: every document
 * reads as missing.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * The path is ignored here, unlike Firestore, where it names the collection.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference();
    }
}
