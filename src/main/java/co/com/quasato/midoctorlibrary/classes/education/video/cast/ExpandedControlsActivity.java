/*
 * Full-screen Cast controller that adds a media route button to its menu and watches Cast session
 * events while it is in the foreground. The listener is built once in onCreate, registered in
 * onResume and removed in onPause, so events arrive only while the activity is visible. Most
 * events are only logged. When a session is ending, the receiver's approximate playback position
 * is copied into the static VideoVW.posVideo, where other code can read it.
 */
package co.com.quasato.midoctorlibrary.classes.education.video.cast;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.education.video.VideoVW;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class ExpandedControlsActivity extends ExpandedControllerActivity {
    /**
     * Shared Cast context, set in onCreate and used by onResume and onPause to reach the session
     * manager.
     */
    private CastContext mCastContext;

    private static final String TAG = "TriunfayaExtend";

    private SessionManagerListener<CastSession> mSessionManagerListener;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent menu is built first and the custom items are inflated into the same menu
        // afterwards.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mdl_expanded_controller, menu);
        // Binds the route picker to the item id, which must exist in the menu inflated just above.
        CastButtonFactory.setUpMediaRouteButton(this, menu,
                R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCastContext = CastContext.getSharedInstance(this);
        // The listener must exist before onResume registers it; onCreate always runs before
        // onResume, so the order holds.
        setupCastListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the same instance added in onResume keeps one registration per visible period.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Log.d(TAG, "onSessionEnded: ");
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                Log.d(TAG, "onSessionResumed: ");
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.d(TAG, "onSessionResumeFailed: ");
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.d(TAG, "onSessionStarted: ");
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.d(TAG, "onSessionStartFailed: ");
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Log.d(TAG, "onSessionStarting: ");
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.d(TAG, "onSessionEnding: " + session.getRemoteMediaClient().getApproximateStreamPosition());
                // The position is saved while the session is still ending, before the remote
                // client goes away.
                onApplicationDisconnected(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.d(TAG, "onSessionResuming: ");
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.d(TAG, "onSessionSuspended: ");
            }

            private void onApplicationConnected(CastSession castSession) {

                Log.d(TAG, "onApplicationConnected: ");
            }

            private void onApplicationDisconnected(CastSession castSession) {
                Log.d(TAG, "onApplicationDisconnected: ");
                // The position in milliseconds is narrowed from long to int, e.g. 125000 ms, which
                // is 2:05, stays 125000.
                VideoVW.posVideo = (int) castSession.getRemoteMediaClient().getApproximateStreamPosition();
            }
        };
    }
}
