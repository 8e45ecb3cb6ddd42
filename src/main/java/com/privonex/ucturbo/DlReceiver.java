/*
 * Accepts only the pause, resume, cancel and pause-all notification actions. It records a trace
 * event and hands the action and its "id" extra (-1 when absent) to the engine.
 */
package com.privonex.ucturbo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DlReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (i == null) return;
        String action = i.getAction();
        if (!"uct.dl.PAUSE".equals(action) && !"uct.dl.RESUME".equals(action) &&
                !"uct.dl.CANCEL".equals(action) && !"uct.dl.PAUSEALL".equals(action)) return;
        DownloadActionTrace.event(action.equals("uct.dl.PAUSE") ? "PAUSE_RECEIVED" :
                action.equals("uct.dl.CANCEL") ? "CANCEL_RECEIVED" : "OTHER_RECEIVED");
        // goAsync keeps the broadcast alive until the engine's callback calls finish. If the
        // hand-off throws, finish is called at once.
        final PendingResult pending = goAsync();
        try {
            DlEngine.get(c.getApplicationContext()).notificationAction(action,
                    i.getLongExtra("id", -1), pending::finish);
        } catch (RuntimeException failed) { pending.finish(); }
    }
}
