package com.privonex.ucturbo;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.concurrent.atomic.AtomicBoolean;

/** Disposable boundary process; the interface below has exactly three messages. */
public final class VdMetadataService extends Service {
  public static final int RESOLVE = 1;
  public static final int CANCEL = 2;
  public static final int RESULT = 3;

  final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
  final AtomicBoolean started = new AtomicBoolean();
  final AtomicBoolean stopped = new AtomicBoolean();
  volatile BrowserNpMetadataProvider provider;

  final Messenger inbox = new Messenger(new android.os.Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == CANCEL) {
          terminate();
          return;
        }
        if (msg.what != RESOLVE || msg.replyTo == null || stopped.get()) return;
        if (!started.compareAndSet(false, true)) return;
        Messenger out = msg.replyTo;
        String value = msg.getData().getString("url", "");
        long id = msg.getData().getLong("token");
        // Hard deadline: tear the one-shot process down even if the worker
        // ignores cancellation.
        main.postDelayed(() -> terminate(), 30_000L);
        new Thread(() -> run(value, id, out), "vd-public-newpipe").start();
      }
    });

  @Override
  public IBinder onBind(Intent intent) {
    // Independent deadline in case the caller's timers never fire.
    main.postDelayed(() -> terminate(), 35_000L);
    return inbox.getBinder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    terminate();
    return false;
  }

  @Override
  public void onDestroy() {
    stopped.set(true);
    BrowserNpMetadataProvider current = provider;
    if (current != null) current.cancel();
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  boolean disposableProcess() {
    try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
      byte[] bytes = new byte[512];
      int count = in.read(bytes);
      if (count <= 0) return false;
      String process = new String(bytes, 0, count, "UTF-8").split("\u0000")[0];
      return process.equals(getPackageName() + ":vdmeta");
    } catch (Exception ignored) {
      return false;
    }
  }

  boolean allowed() {
    return !stopped.get() && disposableProcess();
  }

  void terminate() {
    stopped.set(true);
    main.removeCallbacksAndMessages(null);
    BrowserNpMetadataProvider current = provider;
    if (current != null) current.cancel();
    stopSelf();
    // Kill the process only when running in the dedicated :vdmeta process.
    if (disposableProcess()) android.os.Process.killProcess(android.os.Process.myPid());
  }

  void run(String value, long id, Messenger replyTo) {
    String payload;
    boolean ok;
    try {
      if (!allowed()) throw new IOException("Disposable process required");
      Authenticator.setDefault(new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return null;
          }
        });
      String parsedUrl = VdYoutubeSource.identity(value);
      provider = new BrowserNpMetadataProvider(this::allowed);
      if (!allowed()) throw new IOException("Stopped");
      payload = provider.resolve(parsedUrl);
      if (!allowed() || payload.length() > 262_144) throw new IOException("Response unavailable");
      ok = true;
    } catch (Exception | LinkageError unavailable) {
      payload = "Public metadata unavailable (extract). Nothing downloaded.";
      ok = false;
    }
    boolean finalOk = ok;
    String finalPayload = payload;
    main.post(() -> {
        if (stopped.get()) return;
        try {
          Message out = Message.obtain(null, RESULT);
          Bundle data = new Bundle();
          data.putLong("token", id);
          data.putBoolean("ok", finalOk);
          data.putString("result", finalPayload);
          out.setData(data);
          replyTo.send(out);
        } catch (android.os.RemoteException ignored) {
        } finally {
          // Delay teardown briefly so the reply can be delivered.
          main.postDelayed(() -> terminate(), 150L);
        }
      });
  }
}
