/*
 * Stand-in for the third-party cover-flow view FeatureCoverFlow, which no registry here serves:
 * a small working replacement that shows the adapter's view for the current position, one card
 * at a time, with only the members that MainActivity calls.
 */
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class FeatureCoverFlow extends FrameLayout {

    public interface OnScrollPositionListener {
        void onScrolledToPosition(int position);

        void onScrolling();
    }

    private Adapter adapter;
    private OnScrollPositionListener scrollPositionListener;
    private int scrollPosition;
    private View shownView;

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        scrollToPosition(scrollPosition);
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        scrollPositionListener = listener;
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Takes the position modulo the item count, shows that item and tells the listener.
     */
    public void scrollToPosition(int position) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        if (scrollPositionListener != null) {
            scrollPositionListener.onScrolling();
        }
        scrollPosition = position % count;
        View view = adapter.getView(scrollPosition, shownView, this);
        if (view != shownView) {
            removeAllViews();
            addView(view);
            shownView = view;
        }
        if (scrollPositionListener != null) {
            scrollPositionListener.onScrolledToPosition(scrollPosition);
        }
    }
}
