/*
 * A RecyclerView that lays items out in a grid whose column count follows its measured width. init
 * reads android:columnWidth from XML into columnWidth. onMeasure then sets the span count on the
 * inner grid manager, which pads both sides to center the columns.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager manager;
    /**
     * A column width in pixels; -1 (no attribute, or the one-argument constructor) leaves a single
     * span and the default padding.
     */
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The array is recycled right after reading, as TypedArray requires; the manager starts with
     * one span until the first measure.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        manager = new CenteredGridLayoutManager(getContext(), 1);
        setLayoutManager(manager);

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division, floored at one span. Example: 1080 px wide with 300 px columns
            // gives 3 spans; a 250 px wide view still gets 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }


    private class CenteredGridLayoutManager extends GridLayoutManager {

        public CenteredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public CenteredGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public CenteredGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        /**
         * Applies only while the columns leave spare width. Example: width 1080, 3 columns of 300
         * gives total 900, so 1080/4 - 900/4 = 270 - 225 = 45 px on each side.
         */
        @Override
        public int getPaddingLeft() {
            // Spread the free horizontal space evenly around the columns
            int totalSpace = columnWidth * getSpanCount();
            if(columnWidth > 0 && totalSpace < AutofitRecyclerView.this.getMeasuredWidth()){
                return Math.round(((AutofitRecyclerView.this.getMeasuredWidth() / (getSpanCount() + 1.0f)) - (totalSpace / (getSpanCount() + 1.0f))));
            } else {
                return super.getPaddingLeft();
            }
        }

        /**
         * Mirrors the left value so the grid stays centered.
         */
        @Override
        public int getPaddingRight() {
            return getPaddingLeft();
        }
    }
}
