package app.sync;

import java.io.Serializable;

/**
 * A settings category kept in SettingsStore (Java serialization): its key, which filter entries
 * name as "#key", and the title shown for it.
 */
public class LocalizedName implements Serializable {
    public String name;

    public String getDisplayTitle() {
        return name;
    }
}
