package com.google.android.gms.tasks;

/** Stand-in for Play Services' task listener: told when a task has finished. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
