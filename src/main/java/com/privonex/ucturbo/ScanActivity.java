/*
 * Shows a full-screen camera preview with an aiming ring and a close button, decodes barcodes from
 * live preview frames, and returns the first decoded text as the "text" extra with RESULT_OK. The
 * camera opens only once the preview surface exists and the camera permission is granted. For that
 * reason startCam is reached from the surface callback, the permission result and onResume, and it
 * returns early when a camera is already open. Each preview frame is decoded on its own background
 * thread, gated by the busy and done flags. The camera is released when the activity pauses or the
 * surface is destroyed.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** In-app scanner (TextureView preview + live ZXing decode per frame).
 *  Returns the decoded text in extra "text". */
public class ScanActivity extends Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    FrameLayout root; TextureView tv; Camera cam;
    MultiFormatReader reader = new MultiFormatReader();
    /**
     * busy and done are written on the decode thread and read on the camera callback thread, hence
     * volatile; previewW and previewH hold the size the camera actually uses, which the frame crop
     * depends on.
     */
    volatile boolean busy, done; int previewW, previewH;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScreenshotPolicy.publicWindow(getWindow());
        getWindow().setStatusBarColor(0xFF000000); getWindow().setNavigationBarColor(0xFF000000);
        root = new FrameLayout(this); root.setBackgroundColor(0xFF000000); setContentView(root);

        // Limiting the reader to these five formats trims the work per frame, which offsets part
        // of the extra cost of TRY_HARDER.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);        // more CPU per frame -> better accuracy on hard/blurry codes
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.CODE_128, BarcodeFormat.UPC_A));
        reader.setHints(hints);
        // Density converts the dp sizes below into pixels; at density 3.0 the 240 dp ring becomes
        // 720 px.
        float d = getResources().getDisplayMetrics().density;

        tv = new TextureView(this); tv.setSurfaceTextureListener(this);
        root.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // framing ring (non-functional aid) so the user knows where to aim.
        View frame = new View(this); GradientDrawable gd = new GradientDrawable();
        gd.setStroke((int) (3 * d), 0xFFFF8F1F); gd.setCornerRadius(24 * d); gd.setColor(0x00000000); frame.setBackground(gd);
        int fs = (int) (240 * d); root.addView(frame, new FrameLayout.LayoutParams(fs, fs, Gravity.CENTER));

        TextView hint = new TextView(this); hint.setText("Point at a QR code"); hint.setTextColor(0xFFFFFFFF); hint.setTextSize(15f); hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        hp.bottomMargin = (int) (90 * d); root.addView(hint, hp);

        // Closing this way sets no result, so the caller receives the Activity default of
        // RESULT_CANCELED.
        IconView cls = new IconView(this, "close", 0xFFFFFFFF); int cp = (int) (10 * d); cls.setPadding(cp, cp, cp, cp); cls.setOnClickListener(v -> finish());
        int cfix = (int) (52 * d); FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(cfix, cfix, Gravity.TOP | Gravity.END);
        int m = (int) (12 * d); cl.setMargins(0, m, m, 0); root.addView(cls, cl);

        // Without the permission, startCam returns early from the surface callback, and opening
        // waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
        }
    }

    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
        // The request code is not checked and only the first grant result counts; if the surface
        // is not ready yet, onSurfaceTextureAvailable opens the camera later.
        if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) { if (tv.isAvailable()) startCam(tv.getSurfaceTexture()); }
        else { RabexToast.show(this, "Camera permission is needed to scan", Toast.LENGTH_LONG); finish(); }
    }

    void startCam(SurfaceTexture st) {
        // Guards against opening twice when several entry points fire, and against opening before
        // permission is granted.
        if (cam != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            cam = Camera.open();
            Camera.Parameters p = cam.getParameters();
            // Example: supported sizes 1920x1080, 1280x720 and 640x480 give 1280x720; if every
            // size is wider than 1280, best stays null and the camera default is kept.
            Camera.Size best = null;   // widest preview size whose width is at most 1280
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (s.width > 1280) continue;
                if (best == null || s.width > best.width) best = s;   // largest still under the 1280 cap
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            // Read back after the update so the fields hold the real size even when no size was
            // chosen above.
            previewW = p.getPreviewSize().width; previewH = p.getPreviewSize().height;
            // Use continuous autofocus when the camera supports it.
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            cam.setParameters(p); cam.setDisplayOrientation(90);   // portrait: display the preview rotated
            // size the TextureView to the screen width and the rotated preview's aspect ratio.
            int vw = getResources().getDisplayMetrics().widthPixels;   // screen width (portrait)
            // Example: preview 1280x720 on a 1080 px wide screen gives vh = 1280*1080/720 = 1920;
            // the long cast keeps the product from overflowing int.
            int vh = (int) ((long) previewW * vw / previewH);          // rotated aspect: preview width maps to screen height
            tv.setLayoutParams(new FrameLayout.LayoutParams(vw, vh, Gravity.CENTER));
            // The callback is registered before the preview starts, so the first frames already
            // reach onPreviewFrame.
            cam.setPreviewTexture(st); cam.setPreviewCallback(this); cam.startPreview();
        } catch (Exception e) { RabexToast.show(this, "Camera unavailable", Toast.LENGTH_LONG); finish(); }
    }

    // Decode off the camera callback thread and don't let frames pile up.
    @Override public void onPreviewFrame(final byte[] data, Camera c) {
        // Frames arriving while a decode is running are dropped rather than queued, and all frames
        // are ignored after a success.
        if (busy || done) return;
        busy = true;
        new Thread(() -> {
            try {   // centred square crop covering 70% of the shorter preview side
                // Example: a 1280x720 preview gives size = 504, so the crop starts at left 388,
                // top 108 and stays inside the frame.
                int cx = previewW / 2, cy = previewH / 2, size = Math.min(previewW, previewH) * 7 / 10;
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, previewW, previewH, cx - size / 2, cy - size / 2, size, size, false);
                // decodeWithState throws when the crop holds no readable code; that exception is
                // swallowed, and the finally block resets the reader and clears busy so the next
                // frame is tried.
                Result res = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
                // done is set before posting to the UI thread, so frames that are still arriving
                // do not start further decodes.
                done = true; final String text = res.getText();
                runOnUiThread(() -> { setResult(RESULT_OK, new Intent().putExtra("text", text)); finish(); });
            } catch (Exception ignored) {
            } finally { reader.reset(); busy = false; }
        }).start();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { startCam(st); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture once the camera has been let
     * go.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { stopCam(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}

    /**
     * The preview callback is cleared before release so no frame arrives afterwards, and cam is
     * nulled so that startCam can reopen later.
     */
    void stopCam() { if (cam != null) { try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Exception ignored) {} cam = null; } }
    @Override protected void onPause() { super.onPause(); stopCam(); }
    /**
     * Reopens the camera that onPause released; when the surface is not available yet,
     * onSurfaceTextureAvailable does the opening instead.
     */
    @Override protected void onResume() { super.onResume(); if (tv != null && tv.isAvailable() && cam == null) startCam(tv.getSurfaceTexture()); }
}
