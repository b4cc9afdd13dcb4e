package app.sync;

import android.app.Activity;
import android.content.Context;

import com.pelrelio.genio.R;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.PhoneNotification;

import app.common.SettingsStore;
import app.ui.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Per-device cache of phone notifications. The list is stored as one serialized value in
 * SettingsStore under deviceKey, next to the timestamp of the last entry handed out by nextUnseen.
 */
public class NotificationCache {


    // * ************************  MIEMBROS ***************************** *

    private String deviceKey;

    private SettingsStore prefs = null;

    /**
     * Never null after construction. It is re-sorted after every add, and nextUnseen scans it from
     * the end.
     */
    private ArrayList<PhoneNotification> notifications;

    /**
     * Timestamp of the newest entry already returned by nextUnseen. 0 means none has been
     * returned, so any positive timestamp counts as unseen.
     */
    private long lastTimestamp = 0;


    // * ************************  CONSTRUCTORES ***************************** *

    public NotificationCache(Context context, String deviceKey) {
        super();
        this.prefs = SettingsStore.getInstance(context);
        this.deviceKey = deviceKey;

        // Start from an empty list so the field is non-null even if the load below throws before
        // assigning it.
        this.notifications = new ArrayList<PhoneNotification>();
        try {
            this.notifications = (ArrayList<PhoneNotification>)
                    new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(prefs.getHijoNotif(deviceKey), new com.google.gson.reflect.TypeToken<ArrayList<PhoneNotification>>() {}.getType());
            // The deserializing call can yield null, so fall back to an empty list.
            if (this.notifications == null) {
                this.notifications = new ArrayList<PhoneNotification>();
            }

            this.lastTimestamp = prefs.getHijoNotifUltima(deviceKey);

            // Runs before anything reads the entries, so message, parent uid and key are never
            // null afterwards.
            sanitize();
        }
        catch (Exception ignored) {
            // Any failure while loading starts an empty cache with lastTimestamp 0. Stored data is
            // only overwritten on the next save.
            this.notifications = new ArrayList<PhoneNotification>();
            this.lastTimestamp = 0;
        }
    }


    // * ************************  METODOS DE CLASE ***************************** *

    private void sanitize(){

        for (PhoneNotification not : this.notifications){

            if (not.getMessage() == null){
                not.setMessage("");
            }

            if (not.getParentUid() == null){
                not.setParentUid("");
            }

            if (not.getKey() == null){
                not.setKey("");
            }

        }



    }

    /**
     * True when the timestamp is more than one hour before now. With now at 10:00, an entry from
     * 08:59 is expired and one from 09:30 is not. Exactly one hour earlier is not expired, because
     * after() is strict.
     */
    public static boolean isExpired(long timestamp){


        Date notifDate = SyncUtils.toDate(timestamp);
        Date expirationLimit = new Date();
        // 1000*60*60 = 3,600,000 ms, one hour, which fits in an int.
        expirationLimit.setTime(expirationLimit.getTime() - 1000*60*60); //Una última hora

        return expirationLimit.after(notifDate);
    }

    /**
     * Serializes the whole list and replaces the stored value. Failures are swallowed, so memory
     * and storage can diverge.
     */
    private void save(){
        try {
            sanitize();

            String filterCode = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this.notifications);
            prefs.setHijoNotif(this.deviceKey, filterCode);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Builds a localized text for the notification's action and shows it with
     * UiHelper.showMessage. A null notification, an action code outside 1..11, or any exception
     * shows nothing.
     */
    public static void showNotification(Activity activity, Context context, String deviceKey, PhoneNotification phoneNotif) {

        if (phoneNotif != null){
            try {
                ParentList parents = new ParentList(context, deviceKey);
                ParentData padre = parents.getParentByUid(phoneNotif.getParentUid());

                int accion = phoneNotif.getAction();
                String nombrepadre = context.getString(R.string.other_parent);
                boolean soyyo = false;

                // An unknown parent uid keeps the other_parent label. A uid equal to the session's
                // current uid switches to the "you" strings and the you_parent label.
                if (padre != null){
                    nombrepadre = padre.name;
                    if (padre.uid.equals(AuthManager.getCurrentId())) {
                        soyyo = true;
                        nombrepadre = context.getString(R.string.you_parent);
                    }
                }

                String msgPadre = nombrepadre;
                String mensaje = "";

                // Actions 1 and 2 use the activate/deactivate strings with listentome. Actions
                // 3..11 use notif_change, with the name of the changed section as the second
                // argument.
                switch (accion){
                    case 1:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_activate_you, msgPadre, context.getString(R.string.listentome));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_activate, msgPadre,  context.getString(R.string.listentome));
                        }
                        break;
                    case 2:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_deactivate_you, msgPadre,  context.getString(R.string.listentome));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_deactivate, msgPadre,  context.getString(R.string.listentome));
                        }
                        break;
                    case 3:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.modesofuse));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.modesofuse));
                        }
                        break;
                    case 4:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.apps));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.apps));
                        }
                        break;
                    case 5:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.configuracion));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.configuracion));
                        }
                        break;
                    case 6:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.llamadas));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.llamadas));
                        }
                        break;
                    case 7:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.sos));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.sos));
                        }
                        break;
                    case 8:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.horario));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.horario));
                        }
                        break;
                    case 9:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.ajustesavanzados));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.ajustesavanzados));
                        }
                        break;
                    case 10:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.filtrodeinternet));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.filtrodeinternet));
                        }
                        break;
                    case 11:
                        if (soyyo){
                            mensaje = context.getString(R.string.notif_change_you, msgPadre,  context.getString(R.string.brujula));
                        }
                        else {
                            mensaje = context.getString(R.string.notif_change, msgPadre,  context.getString(R.string.brujula));
                        }
                        break;
                }


                // mensaje is still "" here for action codes that have no case.
                if (!mensaje.equals("")){
                    UiHelper.showMessage(activity, mensaje);
                }
            }
            catch (Exception ignored) {
            }
        }


    }


    // * ************************  METODOS PUBLICOS ***************************** *

    public void add(String parentUid, long timestamp, int action, String message, String key){
        try {
            PhoneNotification ntHijo = new PhoneNotification(parentUid, timestamp, action, message, key);
            this.notifications.add(ntHijo);

            //Se ordenan las notificaciones
            Collections.sort(this.notifications);
            // Saved after sorting, so the stored list keeps the sorted order.
            save();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Empties the list and storage. lastTimestamp is kept, so entries added later with older
     * timestamps will not count as unseen.
     */
    public void clear(){
        try {
            this.notifications.clear();
            save();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Scans from the end and returns the first entry newer than lastTimestamp, then moves the mark
     * to it and persists it. Entries at or below the new mark are never returned afterwards.
     */
    public PhoneNotification nextUnseen(){

        for (int x = this.notifications.size() - 1; x >= 0; x--){
            PhoneNotification not = this.notifications.get(x);
            long timestamp = not.getTimestamp();

            if (timestamp > this.lastTimestamp){
                this.lastTimestamp = timestamp;
                prefs.setHijoNotifUltima(this.deviceKey, timestamp);
                return not;
            }
        }
        // Reached when the list is empty or nothing is newer than lastTimestamp.
        return null;
    }

    /**
     * Shows at most one notification per call. It is marked seen by nextUnseen even if showing it
     * fails.
     */
    public void showLatest(final Activity activity) {
        PhoneNotification not = nextUnseen();
        if (not != null){
            showNotification(activity, activity.getApplicationContext(), this.deviceKey, not);
        }
    }

}
