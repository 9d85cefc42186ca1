/*
 * Lifecycle contract for presenters: receive a Bundle of arguments, start, finish.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base;

import android.os.Bundle;

public interface BaseIPresenter {
    void setArgs(Bundle arg);
    void start();
    void finish();
}
