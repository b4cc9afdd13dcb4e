package app.chat;

/**
 * Told when the chat rooms or their unread counts change.
 */
public interface RoomListener {
    void onChanged();
}
