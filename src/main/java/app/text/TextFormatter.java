package app.text;

/**
 * Turns a chat message's text into the form kept in the database ("tx") and back, keyed by the
 * sender's id: the low five bits of each character are flipped with those of the matching
 * character of the id (the id repeats), so the same call with the same sender gives the text back.
 * An empty sender id leaves the text as it is.
 */
public class TextFormatter {

    public static String formatOutgoing(String senderId, String text) {
        return flip(senderId, text);
    }

    public static String formatIncoming(String senderId, String tx) {
        return flip(senderId, tx);
    }

    private static String flip(String key, String text) {
        if (key.isEmpty()) return text;
        char[] out = text.toCharArray();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key.charAt(i % key.length()) & 0x1F;
        }
        return new String(out);
    }
}
