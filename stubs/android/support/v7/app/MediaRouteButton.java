/*
 * Stand-in for android.support.v7.app.MediaRouteButton (com.android.support:mediarouter-v7, not
 * served by any registry here): the cast button. No cast device is ever found, so it stays hidden.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This button is hidden on construction and has no click handling, whereas the library's
        // button opens a route chooser dialog when clicked.
        setVisibility(GONE);
    }
}
