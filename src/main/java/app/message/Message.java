/*
 * Models one chat message and the delivery state of each reader, and converts that state to and
 * from flat strings. getReaderAsString and getAttach turn the reader map and the attachment array
 * into comma-joined text, and setReaderFromString and setAttach rebuild them; MessageDatabase uses
 * these to store both in text columns. The two getStateReader overloads derive a STATE_ value from
 * timeserver, the sender id and the reader map. Two messages are equal when their idMsg values
 * match, whatever their other fields hold.
 */
package app.message;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Message {
    public static final int STATE_SEND_WAIT = 0;
    public static final int STATE_SEND_DONE = 1;
    public static final int STATE_RECEIVED_NOREAD = 2;
    public static final int STATE_RECEIVED_READ = 3;

    @Expose
    public String idRoom;

    @Expose
    public String idMsg;

    @Expose
    public String idSender;

    @Expose
    public String text;

    @Expose
    public long timestamp;

    /**
     * Zero means the server has not stamped the message yet, and both getStateReader overloads
     * then answer STATE_SEND_WAIT.
     */
    @Expose
    public long timeserver;

    /**
     * Maps a user id to that user's state number as a decimal string, e.g. "u1" -> "2".
     */
    @Expose
    public HashMap<String, String> stateReader;

    @Expose
    public String[] attach;

    public Message() {
        this.idRoom = "";
        this.idMsg = "";
        this.idSender = "";
        this.text = "";
        this.timestamp = 0;
        this.timeserver = 0;
        stateReader = new HashMap<>();
        attach = new String[]{};
    }

    public Message(String idRoom) {
        this.idRoom = idRoom;
        this.idMsg = "";
        this.idSender = "";
        this.text = "";
        this.timestamp = 0;
        this.timeserver = 0;
        stateReader = new HashMap<>();
        attach = new String[]{};
    }

    /**
     * Converts each reader state to its string form and copies the attachments into a new array. A
     * null readers map or a null attachment array throws NullPointerException.
     */
    public Message(String idRoom, String idMsg,
                   String idSender, String text,
                   long timestamp, Map<String, Integer> readers, String[] lstAttach, long timeserver) {
        this.idRoom = idRoom;
        this.idMsg = idMsg;
        this.idSender = idSender;
        this.text = text;
        this.timestamp = timestamp;
        this.timeserver = timeserver;
        stateReader = new HashMap<>();
        for (Map.Entry<String, Integer> entry : readers.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            stateReader.put(key, value);
        }
        attach = new String[lstAttach.length];
        for (int i = 0; i < lstAttach.length; i++) {
            attach[i] = lstAttach[i];
        }
    }

    /**
     * Joins the entries with commas and adds no trailing separator, e.g. {"a.jpg","b.jpg"} gives
     * "a.jpg,b.jpg"; an empty array gives "".
     */
    public static String getAttach(String[] lstAttach) {
        String ret = "";
        for (String s : lstAttach) {
            if (!ret.equals("")) {
                ret += ",";
            }
            ret += s;
        }
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Message)) {
            return false;
        }
        Message m = (Message) obj;
        return (this.idMsg == null ? m.idMsg == null : this.idMsg.equals(m.idMsg));
    }

    /**
     * Writes key=value pairs joined by commas, in HashMap iteration order, e.g. {u1=3, u2=2}
     * becomes "u1=3,u2=2"; setReaderFromString reverses this.
     */
    public String getReaderAsString() {
        String ret = "";
        for (Map.Entry<String, String> entry : stateReader.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!ret.equals("")) {
                ret += ",";
            }
            ret += key + "=" + value;
        }
        return ret;
    }

    /**
     * The sender always sees its own sent message as read. Any other user gets its stored state,
     * or STATE_SEND_DONE when it has no entry; a non-numeric stored value makes parseInt throw.
     */
    public int getStateReader(String userid) {
        if (timeserver == 0) {
            return STATE_SEND_WAIT;
        }
        if (idSender.equals(userid)) {
            return STATE_RECEIVED_READ;
        } else {
            if (stateReader.containsKey(userid)) {
                return Integer.parseInt(stateReader.get(userid));
            }
        }
        return STATE_SEND_DONE;
    }

    /**
     * For the sender, the result is read only when every listed person has state 3, and received
     * only when every one has state 2. Example: people [a, b] with a=3 and b=2 gives iRead 1 and
     * iReceived 1; neither equals 2, so the result is 1. An empty list makes iRead equal the size,
     * 0, and returns STATE_RECEIVED_READ.
     */
    public int getStateReader(ArrayList<String> Npeople, String userid) {
        if (timeserver == 0) {
            return STATE_SEND_WAIT;
        }
        if (idSender.equals(userid)) {
            int iRead = 0;
            int iReceived = 0;
            for (String key : Npeople) {
                if (!stateReader.containsKey(key)) {
                    // The first person without an entry ends the count, so neither count can reach
                    // the list size and the sender gets STATE_SEND_DONE.
                    break;
                } else {
                    int state = Integer.valueOf(stateReader.get(key));
                    switch (state) {
                        case STATE_RECEIVED_READ:
                            iRead++;
                            break;
                        case STATE_RECEIVED_NOREAD:
                            iReceived++;
                            break;
                    }
                }
            }
            if (iRead == Npeople.size()) {
                return STATE_RECEIVED_READ;
            }
            if (iReceived == Npeople.size()) {
                return STATE_RECEIVED_NOREAD;
            }
            return STATE_SEND_DONE;
        } else {
            if (stateReader.containsKey(userid)) {
                return Integer.parseInt(stateReader.get(userid));
            }
        }
        return STATE_SEND_DONE;
    }

    /**
     * An empty string splits into a one-element array holding "", which getAttach turns back into
     * "".
     */
    public void setAttach(String strAttach) {
        attach = strAttach.split(",");
    }

    public void setReader(String userid, int state) {
        stateReader.put(userid, String.valueOf(state));
    }

    public void setReader(Map<String, String> readers) {
        stateReader.clear();
        for (Map.Entry<String, String> entry : readers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            stateReader.put(key, value);
        }
    }

    /**
     * Builds a fresh map, and a blank string leaves it empty. Each comma part must hold '=', e.g.
     * "u1=3,u2=2" gives {u1="3", u2="2"}. A part without '=' throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setReaderFromString(String readerTxt) {
        stateReader = new HashMap<>();
        if (!readerTxt.trim().equals("")) {
            String[] entry = readerTxt.split(",");
            for (String s : entry) {
                String[] val = s.split("=");
                stateReader.put(val[0], val[1]);
            }
        }
    }

    /**
     * Requires non-null ids, text and reader map, a non-zero timestamp and a non-empty sender. The
     * text may be empty, and timeserver and attach are not checked.
     */
    public boolean validMessage() {
        boolean ret = true;
        try {
            ret = idSender != null;
            ret = ret && idRoom != null;
            ret = ret && stateReader != null;
            ret = ret && timestamp != 0;
            ret = ret && idMsg != null;
            ret = ret && text != null;
            if (ret) {
                ret = !idSender.equals("");
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
}
