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
public final class PlayerActivity$$ExternalSyntheticLambda27 implements View.OnClickListener {
    public final PlayerActivity f$0;
    public final AlertDialog f$1;
    public final ExoPlayer f$2;
    public final long f$3;
    public final MediaItem f$4;
    public final int f$5;
    public final String f$6;
    public final List f$7;
    public final int f$8;

    public PlayerActivity$$ExternalSyntheticLambda27(PlayerActivity activity, AlertDialog dialog, ExoPlayer player, long arg3, MediaItem item, int arg5, String arg6, List list, int arg8) {
        this.f$0 = activity;
        this.f$1 = dialog;
        this.f$2 = player;
        this.f$3 = arg3;
        this.f$4 = item;
        this.f$5 = arg5;
        this.f$6 = arg6;
        this.f$7 = list;
        this.f$8 = arg8;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click reuses the numbers and references fixed at construction, not values read
        // fresh from the activity.
        this.f$0._lambda$compactSheet$30$com_privonex_ucturbo_PlayerActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
