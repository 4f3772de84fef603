/* Stand-in for a Firestore listener's handle (see FirebaseFirestore): remove() stops delivery. */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
