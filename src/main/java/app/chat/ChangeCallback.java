package app.chat;

import app.message.Message;

/**
 * 데이터 변화에 따라 UI를 갱신하기 위한 콜백 객체를 생성하기 위한 인터페이스.
 */
public interface ChangeCallback {

    /**
     * A write (a message, read marks) is starting.
     */
    public void onReady();

    /**
     * A chat message of the room was stored; newMsg is true the first time it is seen.
     */
    public void onMessage(String roomID, boolean newMsg, Message message);

    /**
     * The room's data (name, members) changed.
     */
    public void onDataChanged(String roomID);

    /**
     * A write finished.
     */
    public void onDone();

    /**
     * Control entry -10002, keyed by the signed-in user: its role on the room's phone changed.
     */
    public void onChildAdded(String roomID, String childKey, String uid, String displayName);

    /**
     * Control entry -10001: another parent asks to unlink from the room's phone.
     */
    public void onChildChanged(String roomID, String childKey, String uid, String displayName);

    /**
     * Control entry -10000: another parent asks to link to the room's phone.
     */
    public void onChildRemoved(String roomID, String childKey, String uid, String displayName);

    /**
     * 리스너가 취소되었을 때의 이벤트를 처리하기 위한 콜백 함수.
     */
    public void onCanceled();
}
