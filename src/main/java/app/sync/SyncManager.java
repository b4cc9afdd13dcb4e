/*
 * Watches one user's Firebase Realtime Database node, copies each snapshot of it into
 * SettingsStore, and writes single setting changes back to that node. register binds the shared
 * valueListener to the node for a user key and replaces any earlier binding when the key changes;
 * unregister removes the binding once the last SyncListener has left. Each snapshot is read field
 * by field with defaults, mapped onto SettingsStore setters, and its sc child is turned into a
 * JSON list of time slots; afterwards every listener gets onUpdated. The save methods send
 * onReady, write one or a few children, publish a NotificationSync message on success, and finish
 * with onCompleted or a LoginCallback, while putLockMode only fills a caller's update map. The
 * listener list, the bound reference, the user key and the application context are static state
 * shared by all of these, and register has to run first for the methods that read the context.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.ui2.AppListStore;
import app.common.SettingsStore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Every member is static, so each process has one binding and one listener list. UI code pairs
 * register and unregister around its SyncListener and calls the save methods with a user key.
 */
public class SyncManager {
    /**
     * Registered listeners in the order they were added, with no duplicates because register
     * checks contains first. Each dispatch method walks the list while holding its monitor, so
     * listener callbacks run with that lock held, and register or unregister on another thread
     * waits until the callbacks finish.
     */
    private final static Vector<SyncListener> listeners = new Vector<>();
    /**
     * Application context that register stores. onDataChange and most save methods call
     * getApplicationContext on it, so they need register to have run earlier in the process.
     */
    private static Context appContext;

    /**
     * Reference to the node that valueListener is attached to, or null when nothing is bound.
     * register sets it. It is cleared by register when the key changes and by unregister when the
     * list empties, each time after keepSynced(false) and removeEventListener.
     */
    private static DatabaseReference database = null;
    /**
     * Key whose node is currently bound. register compares the new key against it to decide
     * whether to drop the old binding, and unregister resets it together with database.
     */
    private static String userKey = "";

    /**
     * A single static instance is passed to both database.addValueEventListener and database.removeEventListener, so it must stay one
     * shared object; a new instance would not match the one handed over in register.
     */
    private static com.google.firebase.database.ValueEventListener valueListener = new com.google.firebase.database.ValueEventListener() {
        // Runs for every snapshot of the bound node. It reads each field with a default, writes
        // the decoded values to SettingsStore, rebuilds the schedule list from sc, clears the
        // pending-change flags and then sends onUpdated to all listeners. Any exception along the
        // way skips the remaining steps and goes straight to onUpdated.
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                // Last path segment of the watched node, taken from the snapshot. It keys every
                // SettingsStore write below and the pp path, and the static userKey is not read
                // here.
                final String uKey = dataSnapshot.getKey();
                // One list per weekday. sc children 1 to 6 fill dias1 to dias6, and child 0 fills
                // dias7. The lists are then joined into diasTodos from Monday to Sunday.
                ArrayList<String> dias1 = new ArrayList<>();
                ArrayList<String> dias2 = new ArrayList<>();
                ArrayList<String> dias3 = new ArrayList<>();
                ArrayList<String> dias4 = new ArrayList<>();
                ArrayList<String> dias5 = new ArrayList<>();
                ArrayList<String> dias6 = new ArrayList<>();
                ArrayList<String> dias7 = new ArrayList<>();
                ArrayList<String> diasTodos = new ArrayList<>();

                //region Obtener valores
                long ac = 0L;
                // These starting values are the same as the defaults passed to SyncUtils further
                // down, so a missing node and a node with missing fields give the same settings.
                // For example, br starts at -1 and stays -1 in both cases, and la starts at 3,
                // which later clears both lock modes.
                long ca = 1L;
                long ai = 0L;
                long bl = 1L;
                long br = -1L;
                long bs = 128L;
                long bz = 1L;
                String di = "@@";
                long ex = 1L;
                long fi = 1L;
                long in = 0L;
                long it = 1L;
                long ou = 0L;
                long mp = 1L;
                long se = 1L;
                long ub = 1L;
                long vl = -1L;
                long vz = 50L;
                long la = 3L;
                String sa = "";
                long gs = 0L;
                String g1 = "";
                String g2 = "";

                // When getValue() is null, every value keeps its initial value set above. Otherwise each
                // field falls back to the default given in its own getLong or getString call.
                if (dataSnapshot.getValue() != null) {
                    ac = SyncUtils.getLong(dataSnapshot, "ac", 0L);
                    ca = SyncUtils.getLong(dataSnapshot, "ca", 1L);
                    ai = SyncUtils.getLong(dataSnapshot, "ai", 0L);
                    bl = SyncUtils.getLong(dataSnapshot, "bl", 1L);
                    br = SyncUtils.getLong(dataSnapshot, "br", -1L);
                    bs = SyncUtils.getLong(dataSnapshot, "bs", 128L);
                    bz = SyncUtils.getLong(dataSnapshot, "bz", 1L);
                    di = SyncUtils.getString(dataSnapshot, "di", "@@");
                    ex = SyncUtils.getLong(dataSnapshot, "ex", 1L);
                    fi = SyncUtils.getLong(dataSnapshot, "fi", 1L);
                    in = SyncUtils.getLong(dataSnapshot, "in", 0L);
                    it = SyncUtils.getLong(dataSnapshot, "it", 1L);
                    ou = SyncUtils.getLong(dataSnapshot, "ou", 0L);
                    mp = SyncUtils.getLong(dataSnapshot, "mp", 1L);
                    se = SyncUtils.getLong(dataSnapshot, "se", 1L);
                    ub = SyncUtils.getLong(dataSnapshot, "ub", 1L);
                    vl = SyncUtils.getLong(dataSnapshot, "vl", -1L);
                    vz = SyncUtils.getLong(dataSnapshot, "vz", 50L);
                    la = SyncUtils.getLong(dataSnapshot, "la", 3L);
                    // pp is read only to decide whether to make the write below, and it is never
                    // stored in SettingsStore.
                    long pp = SyncUtils.getLong(dataSnapshot, "pp", 0L);
                    sa = SyncUtils.getString(dataSnapshot, "sa", "");
                    // A missing pp or a pp of 0 causes 1 to be written at userPath(uKey) + "pp"
                    // from the database root. Any exception while building or sending that write
                    // is swallowed, so parsing goes on with the fields after it.
                    if (pp == 0L) {
                        try {
                            FirebaseDatabase.getInstance().getReference().child(DatabasePaths.userPath(uKey) + "pp").setValue(1);
                        } catch (Exception exw) {
                            //Nada
                        }
                    }
                    gs = SyncUtils.getLong(dataSnapshot, "gs", 0L);
                    g1 = SyncUtils.getString(dataSnapshot, "g1", "");
                    g2 = SyncUtils.getString(dataSnapshot, "g2", "");
                }
                //endregion

                //region Guardar valores
                final SettingsStore ss = SettingsStore.getInstance(appContext.getApplicationContext());

                // ac picks one of three modes and turns the other selections off. 0 enables and
                // selects mode zero, 1 selects mode one, and 3 selects mode three. Any other
                // value, including 2, changes none of the four mode settings.
                if (ac == 0L) {
                    ss.setModeZeroEnabled(uKey, true);
                    ss.setModeZeroSelected(uKey, 1);
                    ss.setModeOneSelected(uKey, 0);
                    ss.setModeThreeSelected(uKey, 0);
                } else if (ac == 1L) {
                    ss.setModeZeroEnabled(uKey, false);
                    ss.setModeOneSelected(uKey, 1);
                    ss.setModeZeroSelected(uKey, 0);
                    ss.setModeThreeSelected(uKey, 0);
                } else if (ac == 3L) {
                    ss.setModeZeroEnabled(uKey, false);
                    ss.setModeThreeSelected(uKey, 1);
                    ss.setModeZeroSelected(uKey, 0);
                    ss.setModeOneSelected(uKey, 0);
                }

                // la holds two on/off settings in one number. 3 gives time 0 and alert 0, 1 gives
                // time 1 and alert 0, 2 gives time 0 and alert 1, and 0 gives both 1. putLockMode
                // uses the reverse mapping, and values outside 0 to 3 leave both settings
                // unchanged.
                if (la == 3L) {
                    ss.setLockTimeMode(uKey, 0);
                    ss.setLockAlertMode(uKey, 0);
                } else if (la == 1L) {
                    ss.setLockTimeMode(uKey, 1);
                    ss.setLockAlertMode(uKey, 0);
                } else if (la == 2L) {
                    ss.setLockTimeMode(uKey, 0);
                    ss.setLockAlertMode(uKey, 1);
                } else if (la == 0L) {
                    ss.setLockTimeMode(uKey, 1);
                    ss.setLockAlertMode(uKey, 1);
                }

                // Each long is narrowed with an int cast, so a stored value outside the int range
                // wraps around. For example, 4294967297 is stored as 1, and the defaults such as
                // -1 and 128 pass through unchanged.
                ss.setVolumen(uKey, (int) vl);
                ss.setVolumenSave(uKey, (int) vz);
                // Several of these fields are the ones the save methods write. ca comes from
                // saveAppMode, br, bs and bz from saveIntervalBlock, vl and vz from
                // saveIntervalNextTime, and gs, g1 and g2 from saveWallpaper. A save therefore
                // reaches these setters when the next snapshot arrives.
                ss.setWebcam(uKey, (int) ca);
                ss.setAjustes(uKey, (int) se);
                ss.setBt(uKey, (int) bl);
                ss.setAlmaExt(uKey, (int) ex);
                ss.setUsbPc(uKey, (int) ub);
                ss.setMp(uKey, (int) mp);
                ss.setBrillo(uKey, (int) br);
                ss.setBrilloEstado(uKey, (int) bs);
                ss.setBrilloValor(uKey, (int) bz);
                // di, sa, g1 and g2 are strings and are stored as read, with no cast or check.
                ss.setDiffHorano(uKey, di);
                ss.setActiModoAvion(uKey, (int) it);
                ss.setSinInternet(uKey, (int) ai);
                ss.setPermitirTodoInt(uKey, (int) fi);
                ss.setPlannerForGenioraState(uKey, (int) gs);
                ss.setPlannerForGenioraStart(uKey, g1);
                ss.setPlannerForGenioraEnd(uKey, g2);
                // sa holds the text that saveAppMode sends from AppListStore.serializeSelection
                // when mode 0 is chosen.
                ss.setConfSaveApps(uKey, sa);

                // in selects one of four incoming options and sets it to 1 and the other three to
                // 0. 0 selects PermitirLlamadasEnt, 1 PermitirTodoEnt, 2 BloqueWhitelistEnt and 3
                // BloqueoBlacklistEnt. Any other value leaves all four as they were.
                if (in == 0L) {
                    ss.setPermitirLlamadasEnt(uKey, 1);
                    ss.setPermitirTodoEnt(uKey, 0);
                    ss.setBloqueWhitelistEnt(uKey, 0);
                    ss.setBloqueoBlacklistEnt(uKey, 0);
                } else if (in == 1L) {
                    ss.setPermitirTodoEnt(uKey, 1);
                    ss.setPermitirLlamadasEnt(uKey, 0);
                    ss.setBloqueWhitelistEnt(uKey, 0);
                    ss.setBloqueoBlacklistEnt(uKey, 0);
                } else if (in == 2L) {
                    ss.setBloqueWhitelistEnt(uKey, 1);
                    ss.setPermitirTodoEnt(uKey, 0);
                    ss.setPermitirLlamadasEnt(uKey, 0);
                    ss.setBloqueoBlacklistEnt(uKey, 0);
                } else if (in == 3L) {
                    ss.setBloqueoBlacklistEnt(uKey, 1);
                    ss.setPermitirTodoEnt(uKey, 0);
                    ss.setBloqueWhitelistEnt(uKey, 0);
                    ss.setPermitirLlamadasEnt(uKey, 0);
                }

                if (ou == 0L) {
                    ss.setPermitirLlamadasSal(uKey, 1);
                    ss.setPermitirTodoSal(uKey, 0);
                    ss.setBloqueWhitelistSal(uKey, 0);
                    ss.setBloqueoBlacklistSal(uKey, 0);
                } else if (ou == 1L) {
                    ss.setPermitirTodoSal(uKey, 1);
                    ss.setBloqueWhitelistSal(uKey, 0);
                    ss.setBloqueoBlacklistSal(uKey, 0);
                    ss.setPermitirLlamadasSal(uKey, 0);
                } else if (ou == 2L) {
                    ss.setBloqueWhitelistSal(uKey, 1);
                    ss.setPermitirTodoSal(uKey, 0);
                    ss.setBloqueoBlacklistSal(uKey, 0);
                    ss.setPermitirLlamadasSal(uKey, 0);
                } else if (ou == 3L) {
                    ss.setBloqueoBlacklistSal(uKey, 1);
                    ss.setPermitirLlamadasSal(uKey, 0);
                    ss.setBloqueWhitelistSal(uKey, 0);
                    ss.setPermitirTodoSal(uKey, 0);
                }
                //endregion

                //region Convertir +sc a Días
                final DataSnapshot alerts = dataSnapshot.child("sc");

                //Lunes
                for (DataSnapshot entry : alerts.child("1").getChildren()) {
                    // Each child of sc/1 is kept only if its value is a Long greater than zero.
                    // Null values are skipped, and a non-Long value such as a decimal, which the
                    // database returns as a Double, makes the cast throw, so only that entry is
                    // dropped. Zero and negative numbers are ignored.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L)
                                dias1.add(DatabasePaths.formatTimeSlot(mins, "Lun"));
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }
                //Martes
                for (DataSnapshot entry : alerts.child("2").getChildren()) {
                    // Same rule as Monday, applied to sc/2 with the Mar label.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L)
                                dias2.add(DatabasePaths.formatTimeSlot(mins, "Mar"));
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }
                //Miércoles
                for (DataSnapshot entry : alerts.child("3").getChildren()) {
                    // Same rule, applied to sc/3 with the Mie label.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L)
                                dias3.add(DatabasePaths.formatTimeSlot(mins, "Mie"));
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }
                //Jueves
                for (DataSnapshot entry : alerts.child("4").getChildren()) {
                    // Same rule, applied to sc/4 with the Jue label.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L)
                                dias4.add(DatabasePaths.formatTimeSlot(mins, "Jue"));
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }
                //Viernes
                for (DataSnapshot entry : alerts.child("5").getChildren()) {
                    // Same rule, applied to sc/5 with the Vie label.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L)
                                dias5.add(DatabasePaths.formatTimeSlot(mins, "Vie"));
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }
                //Sábado
                for (DataSnapshot entry : alerts.child("6").getChildren()) {
                    // Same rule, applied to sc/6 with the Sab label.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L)
                                dias6.add(DatabasePaths.formatTimeSlot(mins, "Sab"));
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }
                //Domingo
                for (DataSnapshot entry : alerts.child("0").getChildren()) {
                    // Sunday is read from sc/0 but handled last, so its slots go to the end of
                    // diasTodos. The extra inner try covers only the formatTimeSlot call.
                    if (entry.getValue() != null) {
                        try {
                            final Long mins = (Long) entry.getValue();
                            if (mins > 0L) {
                                try {
                                    dias7.add(DatabasePaths.formatTimeSlot(mins, "Dom"));
                                } catch (Exception ex1) {
                                    //Nada
                                }
                            }
                        } catch (Exception ex1) {
                            //Ignorar
                        }
                    }
                }

                // The lists are joined in order, and each day keeps the order of its snapshot
                // children. For example, Monday slots [a, b] and Sunday slots [c] give [a, b, c],
                // and a day with no kept entries adds nothing.
                for (int i = 0; i < dias1.size(); i++) {
                    diasTodos.add(dias1.get(i));
                }

                for (int i = 0; i < dias2.size(); i++) {
                    diasTodos.add(dias2.get(i));
                }

                for (int i = 0; i < dias3.size(); i++) {
                    diasTodos.add(dias3.get(i));
                }

                for (int i = 0; i < dias4.size(); i++) {
                    diasTodos.add(dias4.get(i));
                }

                for (int i = 0; i < dias5.size(); i++) {
                    diasTodos.add(dias5.get(i));
                }

                for (int i = 0; i < dias6.size(); i++) {
                    diasTodos.add(dias6.get(i));
                }

                for (int i = 0; i < dias7.size(); i++) {
                    diasTodos.add(dias7.get(i));
                }
                //endregion

                //region Guardar días a configuración
                String json = (new com.google.gson.GsonBuilder()).create().toJson(diasTodos);
                // Gson writes diasTodos as a JSON array of the formatted strings, which is [] when
                // no slot was kept. The stored schedule is cleared first and then replaced, and
                // the day count is always set to 7 no matter how many days have slots.
                ss.setScheduleJson(uKey, "");
                ss.setScheduleJson(uKey, json);
                ss.setScheduleDayCount(uKey, 7);

                // These lines run only when nothing above has thrown. If parsing fails partway,
                // the five pending-change flags keep their earlier values.
                ss.setFirstPendingChange(uKey, false);
                ss.setSecondPendingChange(uKey, false);
                ss.setThirdPendingChange(uKey, false);
                ss.setFourthPendingChange(uKey, false);
                ss.setFifthPendingChange(uKey, false);
                //endregion

                SyncManager.dispatchDataLoaded();
            } catch (Exception ex) {
                // Listeners hear onUpdated even when parsing stops partway, so the stored
                // settings may be only partly updated.
                SyncManager.dispatchDataLoaded(); //Notificar para actualizar
            }
        }

        // Called when the database cancels the listener, for example after a permission error. It
        // forwards onCanceled to every listener. The static database field is not cleared, so a
        // later register with the same key goes to the already-bound branch.
        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseFault) {
            try {
                notifyCanceled();
            } catch (Exception ex) {
                //Nada
            }
        }
    };

    /**
     * Adds listener once and makes sure valueListener is bound to the node for uKey. A key
     * different from the bound one detaches the old node first, so only one node is observed at a
     * time. Listeners added under the earlier key stay in the list and hear the new key's updates.
     * Any exception is swallowed, and state stays as far as it had got.
     */
    public static void register(final Context context, final String uKey, boolean loadCurrent, final SyncListener listener) {
        try {
            SyncUtils.init(context);
            // The application context is stored before the lock is taken, and it is stored instead
            // of the caller's context.
            appContext = context.getApplicationContext();

            synchronized (listeners) {
                // Example: with key A bound, register with key B turns off syncing for A's
                // reference, removes valueListener from it and sets database to null, so the block
                // below binds B. Registering A again changes nothing here.
                if (!userKey.equals(uKey)) { //Si cambiaron de usuario, remover
                    if (database != null) {
                        database.keepSynced(false);
                        database.removeEventListener(valueListener);
                        database = null;
                    }
                    userKey = uKey;
                }

                // Vector.contains compares with equals, so a listener registered twice is kept
                // once and gets each event only once.
                if (!listeners.contains(listener))
                    listeners.addElement(listener);

                // On a fresh bind, listeners hear onUpdated only after valueListener runs, and
                // loadCurrent has no effect. When already bound, loadCurrent gives only this
                // listener an immediate onUpdated for the settings already stored.
                if (database == null) {
                    // The reference is built from the static userKey, which has just been set to
                    // uKey. keepSynced(true) keeps this node synced locally while it is bound, and
                    // every detach path calls keepSynced(false) before dropping it.
                    database = DatabasePaths.userReference(userKey);
                    database.addValueEventListener(valueListener);
                    database.keepSynced(true);
                } else {
                    if (loadCurrent)
                        listener.onUpdated();
                }
            }
        } catch (Exception ex) {
            //Nada
        }
    }

    /**
     * Removes listener. When the list becomes empty and a node is bound, the node is detached and
     * userKey is reset, so the next register binds again from scratch. Removing a listener that
     * was never added only runs the empty check, and listeners that remain keep the binding alive.
     */
    public static void unregister(final SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0 && database != null) {
                    database.keepSynced(false);
                    database.removeEventListener(valueListener);
                    database = null;
                    userKey = "";
                }
            }
        } catch (Exception ex) {
            //Nada
        }
    }

    //region Notificar resultado
    static void notifyCanceled() {
        // Package-level entry point called from valueListener.onCancelled. It only forwards to
        // dispatchCanceled.
        SyncManager.dispatchCanceled();
    }

    /**
     * Package-level entry point that the save callbacks use on success and on failure. It forwards
     * to dispatchSaveFinished, which sends onCompleted to every listener.
     */
    static void notifySaveFinished() {
        SyncManager.dispatchSaveFinished();
    }

    /**
     * Sends onReady to every listener while holding the list lock. The try wraps the whole loop,
     * so if one listener throws, the listeners after it get nothing for this event. The other
     * three dispatch methods follow the same rule.
     */
    private static void dispatchSaveStarted() {
        try {
            synchronized (listeners) {
                final Enumeration<SyncListener> enumListeners = listeners.elements();
                while (enumListeners.hasMoreElements()) {
                    final SyncListener listener = enumListeners.nextElement();
                    listener.onReady();
                }
            }
        } catch (Exception ex) {
            //Nada
        }
    }

    /**
     * Sends onUpdated to every listener. valueListener calls it once per snapshot, on both the
     * success path and the failure path.
     */
    private static void dispatchDataLoaded() {
        try {
            synchronized (listeners) {
                final Enumeration<SyncListener> enumListeners = listeners.elements();
                while (enumListeners.hasMoreElements()) {
                    final SyncListener listener = enumListeners.nextElement();
                    listener.onUpdated();
                }
            }
        } catch (Exception ex) {
            //Nada
        }
    }

    /**
     * Sends onCompleted to every listener, and it is the last step of each save that has no
     * LoginCallback.
     */
    private static void dispatchSaveFinished() {
        try {
            synchronized (listeners) {
                final Enumeration<SyncListener> enumListeners = listeners.elements();
                while (enumListeners.hasMoreElements()) {
                    final SyncListener listener = enumListeners.nextElement();
                    listener.onCompleted();
                }
            }
        } catch (Exception ex) {
            //Nada
        }
    }

    /**
     * Sends onCanceled to every listener, and only notifyCanceled reaches it.
     */
    private static void dispatchCanceled() {
        try {
            synchronized (listeners) {
                final Enumeration<SyncListener> enumListeners = listeners.elements();
                while (enumListeners.hasMoreElements()) {
                    final SyncListener listener = enumListeners.nextElement();
                    listener.onCanceled();
                }
            }
        } catch (Exception ex) {
            //Nada
        }
    }
    //endregion

    //region Guardar ajustes
    public static void saveInterval(final String uKey, int newInterval) {
        // Every save follows the same pattern. onReady comes first, then exactly one
        // onCompleted, whether the write succeeds, fails, or throws before it is sent.
        try {
            dispatchSaveStarted();

            // appContext must already be set by register. If it is null this line throws, and the
            // catch reports onCompleted without any write being made.
            SettingsStore.getInstance(appContext.getApplicationContext());
            // Writes only the ai child of the user's node. On success, a NotificationSync message
            // with code 5 and the current AuthManager id is published before onCompleted is sent.
            // On failure, onCompleted is sent and no message is published.
            DatabasePaths.userReference(uKey).child("ai").setValue(newInterval).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    /**
     * Same flow as saveInterval, writing the bl child. It also reads appContext first, so it needs
     * register to have run.
     */
    public static void saveIntervalBanner(final String uKey, int newIntervalBannerEnabled) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            DatabasePaths.userReference(uKey).child("bl").setValue(newIntervalBannerEnabled).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    /**
     * Writes br, bs and bz in one multi-path updateChildren call from the database root, so they
     * change together or not at all. The call does not read appContext.
     */
    public static void saveIntervalBlock(final String uKey, int newIntervalBlock, int newIntervalBlockMask, int newIntervalEnabled) {
        try {
            dispatchSaveStarted();

            Map<String, Object> updates = new HashMap<>();

            updates.put(DatabasePaths.userPath(uKey) + "br", newIntervalBlock);
            // bs is sent only for a positive mask. For example, the arguments (10, 0, 1) send
            // br=10 and bz=1 and leave the stored bs unchanged.
            if (newIntervalBlockMask > 0)
                updates.put(DatabasePaths.userPath(uKey) + "bs", newIntervalBlockMask);
            updates.put(DatabasePaths.userPath(uKey) + "bz", newIntervalEnabled);

            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    /**
     * When callback is given, it replaces onCompleted: listeners still get onReady but
     * never a matching onCompleted. The code value is passed through to notifyChange as given.
     */
    public static void saveInMode(final String uKey, int newInMode, final LoginCallback callback, final int code) {
        try {
            dispatchSaveStarted();

            // Writes only the in child, whose value onDataChange later decodes into the four Ent
            // settings. On success, the message is published before execute is called. On failure
            // or an exception, no message is sent and isSkipped is called.
            DatabasePaths.userReference(uKey).child("in").setValue(newInMode).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, code, AuthManager.getCurrentId(), "");
                    if (callback != null)
                        callback.execute();
                    else
                        SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.isSkipped();
                    else
                        SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            if (callback != null)
                callback.isSkipped();
            else
                dispatchSaveFinished();
        }
    }

    /**
     * Same flow as saveInMode, writing the ou child. A non-null callback gets execute or isSkipped
     * in place of onCompleted, and it does not read appContext.
     */
    public static void saveOutMode(final String uKey, int newOutMode, final LoginCallback callback, final int code) {
        try {
            dispatchSaveStarted();

            DatabasePaths.userReference(uKey).child("ou").setValue(newOutMode).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, code, AuthManager.getCurrentId(), "");
                    if (callback != null)
                        callback.execute();
                    else
                        SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.isSkipped();
                    else
                        SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            if (callback != null)
                callback.isSkipped();
            else
                dispatchSaveFinished();
        }
    }

    public static void saveAppMode(final String uKey, int newAppMode) {
        try {
            // This is created before onReady. If construction throws, listeners get
            // onCompleted without a preceding onReady.
            final AppListStore appList = new AppListStore(appContext, uKey);

            dispatchSaveStarted();

            final Map<String, Object> updates = new HashMap<>();
            updates.put(DatabasePaths.userPath(uKey) + "ca", newAppMode);
            // For mode 0, the serialized AppListStore selection is also sent as sa, and
            // FirebaseSync.putStatusFromPrefs adds its entries. Any other mode uses
            // FirebaseSync.putStatus instead. Both helpers add to the same map, so all entries go
            // out in one updateChildren call.
            if (newAppMode == 0) {
                // If serializeSelection or either FirebaseSync helper throws, nothing is written
                // and the catch sends onCompleted after the onReady that has already gone out.
                final String serializedApps = appList.serializeSelection();
                updates.put(DatabasePaths.userPath(uKey) + "sa", serializedApps);
                FirebaseSync.putStatusFromPrefs(uKey, updates, appList);
            } else {
                FirebaseSync.putStatus(uKey, updates, appList);
            }

            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveIntervalTime(final String uKey, int newIntervalTime) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            // Same flow as saveInterval, writing the it child, which onDataChange stores through
            // setActiModoAvion.
            DatabasePaths.userReference(uKey).child("it").setValue(newIntervalTime).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveIntervalDays(final String uKey, String newIntervalDays) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            // Same flow as saveInterval, writing di as the given string with no check.
            // onDataChange reads it back with SyncUtils.getString.
            DatabasePaths.userReference(uKey).child("di").setValue(newIntervalDays).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveIntervalExtendedHours(final String uKey, int newIntervalExtendedHours) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            // Same flow as saveInterval, writing the ex child.
            DatabasePaths.userReference(uKey).child("ex").setValue(newIntervalExtendedHours).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    /**
     * This has the same callback rule as saveInMode. A non-null callback receives the result, and
     * listeners never get onCompleted.
     */
    public static void saveFirewallMode(final String uKey, int newFirewallMode, final LoginCallback callback, final int code) {
        try {
            dispatchSaveStarted();

            // Writes only the fi child. The message uses the caller's code, and on failure or an
            // exception the callback gets isSkipped and no message is sent.
            DatabasePaths.userReference(uKey).child("fi").setValue(newFirewallMode).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, code, AuthManager.getCurrentId(), "");
                    if (callback != null)
                        callback.execute();
                    else
                        SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.isSkipped();
                    else
                        SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            if (callback != null)
                callback.isSkipped();
            else
                dispatchSaveFinished();
        }
    }

    /**
     * Adds only the la entry to the caller's map, and nothing is written or dispatched until the
     * caller sends that map. Any non-zero argument counts as 1, so (0,0) gives 3, (0,1) gives 2,
     * (1,0) gives 1 and (1,1) gives 0. This is the reverse of the la decoding in onDataChange.
     */
    public static void putLockMode(Map<String, Object> updates, String uKey, int lockTimeMode, int lockAlertMode) {
        int mode;

        if (lockTimeMode == 0) {
            mode = (lockAlertMode == 0)
                    ? 3
                    : 2;
        } else {
            mode = (lockAlertMode == 0)
                    ? 1
                    : 0;
        }

        // A failure to build the path or to add to the map, such as a null map, is swallowed, and
        // the map is left without la.
        try {
            updates.put(DatabasePaths.userPath(uKey) + "la", mode);
        } catch (Exception ex) {
            //Nada
        }
    }

    public static void saveUnblockAlerts(final String uKey, int newUnblockAlerts) {
        try {
            dispatchSaveStarted();

            // Same flow as saveInterval, writing the ub child. It does not read appContext.
            DatabasePaths.userReference(uKey).child("ub").setValue(newUnblockAlerts).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveMode(final String uKey, int newMode) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            // Writes ac. onDataChange turns this value into the three mode selections, and only 0,
            // 1 and 3 change anything there.
            DatabasePaths.userReference(uKey).child("ac").setValue(newMode).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveWallpaper(final String uKey, int newWallpaperStyle, String wallpaperFile1, String wallpaperFile2) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());

            Map<String, Object> updates = new HashMap<>();
            // gs, g1 and g2 are sent together in one updateChildren call. On success, message code
            // 8 is published instead of the 5 used by the other fixed-code saves.
            updates.put(DatabasePaths.userPath(uKey) + "gs", newWallpaperStyle);
            updates.put(DatabasePaths.userPath(uKey) + "g1", wallpaperFile1);
            updates.put(DatabasePaths.userPath(uKey) + "g2", wallpaperFile2);

            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 8, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void savePauseForFullChoice(final String uKey, int newPauseForFullChoice) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            // Same flow as saveInterval, writing the mp child.
            DatabasePaths.userReference(uKey).child("mp").setValue(newPauseForFullChoice).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveTimeToBlockLauncher(final String uKey, int newTimeToBlockLauncher) {
        try {
            dispatchSaveStarted();

            SettingsStore.getInstance(appContext.getApplicationContext());
            // Same flow as saveInterval, writing the se child.
            DatabasePaths.userReference(uKey).child("se").setValue(newTimeToBlockLauncher).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }

    public static void saveIntervalNextTime(final String uKey, int newIntervalNextTime, int newIntervalExtendedInMinutes) {
        try {
            dispatchSaveStarted();

            Map<String, Object> updates = new HashMap<>();

            // vl is always sent, and vz only when newIntervalExtendedInMinutes is positive, both
            // in one updateChildren call. For example, (30, 0) sends only vl=30 and keeps the
            // stored vz.
            updates.put(DatabasePaths.userPath(uKey) + "vl", newIntervalNextTime);
            if (newIntervalExtendedInMinutes > 0)
                updates.put(DatabasePaths.userPath(uKey) + "vz", newIntervalExtendedInMinutes);

            FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    NotificationSync.publishMessage(uKey, 5, AuthManager.getCurrentId(), "");
                    SyncManager.notifySaveFinished();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SyncManager.notifySaveFinished();
                }
            });
        } catch (Exception ex) {
            dispatchSaveFinished();
        }
    }
    //endregion
}
