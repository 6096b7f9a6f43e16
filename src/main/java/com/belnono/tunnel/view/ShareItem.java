package com.belnono.tunnel.view;

import android.graphics.Bitmap;

/** One row of a FlipShareView. */
public class ShareItem {
    /**
     * Package-private, read directly by FlipShareView when it builds a row.
     */
    final String title;
    final int titleColor, bgColor;
    final Bitmap icon;

    public ShareItem(String title, int titleColor, int bgColor, Bitmap icon) {
        this.title = title;
        this.titleColor = titleColor;
        this.bgColor = bgColor;
        this.icon = icon;
    }
}
