// Stand-in for the Google Play services Task: it is complete when made.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) { this.successful = successful; }

    public boolean isSuccessful() { return successful; }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // Runs at once on the caller's thread; Play services posts it to the activity's main
        // thread.
        listener.onComplete(this);
        return this;
    }
}
