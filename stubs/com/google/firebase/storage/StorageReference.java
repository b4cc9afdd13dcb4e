package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Stand-in for Firebase Storage's StorageReference: a path in the in-memory object store (see FirebaseStorage). */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference getRoot() {
        return new StorageReference("");
    }

    public StorageReference child(String path) {
        StringBuilder out = new StringBuilder(this.path);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.append(out.length() > 0 ? "/" : "").append(s);
        }
        return new StorageReference(out.toString());
    }

    public Task<StorageMetadata> getMetadata() {
        return later(() -> new StorageMetadata(time()));
    }

    /** Writes the object's bytes into the file. */
    public FileDownloadTask getFile(final File file) {
        return new FileDownloadTask(() -> {
            byte[] data = data();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    /** Stores the bytes; the object's update time becomes now (always later than its previous one). */
    public UploadTask putBytes(final byte[] data) {
        return new UploadTask(() -> {
            synchronized (FirebaseStorage.bytes) {
                Long before = FirebaseStorage.updated.get(path);
                FirebaseStorage.bytes.put(path, data.clone());
                FirebaseStorage.updated.put(path, Math.max(System.currentTimeMillis(), before == null ? 0 : before + 1));
            }
            return new UploadTask.TaskSnapshot();
        });
    }

    public Task<Void> delete() {
        return later(() -> {
            synchronized (FirebaseStorage.bytes) {
                data();
                FirebaseStorage.bytes.remove(path);
                FirebaseStorage.updated.remove(path);
            }
            return null;
        });
    }

    private byte[] data() throws StorageException {
        synchronized (FirebaseStorage.bytes) {
            byte[] data = FirebaseStorage.bytes.get(path);
            if (data == null) throw new StorageException(404, "Object does not exist at location: " + path);
            return data;
        }
    }

    private long time() throws StorageException {
        data();
        synchronized (FirebaseStorage.bytes) {
            return FirebaseStorage.updated.get(path);
        }
    }

    private static <R> Task<R> later(final StorageTask.Work<R> work) {
        final TaskCompletionSource<R> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.run());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
