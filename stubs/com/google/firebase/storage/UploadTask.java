package com.google.firebase.storage;

/** Stand-in for Firebase Storage's UploadTask: storing bytes as an object. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Work<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
