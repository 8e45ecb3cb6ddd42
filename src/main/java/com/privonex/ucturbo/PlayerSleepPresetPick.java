package com.privonex.ucturbo;

import android.widget.SeekBar;

/**
 * Runnable that passes its captured arrays, seek bar and follow-up runnable to the static sleep
 * dialog handler.
 */
public final class PlayerSleepPresetPick implements Runnable {
    public final int[] chosen;
    public final int minutes;
    public final boolean[] atEnd;
    public final SeekBar bar;
    public final Runnable after;

    public PlayerSleepPresetPick(int[] chosen, int minutes, boolean[] atEnd, SeekBar bar, Runnable after) {
        this.chosen = chosen;
        this.minutes = minutes;
        this.atEnd = atEnd;
        this.bar = bar;
        this.after = after;
    }

    @Override
    public final void run() {
        // The arrays are shared by reference, so the handler's writes are seen by other holders.
        PlayerActivity.sleepPresetPicked(this.chosen, this.minutes, this.atEnd, this.bar, this.after);
    }
}
