/*
 * Does the background half of PhotoCache.getDrawable, which posts it through ServiceManager: it
 * reads the stored timestamp and the hashed cache file, then either fills PhotoCache.bitmapCache
 * or hands the image to the download queue. It shares PhotoCache's package-visible preferences and
 * bitmapCache, and PostLoadTask later reads forceReload, context and directPath back from it.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import app.sync.ServiceManager;

// Loads a cached image file into the in-memory drawable cache and posts a
// PostLoadTask after one second, or queues a download when needed.
class LoadBitmapTask implements Runnable {
    final String key;
    final Context context;
    final ServiceManager manager;
    final boolean forceReload;
    final boolean directPath;

    LoadBitmapTask(String key, Context context, ServiceManager manager,
                   boolean forceReload, boolean directPath) {
        this.key = key;
        this.context = context;
        this.manager = manager;
        this.forceReload = forceReload;
        this.directPath = directPath;
    }

    @Override
    public void run() {
        String path = PhotoCache.getAvatarPath(key);
        String hashedPath = PhotoCache.getHashedPath(key);
        String relPath = PhotoCache.toRelativeKey(path);
        File cachedFile = PhotoCache.getCachedFile(key);
        // A stored timestamp of 0, which is also the default when no entry exists, sends the image
        // to the download branch even when a file is present.
        long storedTimestamp = PhotoCache.preferences.getLong(relPath, 0);
        if (cachedFile != null && storedTimestamp != 0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(
                            context.getApplicationContext().getResources(), bitmap);
                    PhotoCache.bitmapCache.put(key, drawable);
                    manager.postDelayed(new PostLoadTask(this, path, hashedPath), 1000);
                }
            } catch (Exception e) {
                // Clearing the timestamp makes the next run take the download branch; a decode
                // that merely returns null changes nothing.
                PhotoCache.resetTimestamp(key);
            }
        } else if (forceReload || storedTimestamp == 0) {
            PhotoCache.enqueue(context, path, hashedPath, directPath);
        }
    }
}
