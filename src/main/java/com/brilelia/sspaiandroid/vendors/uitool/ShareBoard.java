/*
 * Entries are collected with addPlatform and the listener with setShareboardclickCallback. Each
 * call to show then builds a new GridView and AlertDialog, and the adapter indexes the platforms
 * list directly, so a grid position is an insertion index.
 */
package com.brilelia.sspaiandroid.vendors.uitool;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a grid of the added platforms, in the order they were added; tapping one closes
 * the dialog and calls the listener.
 */
public class ShareBoard {
    private final Activity activity;
    private final List<SnsPlatform> platforms = new ArrayList<>();
    private ShareBoardlistener listener;

    public ShareBoard(Activity activity) {
        this.activity = activity;
    }

    public void addPlatform(SnsPlatform platform) {
        platforms.add(platform);
    }

    public void setShareboardclickCallback(ShareBoardlistener listener) {
        this.listener = listener;
    }

    public void show() {
        GridView grid = new GridView(activity);
        // Entries fill four columns left to right, so six platforms make one row of four and one
        // of two.
        grid.setNumColumns(4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return platforms.size();
            }

            @Override
            public Object getItem(int position) {
                return platforms.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when it is a TextView. Each cell shows the icon above
                // its label, with 24 pixels of top and bottom padding, because setPadding takes
                // raw pixels.
                TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
                SnsPlatform platform = platforms.get(position);
                textView.setText(platform.getShowWord());
                textView.setCompoundDrawablesWithIntrinsicBounds(0, platform.getIcon(), 0, 0);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, 24, 0, 24);
                return textView;
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(grid)
                .create();
        // Dismissing first means the dialog is closed whatever the listener then does. The
        // listener field is read at tap time, so one set after show still receives the tap.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            SnsPlatform platform = platforms.get(position);
            // With no listener set, a tap only closes the dialog.
            if (listener != null) {
                listener.onclick(platform, platform.getKeyword());
            }
        });
        dialog.show();
    }
}
