package co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.base;

import android.os.Bundle;

/**
 * Lifecycle contract for the video call presenters: receive arguments, start and finish, and
 * follow the lifecycle of the activity that hosts them.
 */
public interface BaseIPresenter {
    void setArgs(Bundle arg);

    void start();

    void finish();

    void onCreate();

    void onDestroy();

    void onPause();

    void onResume();

    void onStart();

    void onStop();
}
