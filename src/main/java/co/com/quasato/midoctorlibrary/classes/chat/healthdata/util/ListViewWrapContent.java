package co.com.quasato.midoctorlibrary.classes.chat.healthdata.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Makes a ListView report the full height of all its rows, so it can sit inside a scrolling parent
 * without scrolling itself.
 */
public class ListViewWrapContent extends ListView {
    public ListViewWrapContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ListViewWrapContent(Context context) {
        super(context);
    }
    public ListViewWrapContent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {
        // Measure with a very large AT_MOST height so every row is laid out and the list wraps its content
        super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST));
    }
}
