package com.google.firebase.storage;

/** Stand-in for Firebase Storage's FileDownloadTask: copying a stored object into a local file. */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Work<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
