package app.message;

/**
 * One row of the chat profile page: a label, its value and an icon.
 */
public class InfoItem {
    private final String label;
    private final String value;
    private final int icon;

    public InfoItem(String label, String value, int icon) {
        this.label = label;
        this.value = value;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getIcon() {
        return icon;
    }
}
