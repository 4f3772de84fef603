/*
 * Stand-in for a Firestore document (see FirebaseFirestore): it reads as missing. Reads complete
 * on the main thread, as the real client's listeners run, and never inside the call.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot());
    }

    /**
     * Delivers a single snapshot only, unlike Firestore, which calls the listener again on every
     * change.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable delivery = () -> listener.onEvent(new DocumentSnapshot(), null);
        mainHandler.post(delivery);
        return () -> mainHandler.removeCallbacks(delivery);
    }
}
