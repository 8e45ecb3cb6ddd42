package com.privonex.ucturbo;

import android.widget.SeekBar;

/**
 * Runnable that passes its captured arrays, seek bar and follow-up runnable to the static sleep
 * dialog handler.
 */
public final class PlayerActivity$$ExternalSyntheticLambda75 implements Runnable {
    public final int[] f$0;
    public final int f$1;
    public final boolean[] f$2;
    public final SeekBar f$3;
    public final Runnable f$4;

    public PlayerActivity$$ExternalSyntheticLambda75(int[] values, int i, boolean[] flags, SeekBar seekBar, Runnable runnable) {
        this.f$0 = values;
        this.f$1 = i;
        this.f$2 = flags;
        this.f$3 = seekBar;
        this.f$4 = runnable;
    }

    @Override
    public final void run() {
        // The arrays are shared by reference, so the handler's writes are seen by other holders.
        PlayerActivity._lambda$sleepDlg$70(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
