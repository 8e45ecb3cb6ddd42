package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

/**
 * Click listener that hands the dialog, player, media item, list and other captured values, plus
 * the clicked view, to PlayerActivity's compact sheet handler.
 */
public final class PlayerSheetRowClick implements View.OnClickListener {
    public final PlayerActivity activity;
    public final AlertDialog dialog;
    public final ExoPlayer player;
    public final long opened;
    public final MediaItem item;
    public final int index;
    public final String action;
    public final List rows;
    public final int count;

    public PlayerSheetRowClick(PlayerActivity activity, AlertDialog dialog, ExoPlayer player, long opened, MediaItem item, int index, String action, List rows, int count) {
        this.activity = activity;
        this.dialog = dialog;
        this.player = player;
        this.opened = opened;
        this.item = item;
        this.index = index;
        this.action = action;
        this.rows = rows;
        this.count = count;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click reuses the numbers and references fixed at construction, not values read
        // fresh from the activity.
        this.activity.compactSheetTapped(this.dialog, this.player, this.opened, this.item, this.index, this.action, this.rows, this.count, view);
    }
}
