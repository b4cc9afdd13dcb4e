package app.chat;

// Posted one second after LoadBitmapTask decodes a bitmap: notifies the listeners
// and, when a reload was requested, queues a download.
class PostLoadTask implements Runnable {
    final LoadBitmapTask loader;
    final String avatarPath;
    final String hashedPath;

    PostLoadTask(LoadBitmapTask loader, String avatarPath, String hashedPath) {
        this.loader = loader;
        this.avatarPath = avatarPath;
        this.hashedPath = hashedPath;
    }

    /**
     * Notifies with the absolute avatar path, the same key downloadFile uses. A forced reload is
     * queued only after listeners were told about the disk copy.
     */
    @Override
    public void run() {
        PhotoCache.notifyListeners(avatarPath);
        if (loader.forceReload) {
            PhotoCache.enqueue(loader.context, avatarPath, hashedPath, loader.directPath);
        }
    }
}
