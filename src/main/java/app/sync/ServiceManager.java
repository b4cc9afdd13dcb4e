package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Vector;

import sync.ServiceListener;

/**
 * The parent's session while signed in: a main-thread Handler, a worker thread, and the
 * subscriptions no screen starts (parent profile and device list, each device's node, change
 * notices). Screens hear SyncCallback: onChanged(connected), onCompleted = session closed,
 * onFailed = device data or selection changed (refresh). The launcher hears ServiceListener:
 * onReady once the profile is loaded, onUpdate when device data arrives.
 */
public class ServiceManager implements AuthListener {
    private static final String LAUNCHER = "com.pelrelio.parent.register.SplashPhoneKid";
    private static ServiceManager instance;
    private static boolean autoUpdate;
    private static boolean unlocked;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HandlerThread workThread;
    private Handler workHandler;
    private final Vector<SyncCallback> callbacks = new Vector<>();
    private final Vector<ServiceListener> serviceListeners = new Vector<>();
    private boolean running;
    private boolean profileLoaded;
    private boolean readyOnDevices;
    private DatabaseReference connectedRef;
    private String notifiedState;

    private final ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            boolean connected = Boolean.TRUE.equals(snapshot.getValue());
            for (ServiceListener l : new Vector<>(serviceListeners)) l.onConnectionChanged(connected);
            for (SyncCallback c : new Vector<>(callbacks)) c.onChanged(connected);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    private final SyncListener profileListener = new SyncListener() {
        public void onReady() { }
        public void onCompleted() { }
        public void onCanceled() { }
        public void onUpdated() {
            // UserProfileSync has just written the device list (PhoneList.setDevices).
            syncDevices(false);
            if (!profileLoaded) {
                profileLoaded = true;
                for (ServiceListener l : new Vector<>(serviceListeners)) l.onReady();
            } else if (autoUpdate) {
                checkAndNotify();
            }
        }
    };

    private final SyncListener deviceListener = new SyncListener() {
        public void onReady() { }
        public void onCompleted() { }
        public void onCanceled() { }
        public void onUpdated() {
            for (ServiceListener l : new Vector<>(serviceListeners)) l.onUpdate();
            if (autoUpdate) checkAndNotify();   // a device's own data (its name, its link) changed
            if (readyOnDevices) {
                readyOnDevices = false;
                for (ServiceListener l : new Vector<>(serviceListeners)) l.onReady();
            }
        }
    };

    public ServiceManager(Context context) {
        this.context = context.getApplicationContext();
        SyncUtils.init(this.context);
        instance = this;
        AuthManager.addListener(this.context, this);
        if (AuthManager.isLoggedIn()) startSession();
    }

    public static ServiceManager getInstance(Context context) {
        return instance;
    }

    /** The running session; with none (signed out) the user is sent back to the launcher. */
    public static ServiceManager getInstanceOrRedirect(Activity activity) {
        if (instance == null && AuthManager.isLoggedIn()) new ServiceManager(activity);
        if (instance == null) {
            activity.startActivity(launcher(activity));
            activity.finish();
        }
        return instance;
    }

    /** The launcher, opened as a new task in place of every screen. */
    private static Intent launcher(Context context) {
        return new Intent().setClassName(context, LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static void startJob(Context context) {
        if (instance == null && AuthManager.isLoggedIn()) new ServiceManager(context);
    }

    /** When on, profile changes after the first load make the screens refresh (onFailed). */
    public static void setAutoUpdate(boolean on) {
        autoUpdate = on;
    }

    public static void setUnlocked(boolean on) {
        unlocked = on;
    }

    public boolean isRunning() {
        return running;
    }

    private void startSession() {
        if (running) return;
        running = true;
        profileLoaded = false;
        UserProfileSync.register(context, true, profileListener);
        SettingSync.addListener(context, deviceListener);
        syncDevices(false);
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener);
    }

    private void stopSession() {
        if (!running) return;
        running = false;
        UserProfileSync.unregister(profileListener);
        SettingSync.removeListener(deviceListener);
        SettingSync.updatePaths(context, new java.util.ArrayList<String>());
        NotificationSync.updateSubscriptions(context, new java.util.ArrayList<String>());
        if (connectedRef != null) connectedRef.removeEventListener(connectedListener);
        connectedRef = null;
    }

    /** Watches the node and the change notices of every device of the list; with readyAfter, onReady follows the next device data. */
    public void syncDevices(boolean readyAfter) {
        readyOnDevices = readyOnDevices || readyAfter;
        java.util.ArrayList<String> devices = new PhoneList(context).getDevices();
        SettingSync.updatePaths(context, devices);
        NotificationSync.updateSubscriptions(context, devices);
    }

    /** Screens hear onFailed only when what they rebuild from (selection, devices, parents, names, link) changed. */
    public void checkAndNotify() {
        handler.post(new Runnable() {
            public void run() {
                app.common.SettingsStore prefs = app.common.SettingsStore.getInstance(context);
                String state = PhoneList.SELECTED + "|" + prefs.getArrayDispositivos() + "|"
                        + prefs.getListaPadresHijo(PhoneList.SELECTED) + "|" + prefs.getPadreNombre() + "|"
                        + prefs.getHijoNombre(PhoneList.SELECTED) + "|" + prefs.isConectado(PhoneList.SELECTED);
                if (state.equals(notifiedState)) return;
                notifiedState = state;
                for (SyncCallback c : new Vector<>(callbacks)) c.onFailed();
            }
        });
    }

    public void addListener(SyncCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeListener(SyncCallback callback) {
        callbacks.remove(callback);
    }

    public void addListener(ServiceListener listener) {
        if (!serviceListeners.contains(listener)) serviceListeners.add(listener);
    }

    public void removeListener(ServiceListener listener) {
        serviceListeners.remove(listener);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void ensureWorkThread() {
        if (workThread == null) {
            workThread = new HandlerThread("ServiceManager");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
    }

    public void postWork(Runnable r) {
        ensureWorkThread();
        workHandler.post(r);
    }

    /** Ends this session after it closed (signed out): subscriptions and worker stop, and the launcher opens. */
    public void restartAtLauncher() {
        if (instance != this) return;
        instance = null;
        stopSession();
        AuthManager.removeListener(this);
        if (workThread != null) workThread.quit();
        workThread = null;
        context.startActivity(launcher(context));
    }

    @Override
    public void onLoggedIn() {
        startSession();
    }

    @Override
    public void onLoggedOut() {
        // A failed sign-in (a wrong PIN) leaves the account signed in: only a real sign-out ends the session.
        if (!running || AuthManager.isLoggedIn()) return;
        stopSession();
        for (SyncCallback c : new Vector<>(callbacks)) c.onCompleted();
    }

    @Override
    public void onAuthStateChanged() {
    }
}
