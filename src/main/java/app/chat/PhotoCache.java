/*
 * Keeps chat images in three layers: objects in Firebase Storage, PNG files in <filesDir>/avatar/
 * named by an MD5 hash of the key, and an in-memory Drawable map. getDrawable answers from memory
 * and schedules LoadBitmapTask, which decodes the file or calls enqueue. The queue drains one item
 * at a time: drainRunnable starts it, startNextDownload downloads only when the Storage update
 * time differs from the one saved in SharedPreferences, and each completion calls advanceQueue for
 * the next item. Every key first passes through applyDemoPrefix, and init must run before files or
 * preferences are touched.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import app.sync.ServiceManager;
import app.common.AppUtils;
import app.common.SettingsStore;

public class PhotoCache {
    private static Context appContext = null;

    /**
     * Maps a cache file's path relative to filesDir to the Storage object's update time; 0 marks
     * an entry as needing a download, and both saveBitmap and resetTimestamp write 0.
     */
    static SharedPreferences preferences = null;
    /**
     * Guards queue; advanceQueue re-enters it through startNextDownload, which Java's reentrant
     * monitors allow.
     */
    private static Object lock = new Object();

    /**
     * Pending downloads; the head stays in the list while its download runs and only advanceQueue
     * removes it, so a non-empty queue means a drain is already in progress.
     */
    private static ArrayList<QueueItem> queue = new ArrayList();
    private static FileDownloadTask uploadTask = null;
    /**
     * When true, startNextDownload and downloadFile do no work and advanceQueue empties the queue
     * instead of continuing.
     */
    private static boolean paused = false;
    private static Vector<CacheListener> listeners = new Vector<>();
    /**
     * Decoded images keyed by the demo-prefixed key; a missing entry is what makes getDrawable
     * schedule a load.
     */
    static HashMap<String, Drawable> bitmapCache = new HashMap<>();
    private static boolean demoMode = false;

    // Files directory path with a trailing slash, computed once.
    private static String filesDirPath = null;

    /**
     * Posted by enqueue only when the queue goes from empty to one item, which starts the drain.
     */
    public static Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            startNextDownload();
        }
    };

    /**
     * Finishes the head item: removes it, then starts the next one, or clears the queue when it is
     * empty or paused. Does nothing when ServiceManager.getInstance returns null.
     */
    private static void advanceQueue() {
        try {
            if (ServiceManager.getInstance(appContext) != null) {
                synchronized (lock) {
                    // On an empty queue remove(0) throws and the outer catch swallows it, which is
                    // how the empty case from startNextDownload ends.
                    queue.remove(0);
                    if (queue.size() > 0 && paused == false) {
                        startNextDownload();
                    } else {
                        queue.clear();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void addListener(CacheListener listener) {
        try {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void removeListener(CacheListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores a locally produced bitmap as the hashed PNG file and in memory, unless the key is
     * already in memory; the timestamp 0 it records makes a later LoadBitmapTask run queue a
     * download of the remote copy. An IOException leaves nothing cached.
     */
    public static void saveBitmap(Context context, String mapKey, Bitmap bitmap) {
        init(context);
        String mapKey2 = applyDemoPrefix(appContext, mapKey);
        if (!bitmapCache.containsKey(mapKey2)) {
            String relPath = toRelativeKey(getAvatarPath(mapKey2));
            String hashedPath = getHashedPath(mapKey2);
            File outFile = new File(hashedPath);
            try {
                outFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                preferences.edit().putLong(relPath, 0).apply();
                BitmapDrawable drawable = new BitmapDrawable(context.getApplicationContext().getResources(), bitmap);
                bitmapCache.put(mapKey2, drawable);
            } catch (IOException e) {

            }
        }
    }

    /**
     * Writes 0 for the key's relative avatar path, so the next metadata check differs from any
     * non-zero update time and downloads again.
     */
    public static void resetTimestamp(String key) {
        String key2 = applyDemoPrefix(appContext, key);
        try {
            String demoSNo = toRelativeKey(getAvatarPath(key2));
            preferences.edit().putLong(demoSNo, 0).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Processes the head of the queue without removing it; each branch ends in advanceQueue,
     * either directly or from a success or failure callback.
     */
    private static void startNextDownload() {
        try {
            QueueItem fileQueueItem = null;
            synchronized (lock) {
                try {
                    fileQueueItem = queue.get(0);
                } catch (Exception e) {
                }
            }
            if (fileQueueItem != null && paused == false) {
                String key = fileQueueItem.key;
                final String path = fileQueueItem.path;
                // Example: item key <filesDir>/avatar/abc.png gives relPath avatar/abc.png and
                // bare code abc; without directPath the Storage path becomes rooms/abc.png, with
                // it avatar/abc.png.
                String key3 = toRelativeKey(key);
                String[] codes = key.split("/");
                String code = codes[codes.length - 1];
                codes = code.split("\\.");
                code = codes[0];
                final String key2 = code;
                final String relPath = key3;
                FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com");
                StorageReference baseRef = storage.getReference();
                // Takes the file name from the second segment of a two-segment relative path such
                // as avatar/abc.png.
                if (fileQueueItem.directPath == false) {
                    codes = key3.split("/");
                    key3 = "rooms/" + codes[1];
                }
                final StorageReference reference = baseRef.getRoot().child(key3);
                reference.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        final File file = new File(path);
                        try {
                            String folder = file.getParent();
                            File file2 = new File(folder);
                            if (file2.exists() == false) {
                                file2.mkdirs();
                            }
                        } catch (Exception e) {
                        }
                        // A download is skipped only when the Storage update time equals the saved
                        // one and the hashed file exists; a missing file or a changed object is
                        // fetched again.
                        final long timeStamp = storageMetadata.getUpdatedTimeMillis();
                        long stored = preferences.getLong(relPath, 0);
                        if (timeStamp == stored && file.exists()) {
                            advanceQueue();
                        } else {
                            downloadFile(reference, relPath, key, path, timeStamp);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // Only a 404 from Storage counts as a deleted image: the local file,
                            // saved timestamp and memory entry for the bare code are dropped;
                            // other errors just move on.
                            if (e instanceof StorageException) {
                                StorageException se = (StorageException) e;
                                if (se.getHttpResultCode() == 404) {
                                    deleteFile(path);
                                    resetTimestamp(key2);
                                    bitmapCache.remove(key2);
                                }
                            }
                        } catch (Exception ee) {

                        }
                        advanceQueue();
                    }
                });
            } else {
                advanceQueue();
            }
        } catch (final Exception e) {
            advanceQueue();
        }
    }

    private static void deleteFile(String path) {
        try {
            new File(path).delete();
        } catch (Exception e) {
        }
    }

    /**
     * key is the absolute avatar path used for dedupe, notifications and the Storage path; path is
     * the hashed local file that receives the download.
     */
    private static class QueueItem {
        public String key;
        public String path;
        public boolean directPath;
    }

    /**
     * Calls every CacheListener with the avatar path while holding the listeners' lock; an
     * exception stops the remaining calls for that key.
     */
    static void notifyListeners(String key) {
        try {
            synchronized (listeners) {
                Enumeration<CacheListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    CacheListener listener = e.nextElement();
                    listener.onCacheUpdated(key);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends a download unless an item with the same key is already queued, including the one
     * running. The first item into an empty queue also posts drainRunnable, and with no
     * ServiceManager an empty queue stays empty.
     */
    public static void enqueue(Context context, String key, String path, boolean directPath) {
        init(context);
        ServiceManager svcMgr = ServiceManager.getInstance(context);
        if (svcMgr != null) {
            svcMgr.ensureWorkThread();
        }
        synchronized (lock) {
            if (queue.size() > 0) {
                boolean found = false;
                for (int i = 0; i < queue.size(); i++) {
                    QueueItem item = queue.get(i);
                    if (item.key.equals(key)) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    QueueItem item = new QueueItem();
                    item.key = key;
                    item.path = path;
                    item.directPath = directPath;
                    queue.add(item);
                }
            } else if (svcMgr != null) {
                QueueItem item = new QueueItem();
                item.key = key;
                item.path = path;
                item.directPath = directPath;
                queue.add(item);
                svcMgr.postWork(drainRunnable);
            }
        }
    }

    /**
     * Downloads the object into path after creating its parent folder; on success it saves
     * timeStamp under relPath so the next metadata check can skip it, and tells listeners about
     * key one second later.
     */
    private static void downloadFile(final StorageReference baseRef, final String relPath, final String key, final String path, final long timeStamp) {
        try {
            if (paused == false) {
                File file = new File(path);
                String folder = file.getParent();
                File file2 = new File(folder);
                if (file2.exists() == false) {
                    file2.mkdirs();
                }
                file = new File(path);
                FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com");
                StorageReference baseRef2 = storage.getReference();
                // Success and failure both end in advanceQueue, so one failed item does not stop
                // the queue.
                uploadTask = baseRef.getFile(file);
                uploadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot downloadTask) {
                        try {
                            preferences.edit().putLong(relPath, timeStamp).apply();
                            final ServiceManager svcMgr = ServiceManager.getInstance(appContext);
                            if (svcMgr != null) {
                                svcMgr.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyListeners(key);
                                    }
                                }, 1000);
                            }
                        } catch (Exception e) {

                        }
                        advanceQueue();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        advanceQueue();
                    }
                });
            } else {
                advanceQueue();
            }
        } catch (Exception ee) {
            advanceQueue();
            String stack = Log.getStackTraceString(ee);
            Log.d("FBImages", stack);
        }
    }

    /**
     * Uploads the bitmap as PNG to <folder>/<prefixed size>.png, using avatar/ when room is true
     * and rooms/ otherwise. getMetadata only decides how success is handled: if the object already
     * existed, its local timestamp and memory entry are cleared so the new image gets fetched,
     * while a failed lookup, such as for a missing object, just reports success.
     */
    public static void uploadBitmap(String size, boolean room, Bitmap bitmap, final ImageUploadCallback uploadCallback) {
        String filePath;
        // Before init, appContext is null and the key is used without a demo prefix.
        String size2 = applyDemoPrefix(appContext, size);
        if (room) {
            filePath = "avatar/";
        } else {
            filePath = "rooms/";
        }
        final String cacheKey = size2;
        filePath = filePath + size2 + ".png";
        try {
            final StorageReference baseRef = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com").getReference().child(filePath);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            final byte[] data = baos.toByteArray();

            baseRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    try {
                        UploadTask uploadTask = baseRef.putBytes(data);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                uploadCallback.onFailure();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                resetTimestamp(cacheKey);
                                bitmapCache.remove(cacheKey);
                                uploadCallback.onSuccess();
                            }
                        }).addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                uploadCallback.onFailure();
                            }
                        });
                    } catch (final Exception e) {
                        uploadCallback.onFailure();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    try {
                        UploadTask uploadTask = baseRef.putBytes(data);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                uploadCallback.onFailure();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                uploadCallback.onSuccess();
                            }
                        }).addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                uploadCallback.onFailure();
                            }
                        });
                    } catch (Exception ee) {
                        uploadCallback.onFailure();
                    }
                }
            });
        } catch (Exception e) {
            uploadCallback.onFailure();
        }
    }

    // Deletes every cached .png file in the avatar cache directory.
    public static void deleteAllCached() {
        // listFiles returns null for a missing directory and the resulting exception is swallowed;
        // in-memory entries and saved timestamps are left as they are.
        try {
            String dir = getCacheDir();
            for (File file : new File(dir).listFiles()) {
                if (file.getName().endsWith(".png")) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the remote object first and only on success removes the hashed file, timestamp and
     * memory entry, so a failed remote delete leaves local copies intact. The folder is avatar/
     * when avatar is true, rooms/ otherwise.
     */
    public static void deleteImage(String key, boolean avatar, final ImageUploadCallback callback) {
        String filePath;
        String key2 = applyDemoPrefix(appContext, key);
        if (avatar) {
            filePath = "avatar/";
        } else {
            filePath = "rooms/";
        }
        final String cacheKey = key2;
        filePath = filePath + key2 + ".png";
        try {
            FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com").getReference().child(filePath).delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            deleteFile(getHashedPath(cacheKey));
                            resetTimestamp(cacheKey);
                            bitmapCache.remove(cacheKey);
                            callback.onSuccess();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onFailure();
                        }
                    });
        } catch (Exception e) {
            callback.onFailure();
        }
    }

    /**
     * Returns the hashed cache file only if it exists on disk, otherwise null, also when building
     * the path throws.
     */
    public static File getCachedFile(String userKey) {
        String userKey2 = applyDemoPrefix(appContext, userKey);
        try {
            String path = getHashedPath(userKey2);
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Readable path <filesDir>/avatar/<prefixed key>.png; images are written to the hashed path
     * instead, and this path serves as the preferences key and queue key.
     */
    public static String getAvatarPath(String key) {
        String key2 = applyDemoPrefix(appContext, key);

        return getCacheDir() + key2 + ".png";
    }

    public static String getHashedPath(String key) {
        String key2 = applyDemoPrefix(appContext, key);
        // The upper-cased key plus a fixed suffix is MD5-hashed and lower-cased, so keys differing
        // only in case share one file.
        String hashedKey = AppUtils.md5(key2.toUpperCase() + "avatar_roomx").toLowerCase();

        return getCacheDir() + hashedKey + ".png";
    }

    /**
     * Requires init, since getFilesDirPath reads appContext; the result always ends in avatar/.
     */
    public static String getCacheDir() {
        String basePath = getFilesDirPath();
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        basePath += "avatar";
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        return basePath;
    }

    /**
     * Returns the in-memory image at once and schedules a LoadBitmapTask when it is missing or
     * requireCurrent asks for a refresh; a first call returns null, and listeners are notified
     * once the file is loaded or downloaded.
     */
    public static Drawable getDrawable(Context context,
                                       String folderPath, boolean directPath, boolean requireCurrent) {
        init(context);
        folderPath = applyDemoPrefix(appContext, folderPath);

        boolean needsLoad = false;
        if (!bitmapCache.containsKey(folderPath)) {
            needsLoad = true;
        } else if (requireCurrent) {
            needsLoad = true;
        }

        if (needsLoad == true) {
            ServiceManager svcMgr = ServiceManager.getInstance(context);
            if (svcMgr != null) {
                svcMgr.postWork(new LoadBitmapTask(folderPath, context, svcMgr, requireCurrent, directPath));
            }
            // A refresh still returns the old drawable; only a missing entry gives null.
            if (!bitmapCache.containsKey(folderPath)) {
                return null;
            }
        }
        return bitmapCache.get(folderPath);
    }

    /**
     * True only when the image is in memory and the saved timestamp is exactly 0; a missing entry
     * reads as -1 and gives false.
     */
    public static boolean isCachedFresh(Context context, String key) {
        init(context);
        String key2 = applyDemoPrefix(appContext, key);
        if (!bitmapCache.containsKey(key2)) return false;
        String demoSNo = toRelativeKey(getAvatarPath(key2));
        return preferences.getLong(demoSNo, -1) == 0;
    }

    // Converts an absolute file path to the key used in SharedPreferences,
    // relative to the app's files directory.
    static String toRelativeKey(String absolutePath) {
        // Example: <filesDir>/avatar/abc.png becomes avatar/abc.png; a path outside filesDir is
        // returned unchanged.
        String filesPath = getFilesDirPath();
        return absolutePath.startsWith(filesPath)
                ? absolutePath.substring(filesPath.length())
                : absolutePath;
    }

    // Returns the memoized getFilesDir() path (with trailing slash).
    private static String getFilesDirPath() {
        // Computed on first use from appContext and never refreshed; string concatenation uses
        // File.toString for the path.
        if (filesDirPath == null) {
            String path = "" + appContext.getFilesDir();
            filesDirPath = path.endsWith("/") ? path : (path + "/");
        }
        return filesDirPath;
    }

    /**
     * Keeps the first context's application context; once both fields are set, later calls change
     * nothing.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (preferences == null) {
            if (preferences == null) {
                preferences = appContext.getSharedPreferences("storagechat", Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * In demo mode, prefixes keys that do not already start with demo: with demo number 7, abc
     * becomes demo_7abc and a second pass leaves it alone, which matters because keys pass through
     * here several times. A null context or any exception returns the key unchanged.
     */
    private static String applyDemoPrefix(Context context, String key) {
        try {
            if (context != null) {
                SettingsStore settingsStore = SettingsStore.getInstance(context);
                demoMode = settingsStore.isDemo();
                if (demoMode) {
                    if (!key.startsWith("demo")) {
                        String demoSNo = settingsStore.getDemoSNumber();
                        key = "demo_" + demoSNo + key;
                    }
                } else {
                    return key;
                }
            }
        } catch (Exception e) {
        }
        return key;
    }

    public static interface CacheListener {
        void onCacheUpdated(String key);
    }

}
