/*
 * A RecyclerView whose measured height is capped. Whatever height the parent offers, onMeasure
 * replaces it with an AT_MOST limit of 1200 pixels.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class RecyclerViewMaxHeight extends RecyclerView {

    public RecyclerViewMaxHeight(Context context) {
        super(context);
    }

    public RecyclerViewMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec is discarded. Content shorter than 1200 px wraps; longer
        // content stops at 1200 px and scrolls.
        heightSpec = MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }
}
