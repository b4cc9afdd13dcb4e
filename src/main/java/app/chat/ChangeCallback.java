package app.chat;

import app.message.Message;

/**
 * 데이터 변화에 따라 UI를 갱신하기 위한 콜백 객체를 생성하기 위한 인터페이스.
 */
public interface ChangeCallback {

    /**
     * 리셋 이벤트를 처리하기 위한 콜백 함수.
     */
    public void onReset();

    /**
     * 새로운 항목이 추가되었을 때의 이벤트 처리를 위한 콜백 함수.
     * @param messageKey 메시지의 키 값
     * @param client 채팅 클라이언트 명칭
     * @param chatName 채팅 대상의 이름
     * @param memberName 채팅 멤버의 이름
     */
    public void onAdded(String messageKey, String client, String chatName, String memberName);

    /**
     * 항목 내용이 변경되었을 때에 이벤트 처리를 위한 콜백 함수
     * @param messageKey 메시지의 키 값
     * @param client 채팅 클라이언트 명칭
     * @param chatName 채팅 대상의 이름
     * @param memberName 채팅 멤버의 이름
     */
    public void onChanged(String messageKey, String client, String chatName, String memberName);

    /**
     * 항목이 삭제되었을 때 이벤트 처리를 위한 콜백 함수.
     * @param messageKey 메시지의 키 값
     * @param client 채팅 클라이언트 명칭
     * @param chatName 채팅 대상의 이름
     * @param memberName 채팅 멤버의 이름
     */
    public void onRemoved(String messageKey, String client, String chatName, String memberName);

    /**
     * 상태가 변화하였을 때의 변화를 처리하기 위한 콜백 함수.
     * @param client 채팅 클라이언트 명칭
     * @param online 온라인 여부(온: true, 오프 : false)
     * @param message 상태 데이터를 담은 메시지 객체
     */
    public void onStatusChanged(String client, boolean online, Message message);

    /**
     * 명칭이 변경되었을 때의 이벤트를 처리하기 위한 콜백 함수.
     * @param chatName 채팅 대상의 이름
     */
    public void onNameChanged(String chatName);

    /**
     * 리스너가 취소되었을 때의 이벤트를 처리하기 위한 콜백 함수.
     */
    public void onCanceled();

    /**
     * 오류 이벤트를 처리하기 위한 콜백 함수.
     */
    public void onError();
}
