/*
 * Stand-in for com.google.firebase.FirebaseApp (firebase-common, not served by any registry here):
 * the one default app of the process; getInstance() works before initializeApp, as MiDoctor calls it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static FirebaseApp instance;

    private Context context;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp getInstance() {
        // Firebase itself throws IllegalStateException here when the default app was never
        // initialized.
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        FirebaseApp app = getInstance();
        if (context != null) app.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getName() {
        return DEFAULT_APP_NAME;
    }
}
