package menu;

import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;

/**
 * Receives the call list that SettingsStore.forwardCalls hands on.
 */
public interface CallsListener {
    void onCallsReceived(ArrayList<DataCall> calls);
}
