/* Stand-in for Firestore's snapshot callback (see FirebaseFirestore). */
package com.google.firebase.firestore;

public interface EventListener<T> {
    /**
     * The error is a plain Exception here; Firestore passes a FirebaseFirestoreException.
     */
    void onEvent(T value, Exception error);
}
