package com.belnono.tunnel.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu shown below its anchor over a dimmed layer of the whole window; the rows flip in one after
 * another. A tap on a row or outside the rows closes it.
 */
public class FlipShareView extends FrameLayout {
    /**
     * onItemClick gets the index at which the row's item was added; dismiss comes only from a tap
     * outside the rows.
     */
    public interface OnFlipClickListener {
        void onItemClick(int position);

        void dismiss();
    }

    private OnFlipClickListener listener;

    private FlipShareView(Builder b) {
        super(b.activity);
        setBackgroundColor(b.bgColor);
        // This layer fills the window, so a tap that misses every row lands here. The listener
        // must be set before the first tap.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                listener.dismiss();
            }
        });
        ViewGroup content = b.activity.findViewById(android.R.id.content);
        // Both positions are in window coordinates; their difference places the menu relative to
        // the content view, which this layer fills.
        int[] at = new int[2], base = new int[2];
        b.anchor.getLocationInWindow(at);
        content.getLocationInWindow(base);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout menu = new LinearLayout(b.activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < b.items.size(); i++) {
            ShareItem item = b.items.get(i);
            LinearLayout row = new LinearLayout(b.activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(item.bgColor);
            row.setPadding((int) (12 * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));
            ImageView icon = new ImageView(b.activity);
            icon.setImageBitmap(item.icon);
            row.addView(icon, new LinearLayout.LayoutParams((int) (28 * dp), (int) (28 * dp)));
            TextView title = new TextView(b.activity);
            title.setText(item.title);
            title.setTextColor(item.titleColor);
            title.setPadding((int) (12 * dp), 0, 0, 0);
            row.addView(title);
            final int position = i;
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row closes the menu first, then reports its position.
                    close();
                    listener.onItemClick(position);
                }
            });
            // Each row hinges on its top edge and starts turned away. Row i waits i times the
            // duration, so with 200 ms the third row starts at 400 ms.
            row.setPivotY(0);
            row.setRotationX(-90);
            row.animate().rotationX(0).setDuration(b.duration).setStartDelay((long) i * b.duration);
            menu.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        LayoutParams lp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        // The menu's top sits at the anchor's bottom edge.
        lp.topMargin = at[1] - base[1] + b.anchor.getHeight();
        // Aligns the menu's right edge with the anchor's: content 1080 wide and an anchor ending
        // at x 1000 give a margin of 80.
        lp.rightMargin = content.getWidth() - (at[0] - base[0] + b.anchor.getWidth());
        addView(menu, lp);
        // Adding to the content view is what shows the menu, so create() shows it at once.
        content.addView(this, new LayoutParams(-1, -1));
    }

    public void setOnFlipClickListener(OnFlipClickListener listener) {
        this.listener = listener;
    }

    private void close() {
        ((ViewGroup) getParent()).removeView(this);
    }

    public static class Builder {
        private final Activity activity;
        private final View anchor;
        private final List<ShareItem> items = new ArrayList<>();
        /**
         * duration is per row, in ms. bgColor defaults to 0, a fully transparent layer.
         */
        private int duration = 200, bgColor;

        public Builder(Activity activity, View anchor) {
            this.activity = activity;
            this.anchor = anchor;
        }

        public Builder addItem(ShareItem item) {
            items.add(item);
            return this;
        }

        public Builder setItemDuration(int ms) {
            duration = ms;
            return this;
        }

        public Builder setBackgroundColor(int argb) {
            bgColor = argb;
            return this;
        }

        /** The rows flip down from the top, the one animation there is (type 1). */
        public Builder setAnimType(int type) {
            return this;
        }

        /** Shows the menu and returns it. */
        public FlipShareView create() {
            return new FlipShareView(this);
        }
    }
}
