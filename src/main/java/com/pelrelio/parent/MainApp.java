/*
 * Application subclass that gives static access to itself and to its application context, both set
 * in onCreate and null before it runs. It owns one ConnectionManager, which bind connects with a
 * caller's listener. Startup runs the app initializer first and then applies the default
 * configuration.
 */
package com.pelrelio.parent;

import android.content.Context;

import init.AppInitializer;

import com.pelrelio.core.ConnectionManager;

import config.ConfigManager;

import base.BaseApplication;

import app.sync.AuthManager;

public class MainApp extends BaseApplication {
    private static MainApp instance=null;
    private static Context appContext=null;
    private ConnectionManager connectionManager=new ConnectionManager();
    public static MainApp getInstance(){
        return instance;
    }
    public static Context getAppContext() {
        return appContext;
    }
    /**
     * The signed-in parent's uid, or null when nobody is signed in.
     */
    public static String getCurrentUser() {
        // Returns AuthManager's user email when signed in, or null otherwise.
        return AuthManager.isLoggedIn() ? AuthManager.getUserEmail() : null;
    }
    public void bind(Context context, ConnectionManager.Listener listener){
        this.connectionManager.connect(context,listener);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;

        AppInitializer.initialize(this);
        ConfigManager.getInstance().apply(defaults.DefaultConfig.create());
        appContext=getApplicationContext();


    }
}
