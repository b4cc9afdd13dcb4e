package app.push;

/**
 * A notice to show: its kind (also the notification's id), its text, the sender's time (ts) and
 * the server's time (tm).
 */
public class PushPayload {
    public int kind;
    public String text = "";
    public long timestamp;
    public long timeserver;
}
