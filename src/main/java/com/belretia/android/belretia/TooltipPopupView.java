/*
 * Shows a tooltip as a PopupWindow centred above a caller view, with an arrow image pointing down
 * at it. The constructor inflates the layout, records the caller's screen position and converts
 * fixed sizes to pixels. Set the text and line count first, then call makeTooltip to compute the
 * sizes, screen position and arrow offset, then call show to display the popup at that position.
 */
package com.belretia.android.belretia;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

// Tooltip Popup View Object
public class TooltipPopupView {
    /**
     * Filled once in the constructor, so the caller's position is the one it had when this object
     * was created.
     */
    int[] caller_pos = new int[2];
    ScrollView scrollView;
    TextView tooltip_txtview;
    String tooltip_text = "";
    int text_lines = 1;

    // heights
    int pop_height;
    int scroll_view_height;

    // Popup layout attributes
    DisplayMetrics dm = new DisplayMetrics();
    int pop_width;
    int text_size;
    int text_padding;
    int arrow_height;
    int line_space;
    int alpha;
    View popupView;
    View caller_view;
    PopupWindow mPopupView;

    // arrow
    ImageView arrow;
    int arrow_x;

    // Popup location
    int popupView_x;
    int popupView_y;

    // TooltipPopupView constructor
    public TooltipPopupView(Activity _context, View _caller_view) {
        _context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each size is a scaled pixel value scaled by the display's scaledDensity, so the layout
        // follows the user's font scale.
        pop_width = (int) (300 * dm.scaledDensity);
        text_size = (int) (15 * dm.scaledDensity);
        text_padding = (int) (10 * dm.scaledDensity);
        arrow_height = (int) (30 * dm.scaledDensity);
        line_space = (int) (5 * dm.scaledDensity);
        alpha = (int) (10 * dm.scaledDensity);

        // Inflated without a parent view because the PopupWindow becomes its container.
        popupView = _context.getLayoutInflater().inflate(R.layout.tooltip_layout, null);
        mPopupView = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        caller_view = _caller_view;
        caller_view.getLocationOnScreen(caller_pos);
    }

    public void makeTooltip()  {
        // calculate heights
        scroll_view_height = text_lines * text_size + text_padding * 2 + (line_space * (text_lines + 1)) + alpha;
        // With scaledDensity 1 and two lines, the scroll view height is 2*15 + 2*10 + 5*3 + 10 =
        // 75, and the popup height adds half the arrow height: 75 + 30/2 = 90.
        pop_height = scroll_view_height + arrow_height / 2;

        // set dimensions
        mPopupView.setWidth(pop_width);
        mPopupView.setHeight(pop_height);
        mPopupView.setFocusable(true);

        // get scrollview
        scrollView = mPopupView.getContentView().findViewById(R.id.tooltip_scrollview);

        // set scrollview dimensions
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = scroll_view_height;
        scrollView.setLayoutParams(params);

        // set text
        tooltip_txtview = mPopupView.getContentView().findViewById(R.id.tooltip_txtview);
        tooltip_txtview.setText(tooltip_text);

        // get arrow
        arrow = mPopupView.getContentView().findViewById(R.id.tooltip_arrow);

        // calculate pop up window's location
        popupView_x = caller_pos[0] + caller_view.getWidth() / 2 - pop_width / 2;
        // Only the left edge is clamped: a caller at x=20 that is 40 wide gives 20 + 20 - 150 =
        // -110, which becomes 0 at density 1.
        popupView_x = popupView_x < 0 ? 0 : popupView_x;
        // The popup's bottom edge meets the caller's top edge.
        popupView_y = caller_pos[1] - pop_height;

        // calculate arrow's location
        arrow_x = pop_width / 2 - arrow_height / 2;
        // When the popup is clamped to the left edge, the arrow moves under the caller's centre
        // instead of the popup's centre: 20 - 15 + 20 = 25 rather than 150 - 15 = 135.
        arrow_x = popupView_x == 0 ? caller_pos[0] - arrow_height / 2 + caller_view.getWidth() / 2: arrow_x;

        // set arrow's location
        arrow.setX(arrow_x);
    }

    public void show() {
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner, and they stay 0
        // until makeTooltip has run.
        mPopupView.showAtLocation(popupView, Gravity.TOP|Gravity.LEFT, popupView_x, popupView_y);
    }

    public void setTooltipText(String text) {
        tooltip_text = text;
    }
    /**
     * Used only by makeTooltip to size the scroll view, so set it before that call.
     */
    public void setTextLines(int num) {
        text_lines = num;
    }
    public String getTooltip_text() { return tooltip_text;}
    public int getTextLines() { return text_lines;}
}
