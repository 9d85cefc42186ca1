/*
 * Generic view contract: a view receives its presenter of type T and can be finished.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.base;

public interface BaseIView <T>{
    void setPresenter(T presenter);
    void finishView();
}
