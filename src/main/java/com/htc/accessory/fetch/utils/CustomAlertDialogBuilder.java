/*
 * Puts its own TextView in place of the dialog's title, so the title text, icon and colour all
 * live on that one view. setTitle and setIcon write into it rather than into the builder's default
 * title, and setTitleColor is added for the colour.
 */
package com.htc.accessory.fetch.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * AlertDialog.Builder whose title, with its icon, is a TextView that setTitleColor can colour.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    private final TextView title;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
        title = new TextView(context);
        // 16 dp in pixels: at a density of 2.0 this gives 32 px on the sides and top, and 16 px
        // below and between the icon and the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding / 2);
        title.setCompoundDrawablePadding(padding / 2);
        title.setTextSize(20);
        // Set once here, so the overrides below only change the view.
        setCustomTitle(title);
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        // The icon is drawn left of the text.
        title.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        return this;
    }

    /**
     * Takes a colour string such as "#ffffff".
     */
    public CustomAlertDialogBuilder setTitleColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        title.setTextColor(Color.parseColor(color));
        return this;
    }
}
