/*
 * Callbacks for sync readiness, a change to one room, and clearing.
 */
package app.chat;

public interface ChatSyncListener {
    void onReady();
    void onRoomChanged(String roomId);
    void onCleared();
}
