package com.privonex.ucturbo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): runs the real app under Robolectric as its host, lets it settle and writes
 * what the window shows to target/app-window.png and target/app-window.txt.
 * -Dapp.url=URL starts MainActivity with a VIEW intent; -Dapp.activity=Name starts another activity of
 * the manifest (with -Dapp.url as its data). Not a test: surefire runs it only when named (-Dtest=AppLauncher).
 * The picture needs Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE), whose runtime has no
 * Linux Arm build: without it only the texts are written.
 * As Android's process start does, the manifest's content providers are created first; androidx.startup's
 * sets up WorkManager, which the page monitor schedules through.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void start() throws Exception {
        createProviders();
        String url = System.getProperty("app.url", ""), name = System.getProperty("app.activity", "MainActivity");
        Intent it = new Intent(url.isEmpty() ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (!url.isEmpty()) it.setData(Uri.parse(url)); else it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.privonex.ucturbo." + name));
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.privonex.ucturbo." + name);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, it).setup();
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }
        View root = c.get().getWindow().getDecorView();
        int w = 1080, h = 2160;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        new File("target").mkdirs();
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream("target/app-window.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Wrote target/app-window.png");
        }
        try (PrintWriter out = new PrintWriter("target/app-window.txt", "UTF-8")) { texts(root, out); }
        System.out.println("Wrote target/app-window.txt");
    }

    /** Robolectric starts the application but, unlike Android, none of the manifest's providers. */
    static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
    }

    static void texts(View v, PrintWriter out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) { CharSequence t = ((TextView) v).getText(); if (t != null && t.length() > 0) out.println(t); else if (((TextView) v).getHint() != null) out.println("[" + ((TextView) v).getHint() + "]"); }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
