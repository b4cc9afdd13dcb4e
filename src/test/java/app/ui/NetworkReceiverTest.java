package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    private final List<Boolean> seen = new ArrayList<>();
    private final ConnectivityListener listener = new ConnectivityListener() {
        public void onConnectionChanged(boolean isOnline) { seen.add(isOnline); }
    };
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NetworkReceiver.removeListener(listener);
        NetworkReceiver.unregister(context);
    }

    @Test
    public void networkChangesReachTheListeners() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkReceiver.addListener(listener);
        NetworkReceiver.register(context);

        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        assertEquals(List.of(false, true), seen);
    }
}
