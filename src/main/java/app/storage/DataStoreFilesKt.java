/*
 * Resolves a file named fileName inside a datastore folder in the application's files directory.
 */
package app.storage;

import android.content.Context;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DataStoreFilesKt {
    public static final File getDataStoreFile(Context context, String fileName) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        // The application context is used, so every context gives the same path; the File object
        // is only built here, not created on disk.
        return new File(context.getApplicationContext().getFilesDir(), Intrinsics.stringPlus("datastore/", fileName));
    }
}
