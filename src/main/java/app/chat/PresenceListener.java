package app.chat;

import java.util.ArrayList;

/**
 * 현재 사용자 데이터의 변화에 대한 이벤트를 전달받는 리스너 인터페이스.
 * <ul>
 *     <li>사용자 데이터 변화 처리</li>
 *     <li>리스너 취소 처리</li>
 * </ul>
 */
public interface PresenceListener {

    /** 이름 저장 요청을 보내기 전에 호출되는 메소드*/
    public void onReset();

    /** 사용자 데이터가 로드되었을 때 이름, 마지막 읽은 시각, 채팅 이름 목록을 전달받는 메소드*/
    public void onDataLoaded(ArrayList<String> names, ArrayList<Long> lastReads, ArrayList<String> chatNames);

    /** 데이터 리스너가 취소되었을 때 호출되는 메소드*/
    public void onCanceled();

    /** 이름 저장 요청이 처리되었으나 별도의 콜백이 없을 때 호출되는 메소드*/
    public void onError();
}
