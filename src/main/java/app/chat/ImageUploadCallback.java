/*
 * Result callback that PhotoCache's upload and delete operations invoke on completion.
 */
package app.chat;

public interface ImageUploadCallback {
    void onSuccess();

    boolean onFailure();
}
