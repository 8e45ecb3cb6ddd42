/*
 * Resolves one URL through VdMetadataService. It binds, sends one RESOLVE carrying the URL and
 * this instance's token, and reports the outcome on the main thread. Static flight and stoppedAt
 * allow only one request process-wide and enforce a 500 ms gap after each stop. The ended flag
 * makes finish, cancel and fail idempotent, so Result gets at most one call. A cancel gets none.
 * guard polls allowed every 100 ms and timeout ends the wait after 32 s.
 */
package com.privonex.ucturbo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** One-shot caller handle for the metadata service. */
final class VdMetadataClient {
  interface Result {
    void ready(String result);

    void unavailable(String message);
  }

  private static final long TIMEOUT_MS = 32_000L;
  private static final long RESTART_MS = 500L;
  /**
   * Each client takes the next value as its token, and replies carrying any other token are
   * ignored.
   */
  static final AtomicLong serial =
      new AtomicLong(android.os.SystemClock.elapsedRealtime());

  /** Application context used for binding. */
  final Context ctx;
  final Handler ui = new Handler(Looper.getMainLooper());
  final String url;
  final BooleanSupplier allowed;
  final Result result;
  final long token = serial.incrementAndGet();
  Messenger remote;
  boolean bound;
  boolean ended;
  /**
   * Set only by the instance that claimed flight, so only that instance clears it and stamps
   * stoppedAt.
   */
  boolean ownsFlight;

  static boolean flight;
  static long stoppedAt;

  final Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (ended || msg.what != VdMetadataService.RESULT) return;
        Bundle b = msg.getData();
        // A reply meant for an earlier client is dropped without ending this one.
        if (b.getLong("token") != token) return;
        // If the caller no longer allows the request, it is cancelled with no Result call.
        if (!allowed.getAsBoolean()) {
          cancel();
          return;
        }
        boolean success = b.getBoolean("ok");
        String value = b.getString("result", "");
        // Finishing first unbinds and releases flight before the callback runs.
        finish();
        // A successful payload over 262144 characters is reported as unavailable.
        if (success && value.length() <= 262144) {
          result.ready(value);
        } else {
          // Only messages matching the fixed service wording pass through, for example "Public
          // metadata unavailable (extract). Nothing downloaded."; any other text is replaced by
          // the generic message.
          result.unavailable(
              !value.matches(
                      "Public metadata unavailable \\((process|asset|runtime|module|lookup|extract|response)\\). Nothing downloaded\\.")
                  ? "Public metadata unavailable. Nothing downloaded."
                  : value);
        }
      }
    });

  final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        if (ended) return;
        remote = new Messenger(service);
        // Permission is rechecked on connect so nothing is sent for a request that was withdrawn
        // while binding.
        if (!allowed.getAsBoolean()) {
          cancel();
          return;
        }
        Message command = Message.obtain(null, VdMetadataService.RESOLVE);
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putLong("token", token);
        command.setData(data);
        // The service answers through reply, which runs on the main looper.
        command.replyTo = reply;
        try {
          remote.send(command);
        } catch (android.os.RemoteException e) {
          fail("Metadata service unavailable");
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        if (!ended) fail("Metadata process ended before result");
      }

      @Override
      public void onBindingDied(ComponentName name) {
        fail("Metadata process ended");
      }

      @Override
      public void onNullBinding(ComponentName name) {
        fail("Metadata service unavailable");
      }
    };

  final Runnable timeout =
      () -> fail("Metadata deadline reached. Nothing downloaded.");

  /**
   * Reposts itself every 100 ms until ended and cancels quietly once allowed turns false.
   */
  final Runnable guard = new Runnable() {
    @Override
    public void run() {
      if (ended) return;
      if (!allowed.getAsBoolean()) {
        cancel();
        return;
      }
      ui.postDelayed(this, 100L);
    }
  };

  VdMetadataClient(
      Context appContext, String url, BooleanSupplier allowed, Result result) {
    this.ctx = appContext.getApplicationContext();
    this.url = url;
    this.allowed = allowed;
    this.result = result;
  }

  void start() {
    if (ended || bound) return;
    // For example, a stop at 1000 ms blocks starts until 1500 ms. This failure happens before
    // ownsFlight is set, so it does not move stoppedAt.
    if (flight || android.os.SystemClock.elapsedRealtime() - stoppedAt < RESTART_MS) {
      fail("Another metadata request is stopping; try again");
      return;
    }
    // Flight is claimed before the allowed check so even an immediate cancel records stoppedAt.
    flight = true;
    ownsFlight = true;
    if (!allowed.getAsBoolean()) {
      cancel();
      return;
    }
    // Reject oversized links before binding the service.
    if (url.length() > 8192) {
      fail("Unsupported source link");
      return;
    }
    try {
      bound = ctx.bindService(
          new Intent(ctx, VdMetadataService.class), connection, Context.BIND_AUTO_CREATE);
      // When the bind fails, bound stays false and finish skips unbindService.
      if (!bound) {
        fail("Metadata service unavailable");
      } else {
        // Timers start only after a successful bind; finish removes both.
        ui.postDelayed(timeout, TIMEOUT_MS);
        ui.post(guard);
      }
    } catch (RuntimeException ignored) {
      fail("Metadata service unavailable");
    }
  }

  void signalCancel() {
    // Before the connection exists there is no remote, and nothing is sent.
    if (remote != null) {
      try {
        remote.send(Message.obtain(null, VdMetadataService.CANCEL));
      } catch (android.os.RemoteException ignored) {
      }
    }
  }

  void finish() {
    if (ended) return;
    ended = true;
    ui.removeCallbacks(timeout);
    ui.removeCallbacks(guard);
    if (bound) {
      bound = false;
      try {
        ctx.unbindService(connection);
      } catch (RuntimeException ignored) {
      }
    }
    remote = null;
    // A client that never claimed flight leaves the shared state untouched.
    if (ownsFlight) {
      ownsFlight = false;
      stoppedAt = SystemClock.elapsedRealtime();
      flight = false;
    }
  }

  void cancel() {
    if (ended) return;
    // The CANCEL is sent before finish because finish clears remote.
    signalCancel();
    finish();
  }

  void fail(String reason) {
    if (ended) return;
    signalCancel();
    finish();
    result.unavailable(reason);
  }
}
