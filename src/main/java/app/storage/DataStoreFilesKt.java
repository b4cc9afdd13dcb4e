package app.storage;

import android.content.Context;

import java.io.File;

import jb.k_2;

public final class DataStoreFilesKt {
    public static final File getDataStoreFile(Context context, String fileName) {
        k_2.f(context, "<this>");
        k_2.f(fileName, "fileName");
        // The file lives in a datastore subfolder of the application context's files directory.
        return new File(context.getApplicationContext().getFilesDir(), k_2.m("datastore/", fileName));
    }
}
