package com.pelrelio.core;

import android.content.Context;

/**
 * Keeps the listener of the one connection MainApp binds.
 */
public class ConnectionManager {
    private Listener listener;

    public interface Listener {
    }

    public void connect(Context context, Listener listener) {
        this.listener = listener;
    }
}
