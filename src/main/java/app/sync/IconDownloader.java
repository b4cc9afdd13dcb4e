/*
 * Syncs queued local icon paths with Firebase Storage one at a time. processNext reads the queue
 * head and compares the remote update time with the time stored in the "storage" preferences, then
 * downloads or skips; every outcome calls advanceQueue, which removes the head and starts the
 * next. The head stays queued while it is being handled, which is how enqueue detects a run in
 * progress. cancel bumps runGeneration so stale callbacks are ignored, and stopped blocks work
 * until resume. loadIcon decodes cached files into a drawable map, and listeners are notified
 * about a second later.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class IconDownloader {
    /**
     * Queued local file paths, where index 0 is the entry being processed; guarded by lock.
     */
    private static ArrayList<String> pendingPaths = new ArrayList<>();
    /**
     * The last download started, kept so cancel can abort it; it stays null until the first
     * download.
     */
    private static FileDownloadTask currentTask = null;
    /**
     * Set by cancel and cleared only by resume. While it is true, processNext and download skip
     * their work and just advance the queue.
     */
    private static boolean stopped = false;
    /**
     * Raised by cancel; callbacks of an earlier run no longer move the queue.
     */
    private static volatile int runGeneration = 0;

    /**
     * Set by init or loadIcon. iconDir reads it, so one of those must run before any path is
     * resolved.
     */
    private static Context appContext;
    private static Object lock = new Object();
    private static Vector<IconListener> listeners = new Vector<>();
    /**
     * Decoded icons keyed by the value passed to loadIcon; no shown code ever removes entries.
     */
    private static HashMap<String, Drawable> drawableCache = new HashMap<>();
    private static String iconDirPath = null;
    /**
     * Maps each storage key to the update time of its last downloaded file, or to 0 after
     * markMissing.
     */
    private static SharedPreferences prefs;

    public static void init(Context c) {
        // Only the first values are kept; later calls with another context change nothing.
        if(appContext == null) appContext = c.getApplicationContext();
        if(prefs == null && prefs == null) prefs = appContext.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public static void addListener(final IconListener listener) {
        try {
            synchronized (listeners) {
                // The contains check makes a repeated registration a no-op.
                if (!listeners.contains(listener)) listeners.addElement(listener);
            }
        }
        catch (Exception ex) { }
    }

    public static void cancel() {
        try {
            stopped = true;
            synchronized (lock) {
                // Incremented under lock, so the generation checks in advanceQueue(gen), which
                // also run under lock, see either the old run or the new one.
                runGeneration++;
                pendingPaths.clear();
            }
            try {
                // currentTask is null before the first download; the resulting exception is
                // swallowed.
                currentTask.cancel();
            } catch (Exception ex) {
            }
        }
        catch (Exception ex) { }
    }

    private static void notifyListeners(final String path) {
        try {
            synchronized (listeners) {
                // Listeners run while listeners is locked. An exception from one of them leaves
                // the loop, so later listeners miss that path.
                for (Enumeration<IconListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onIconReady(path);
                }
            }
        }
        catch (Exception ex) { }
    }

    public static void enqueue(Context c, final String path) {
        init(c);
        ServiceManager sm = ServiceManager.getInstance(c);
        // Makes sure the worker thread exists before anything is posted to it.
        if(sm != null) sm.ensureWorkThread();
        synchronized(lock) {
            int n = pendingPaths.size();
            // A non-empty queue means a run is already in progress and will reach new entries, so
            // the path is only appended if it is not already present.
            if(n > 0) {
                int ix = pendingPaths.indexOf(path);
                if (ix < 0) pendingPaths.add(path);
            }
            else {
                // An empty queue starts a new run by posting queueRunner. Without a ServiceManager
                // the path is not queued at all.
                if (sm != null) {
                    pendingPaths.add(path);
                    sm.postWork(queueRunner);
                }
            }
        }
    }

    /**
     * Posted to the ServiceManager work thread to start processing the queue head.
     */
    public static Runnable queueRunner = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };


    private static void download(final String key, final String path, final long updateMillis) {
        // Captures the generation at start, so this download's callbacks advance the queue only if
        // cancel has not run since.
        final int gen = runGeneration;
        try {
            if (!stopped) {
                File dir = new File(path).getParentFile();
                // Creates missing parent folders such as .../icons/pkicons/ before the file is
                // written.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final File iconFile = new File(path);
                FirebaseStorage firebaseStorage = FirebaseStorage.getInstance("gs://storage-bucket.example");
                StorageReference storageRef = firebaseStorage.getReference().getRoot();
                StorageReference item = storageRef.child(key);
                // Kept in the static field so cancel can abort this transfer.
                currentTask = item.getFile(iconFile);
                currentTask
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(@NonNull FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // The remote update time is saved under the key first, so later
                                // runs skip this icon until the remote copy changes.
                                try {
                                    // Aguarda um segundo antes de notificar os listeners
                                    prefs.edit().putLong(key, updateMillis).apply();
                                    ServiceManager sm = ServiceManager.getInstance(appContext);
                                    if (sm != null) {
                                        sm.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyListeners(path);
                                            }
                                        }, 1000L);
                                    }
                                }
                                catch (Exception ex) {
                                }
                                // Runs at once rather than after the delay, so the next icon
                                // starts while listeners are still waiting.
                                advanceQueue(gen);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception ex) {
                                // A failed download still advances the queue. The stored time is
                                // not updated, so a later run tries this icon again.
                                advanceQueue(gen);
                            }
                        });
            }
            else advanceQueue();
        }
        catch (Exception ex) {
            // An exception during setup, for example from a path with no parent folder, still
            // advances the queue so the run cannot stall.
            advanceQueue();
            Log.d("FBStorage", android.util.Log.getStackTraceString(ex));
        }
    }

    public static Drawable loadIcon(final Context context, final String path) {
        synchronized (drawableCache) {
            // A cached drawable is returned at once. Otherwise this method returns null and the
            // icon arrives later through the listeners.
            if (drawableCache.containsKey(path)) return drawableCache.get(path);
        }
        if (appContext == null) appContext = context.getApplicationContext();
        final ServiceManager sm = ServiceManager.getInstance(context);
        // Without a ServiceManager nothing is loaded and null is the only result.
        if (sm != null) {
            sm.postWork(new Runnable() {
                @Override
                public void run() {
                    final String key = path;
                    // The argument is a key: for example, "com.example.app" resolves to
                    // <filesDir>/icons/pkicons/com_example_app.png.
                    String iconPath = iconPath(key);
                    File iconFile = getCachedFile(key);
                    boolean hasImage = iconFile != null;
                    // A missing file is left alone, with no cache entry and no notification.
                    if (hasImage) {
                        try {
                            Bitmap bm = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                            // A file that fails to decode gives null and is skipped without being
                            // marked missing.
                            if (bm != null) {
                                Resources res = context.getApplicationContext().getResources();
                                BitmapDrawable dr = new BitmapDrawable(res, bm);
                                synchronized (drawableCache) {
                                    drawableCache.put(key, dr);
                                }
                                // Listeners receive the full file path, not the key that was
                                // passed to loadIcon.
                                final String path = iconPath;
                                sm.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    notifyListeners(path);
                                    }
                                }, 1000L);
                            }
                        } catch (Exception ex) { markMissing(path); }
                    }
                }
            });
        }
        return null; // Será convocado depois o callback de conclusão com o valor do drawable
    }

    private static String toKey(String path) {
        String iconDir = iconDir();
        // Example: with icon folder /f/icons/, the path /f/icons/pkicons/a_b.png becomes
        // pkicons/a_b.png, while a path outside that folder is returned unchanged.
        return path.startsWith(iconDir) ? path.substring(iconDir.length()) : path;
    }

    private static String iconDir() {
        if (iconDirPath == null) {
            // Define o caminho
            String iconDir = "" + appContext.getFilesDir();
            if (!iconDir.endsWith("/")) iconDir += "/";
            iconDir += "icons";
            if (!iconDir.endsWith("/")) iconDir += "/";
            // Cria a pasta caso ela ainda não exista
            File iconDirPath = new File(iconDir);
            if (!iconDirPath.exists()) {
                try {
                    iconDirPath.mkdirs();
                } catch (Exception ex) {
                }
            }
            // Stored with its trailing slash, which iconPath and toKey both rely on.
            IconDownloader.iconDirPath = iconDir;
        }
        return iconDirPath;
    }

    public static File getCachedFile(String key) {
        boolean hasImage = false;
        try {
            // Returns the file only if it exists, and null otherwise or on any error.
            File iconFile = new File(iconPath(key));
            hasImage = iconFile.exists();
            return hasImage ? iconFile : null;
        }
        catch (Exception ex) {
        }
        return null;
    }

    public static String iconPath(String key) {
        // Dots become underscores, so "com.example.app" becomes "com_example_app.png".
        String imageName = key.replace(".", "_") + ".png";
        String folder = iconDir() + "pkicons";
        return folder + "/" + imageName;
    }

    private static void advanceQueue() {
        try {
            ServiceManager sm = ServiceManager.getInstance(appContext);
            // Without a ServiceManager the queue is left untouched.
            if (sm != null) {
                synchronized (lock) {
                    // Removes the head that was just handled. On an empty list, remove throws and
                    // the catch ends the call.
                    pendingPaths.remove(0);
                    // Continues with the next head while still holding the lock. When stopped or
                    // when the queue is drained, the list is emptied so the next enqueue starts a
                    // new run.
                    if (pendingPaths.size() > 0 && !stopped) { processNext();
                    } else pendingPaths.clear();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    private static void advanceQueue(int gen) {
        synchronized (lock) {
            // Callbacks from before a cancel carry an older generation and are ignored, so they
            // cannot remove entries queued after the cancel.
            if (gen == runGeneration) advanceQueue();
        }
    }

    public static void removeListener(IconListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
        catch (Exception ex) {
        }
    }

    public static void resume() {
        // Clears the stop flag only and does not restart queued work; the next enqueue starts a
        // new run.
        stopped = false;
    }

    @SuppressLint("ApplySharedPref")
    public static void markMissing(final String path) {
        try {
            // The argument is a key, as in loadIcon; it is turned into the storage key, so a.b
            // becomes pkicons/a_b.png. Storing 0 makes the next metadata check see a different
            // time and download again.
            String key = toKey(iconPath(path));
            prefs.edit().putLong(key, 0).apply();
        }
        catch (Exception ex) {
        }
    }

    private static void processNext() {
        try {
            String path;
            final int gen;
            synchronized (lock) {
                // Reads the head and the generation together, so the callbacks below check against
                // the run this head belongs to.
                gen = runGeneration;
                try {
                    path = pendingPaths.get(0);
                } catch (Exception ex) {
                    // An empty queue yields null, which takes the advance path below.
                    path = null;
                }
            }
            if (path != null && !stopped) {
                // The storage key is the path relative to iconDir.
                final String key = toKey(path);
                final String path2 = path;
                FirebaseStorage firebaseStorage = FirebaseStorage.getInstance("gs://storage-bucket.example");
                StorageReference storageRef = firebaseStorage.getReference().getRoot();
                StorageReference iconRef = storageRef.child(key);
                iconRef.getMetadata()
                        .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                            @Override
                            public void onSuccess(@NonNull StorageMetadata metadata) {
                                // Metadata that arrives for a cancelled run is dropped without
                                // touching the queue.
                                if (gen != runGeneration) return;
                                // Baixa o ícone apenas se o tempo salvo mudou ou o arquivo não existe
                                File iconFile = new File(path2);
                                long updateMillis = metadata.getUpdatedTimeMillis();
                                long lastUpdate = prefs.getLong(key, 0);
                                // Example: a stored 0 (after markMissing) against a remote 5000
                                // triggers a download. Equal times with an existing file go
                                // straight to advanceQueue.
                                if (updateMillis != lastUpdate || !iconFile.exists()) {
                                    download(key, path2, updateMillis);
                                }
                                else {
                                    advanceQueue(gen);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Um erro ocorreu
                                // Continua no próximo
                                advanceQueue(gen);
                            }
                        });
            }
            else {
                // Stopped or empty: advanceQueue drops the head, if there is one, and ends the
                // run.
                advanceQueue();
            }
        }
        catch (Exception ex) {
            // Any exception still advances the queue so the run cannot stall.
            advanceQueue();
        }
    }

    public static interface IconListener {
        /**
         * Receives the local file path of an icon that was just downloaded or decoded.
         */
        void onIconReady(String path);
    }
}
