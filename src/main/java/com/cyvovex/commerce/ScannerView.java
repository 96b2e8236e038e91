/*
 * Full-screen barcode scanner overlay: a SurfaceView shows the camera preview, a Finder view draws
 * a dimmed frame with a moving line over it, and top and bottom bars hold the close, torch and
 * finish controls. Frames reach onPreviewFrame and go to a "decode" HandlerThread, which rotates
 * and crops them and runs ZXing; the result is posted back to the main looper, where deliver
 * filters repeats and notifies the Listener. The busy flag keeps at most one frame in decoding,
 * and paused blocks detection until resume() is called. The camera opens and closes with the
 * surface callbacks and the host's onHostResume/onHostPause, and close() or a single-scan result
 * tears everything down and reports onClosed.
 */
package com.cyvovex.commerce;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the camera only after the surface exists and hands each decoded frame back to the main
 * looper, so camera, deliver and the UI are touched from there while the reader is used on the
 * worker thread.
 */
public class ScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * onCode receives each code accepted by deliver; onClosed fires after the view has removed
     * itself, either from close() or after a single-scan result.
     */
    public interface Listener { void onCode(String code); void onClosed(); }

    private final Activity act;
    private final Listener listener;
    /**
     * True keeps the view open after a scan and waits for resume(); false closes it on the first
     * accepted code.
     */
    private final boolean continuous;
    private final SurfaceView surface;
    private final Finder finder;
    private final TextView status;            // ligne générique
    private final TextView lastInfo;          // bandeau "produit trouvé / erreur"
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null whenever the camera is stopped; onHostResume, toggleTorch and the autofocus loop test
     * it before use.
     */
    private Camera camera;
    private int camId = -1;
    /**
     * Preview size read back from the camera after setParameters, in sensor orientation; both stay
     * zero until a first successful start, and while zero the layout simply fills the view.
     */
    private int previewW, previewH;
    /**
     * Display orientation in degrees set by startCamera; when it is 90 or 270, layout swaps the
     * preview width and height and decode rotates the frame.
     */
    private int rotation = 90;
    private boolean torch = false;
    /**
     * True while one frame is queued or decoding; further frames are handed straight back to the
     * camera unread.
     */
    private volatile boolean busy = false;
    /**
     * Blocks detection without stopping the preview; deliver sets it after each accepted code.
     */
    private volatile boolean paused = false;
    /**
     * Lets onHostResume restart the camera only while a surface exists to preview on.
     */
    private boolean surfaceReady = false;
    /**
     * Shared by every decode on the worker thread and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private HandlerThread worker;
    private Handler workerHandler;
    /**
     * lastCode and lastTime drive the repeat filter in deliver; resume() also moves lastTime
     * forward.
     */
    private String lastCode = null;
    private long lastTime = 0;
    /**
     * Null if construction failed or after release; the beep methods then play only the vibration.
     */
    private ToneGenerator tone;

    /**
     * The camera is not opened here; surfaceCreated starts it once the holder exists.
     */
    public ScannerView(Activity act, String statusText, boolean continuous, Listener listener) {
        super(act);
        this.act = act;
        this.listener = listener;
        this.continuous = continuous;
        setBackgroundColor(0xFF000000);
        setClickable(true);

        // Décodeur tolérant : tous les formats courants, recherche approfondie
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> fmts = new ArrayList<>();
        fmts.add(BarcodeFormat.EAN_13);
        fmts.add(BarcodeFormat.EAN_8);
        fmts.add(BarcodeFormat.UPC_A);
        fmts.add(BarcodeFormat.UPC_E);
        fmts.add(BarcodeFormat.CODE_128);
        fmts.add(BarcodeFormat.CODE_39);
        fmts.add(BarcodeFormat.ITF);
        fmts.add(BarcodeFormat.QR_CODE);
        // Only these eight formats are tried, with TRY_HARDER set, so a slower but more thorough
        // search runs on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, fmts);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        surface = new SurfaceView(act);
        addView(surface);
        // The surface callbacks drive startCamera and stopCamera.
        surface.getHolder().addCallback(this);

        finder = new Finder(act);
        // Added after the surface so it draws on top of the preview at full size.
        addView(finder, new FrameLayout.LayoutParams(-1, -1));

        // Barre du haut
        LinearLayout top = Ui.hbox(act);
        top.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
        top.addView(Ui.iconButton(act, "close", Color.WHITE, 0x55000000,
            new OnClickListener() { public void onClick(View v) { close(); } }));
        TextView t = Ui.text(act, statusText, 17, Color.WHITE, true);
        t.setPadding(Ui.dp(act, 12), 0, 0, 0);
        top.addView(t, Ui.lpW(1));
        top.addView(Ui.iconButton(act, "flash", Color.WHITE, 0x55000000,
            new OnClickListener() { public void onClick(View v) { toggleTorch(); } }));
        addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Bandeau du bas : aide + dernier produit + bouton Terminer
        LinearLayout bottom = Ui.vbox(act);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 24));
        // Continuous mode warns that a quantity will be asked for after each scan.
        status = Ui.text(act, continuous
            ? "Placez le code-barres dans le cadre : la quantité vous sera demandée"
            : "Placez le code-barres dans le cadre", 15, Color.WHITE, false);
        status.setGravity(Gravity.CENTER);
        bottom.addView(status);

        lastInfo = Ui.text(act, "", 16, Color.WHITE, true);
        lastInfo.setGravity(Gravity.CENTER);
        lastInfo.setPadding(Ui.dp(act, 14), Ui.dp(act, 8), Ui.dp(act, 14), Ui.dp(act, 8));
        // Hidden until showResult is first called.
        lastInfo.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpi = Ui.lpMW(); lpi.topMargin = Ui.dp(act, 10);
        bottom.addView(lastInfo, lpi);

        // Only continuous mode needs a finish button; a single scan closes itself.
        if (continuous) {
            LinearLayout endBtn = Ui.button(act, "Terminer", "check", 3,
                new OnClickListener() { public void onClick(View v) { close(); } });
            LinearLayout.LayoutParams lp = Ui.lpMW(); lp.topMargin = Ui.dp(act, 12);
            bottom.addView(endBtn, lp);
        }
        addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Volume 90 on the music stream; if creation throws, tone stays null and only vibration is
        // used.
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 90); } catch (Exception e) { tone = null; }
    }

    /** Affiche un retour produit (vert = trouvé, rouge = inconnu/erreur) ; en cas d'erreur, émet un son + vibration. */
    public void showResult(String text, boolean ok) {
        // Green background for ok, red otherwise, with a rounded corner of 10 dp.
        lastInfo.setText(text);
        lastInfo.setBackground(Ui.bg(ok ? 0xE615803D : 0xE6B91C1C, Ui.dp(getContext(), 10), 0, 0));
        lastInfo.setVisibility(View.VISIBLE);
        if (!ok) beepError();   // le bip court a déjà été émis à la lecture réussie par deliver()
    }

    public void beepOk() {
        try { if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120); } catch (Exception ignore) {}
        vibrate(60);
    }

    public void beepError() {
        try { if (tone != null) tone.startTone(ToneGenerator.TONE_SUP_ERROR, 300); } catch (Exception ignore) {}
        vibrate(250);
    }

    /**
     * vibrate(long) is deprecated on newer API levels; any exception or missing service leaves the
     * call silent.
     */
    @SuppressWarnings("deprecation")
    private void vibrate(long ms) {
        try {
            Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(ms);
        } catch (Exception ignore) {}
    }

    /** Suspend ou rétablit la détection. */
    public void setPaused(boolean p) { paused = p; }

    /**
     * Stops the camera and frees the tone before leaving the hierarchy, then tells the listener;
     * the listener is called even if the view had no parent.
     */
    public void close() {
        stopCamera();
        if (tone != null) { tone.release(); tone = null; }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        listener.onClosed();
    }

    // --- SurfaceView ---
    @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; startCamera(); }
    /**
     * Nothing to do here: preview sizing is handled in onMeasure and onLayout.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
    /**
     * Clears surfaceReady so a later onHostResume does not open the camera without a surface.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; stopCamera(); }

    /**
     * Reopens only if the surface still exists and the camera was stopped, for example by
     * onHostPause.
     */
    public void onHostResume() {
        if (surfaceReady && camera == null) startCamera();
    }
    /**
     * Leaves surfaceReady unchanged so onHostResume can restart the camera.
     */
    public void onHostPause() { stopCamera(); }

    /**
     * Returns at once if already open; any failure on the way is caught, the partial setup is
     * undone by stopCamera and the status line shows the permission hint.
     */
    private void startCamera() {
        if (camera != null) return;
        try {
            int n = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            camId = -1;
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { camId = i; break; }
            }
            // Falls back to camera 0 when no back-facing camera exists; with no cameras at all the
            // thrown exception lands in the catch below.
            if (camId < 0) camId = (n > 0) ? 0 : -1;
            if (camId < 0) throw new Exception("Aucune caméra");

            camera = Camera.open(camId);
            Camera.getCameraInfo(camId, info);
            int deg = 0;
            int rot = act.getWindowManager().getDefaultDisplay().getRotation();
            switch (rot) {
                case Surface.ROTATION_90: deg = 90; break;
                case Surface.ROTATION_180: deg = 180; break;
                case Surface.ROTATION_270: deg = 270; break;
            }
            // For a back camera with orientation 90 and the display at ROTATION_0, rotation = (90
            // - 0 + 360) % 360 = 90; a front camera with orientation 270 gives (360 - 270) % 360 =
            // 90, because its image is mirrored.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (360 - ((deg + info.orientation) % 360)) % 360;
            } else {
                rotation = (info.orientation - deg + 360) % 360;
            }
            camera.setDisplayOrientation(rotation);

            Camera.Parameters p = camera.getParameters();
            // Taille la plus proche de 1280x720 (921 600 px), en pénalisant les largeurs sous 640 px.
            Camera.Size best = null; long bestScore = Long.MAX_VALUE;
            // Score is the distance in pixels from 921 600: 1280x720 scores 0, 640x480 scores 614
            // 400, while 320x240 scores 844 800 plus the 10 000 000 penalty, so it loses to any
            // size at least 640 wide.
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                long px = (long) s.width * s.height;
                long score = Math.abs(px - 921600L);
                if (s.width < 640) score += 10_000_000L;
                if (score < bestScore) { bestScore = score; best = s; }
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            // Autofocus continu vrai si dispo, sinon autofocus déclenché périodiquement
            List<String> modes = p.getSupportedFocusModes();
            // Continuous picture focus needs no trigger; plain auto focus is run periodically by
            // autoFocusLoop below.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // A rejected parameter set is ignored, so the values are read back next rather than
            // trusted.
            try { camera.setParameters(p); } catch (Exception ignore) { }

            p = camera.getParameters();
            Camera.Size ps = p.getPreviewSize();
            // Decode and layout use the size actually applied, which may differ from best if
            // setParameters failed.
            previewW = ps.width; previewH = ps.height;

            camera.setPreviewDisplay(surface.getHolder());
            // A new decode thread is made on each start because stopCamera quits the old one.
            worker = new HandlerThread("decode"); worker.start();
            workerHandler = new Handler(worker.getLooper());

            // One byte per pixel for luminance plus half as much for chroma, as in the default
            // NV21 preview format: 1280x720 gives 1 382 400 bytes, plus 1024 spare.
            int bufSize = previewW * previewH * 3 / 2 + 1024;
            // Two buffers let the camera fill one while the other is being decoded.
            camera.addCallbackBuffer(new byte[bufSize]);
            camera.addCallbackBuffer(new byte[bufSize]);
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
            // Relance périodique d'autofocus (inutile si le mode continu est actif)
            if ("auto".equals(camera.getParameters().getFocusMode())) scheduleAutoFocus();
            // The preview size is now known, so measure and layout must run again to crop the
            // surface.
            requestLayout();
        } catch (Exception e) {
            stopCamera();
            status.setText("Caméra indisponible. Vérifiez l'autorisation Caméra dans les réglages Android.");
        }
    }

    /**
     * Each autofocus completion, or a failure to start one, schedules the next run 1800 ms later;
     * the loop ends once camera is null or stopCamera removes the pending run.
     */
    private final Runnable autoFocusLoop = new Runnable() {
        @Override public void run() {
            if (camera != null) {
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override public void onAutoFocus(boolean success, Camera cam) {
                            main.postDelayed(autoFocusLoop, 1800);
                        }
                    });
                } catch (Exception e) { main.postDelayed(autoFocusLoop, 1800); }
            }
        }
    };
    /**
     * Removing first keeps a single pending run; the first focus comes 500 ms after the preview
     * starts.
     */
    private void scheduleAutoFocus() { main.removeCallbacks(autoFocusLoop); main.postDelayed(autoFocusLoop, 500); }

    /**
     * Each step checks for null, so it can run when the camera is already stopped, as close() and
     * surfaceDestroyed may both do.
     */
    private void stopCamera() {
        main.removeCallbacks(autoFocusLoop);
        if (camera != null) {
            try { camera.setPreviewCallbackWithBuffer(null); camera.stopPreview(); } catch (Exception ignore) { }
            try { camera.release(); } catch (Exception ignore) { }
            camera = null;
        }
        // Quitting the looper drops any decode still queued; its buffer is then not returned,
        // which does not matter because the camera is released, and busy is cleared so the next
        // start decodes again.
        if (worker != null) { worker.quit(); worker = null; workerHandler = null; }
        busy = false;
        // Releasing the camera switches the flash off, so the flag is reset to match.
        torch = false;
    }

    /**
     * Checks for torch support first; the flag flips only when the mode is supported, so it stays
     * in step with the hardware.
     */
    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                Ui.toast(act, "Pas de lampe sur cet appareil"); return;
            }
            torch = !torch;
            p.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
        } catch (Exception e) { Ui.toast(act, "Lampe indisponible"); }
    }

    // --- layout : aperçu plein écran rogné et centré ---
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Non-preview children are placed at the left edge at their measured size, at the top, or
        // at the bottom when their gravity is BOTTOM; the surface is then scaled to cover the
        // whole view and centered, so any overflow is cropped.
        int w = r - l, h = b - t;
        // Enfants non-aperçu d'abord (en haut par défaut ; en bas si gravité BOTTOM)
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c == surface) continue;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) c.getLayoutParams();
            int childW = c.getMeasuredWidth(), childH = c.getMeasuredHeight();
            int top = 0;
            if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) top = h - childH;
            c.layout(0, top, childW, top + childH);
        }
        if (previewW > 0 && previewH > 0) {
            // dimensions de l'aperçu selon l'orientation d'affichage
            float cw = (rotation % 180 == 0) ? previewW : previewH;
            float ch = (rotation % 180 == 0) ? previewH : previewW;
            // Taking the larger ratio covers the view: for a 1080x2280 view and a 1280x720 preview
            // at rotation 90, cw = 720 and ch = 1280, scale = max(1.5, 1.78125) = 1.78125, giving
            // 1283x2280 with sl = -101.
            float scale = Math.max(w / cw, h / ch);
            int sw = Math.round(cw * scale), sh = Math.round(ch * scale);
            int sl = (w - sw) / 2, st = (h - sh) / 2;
            surface.layout(sl, st, sl + sw, st + sh);
        } else {
            surface.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The surface is measured again at the same cover size that onLayout computes, so its
        // measured size matches the bounds it is given.
        super.onMeasure(widthSpec, heightSpec);
        if (previewW > 0 && previewH > 0) {
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            float cw = (rotation % 180 == 0) ? previewW : previewH;
            float ch = (rotation % 180 == 0) ? previewH : previewW;
            float scale = Math.max(w / cw, h / ch);
            int sw = Math.round(cw * scale), sh = Math.round(ch * scale);
            surface.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Every buffer must go back to the camera through addCallbackBuffer, or frames stop arriving
     * once both are held.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (busy || paused || workerHandler == null) {
            if (camera != null) camera.addCallbackBuffer(data);
            return;
        }
        busy = true;
        // Values are copied before posting because startCamera can change the fields while the
        // worker runs.
        final int w = previewW, h = previewH, rot = rotation;
        workerHandler.post(new Runnable() {
            @Override public void run() {
                String result = null;
                // Any error, including decoding failures, is treated as no code in this frame.
                try { result = decode(data, w, h, rot); } catch (Throwable ignore) { }
                final String found = result;
                main.post(new Runnable() {
                    @Override public void run() {
                        // The buffer is returned only if a camera is still open; after stopCamera
                        // it is dropped.
                        if (ScannerView.this.camera != null) { try { ScannerView.this.camera.addCallbackBuffer(data); } catch (Exception ignore) { } }
                        // Cleared on the main looper only after the buffer is back, so the next
                        // frame can be taken.
                        busy = false;
                        if (found != null) deliver(found);
                    }
                });
            }
        });
    }

    /**
     * The first check drops the same code seen again within 2500 ms; the second drops any code
     * within 600 ms of the last accepted one, or of the last resume(). With a code accepted at t =
     * 1000, the same code at 3000 is dropped (2000 < 2500) and a different code at 1400 is dropped
     * (400 < 600).
     */
    private void deliver(String code) {
        long now = System.currentTimeMillis();
        // Anti double-lecture (même code < 2,5 s), garde-fou global 600 ms
        if (code.equals(lastCode) && now - lastTime < 2500) return;
        if (now - lastTime < 600) return;
        lastCode = code;
        lastTime = now;
        // Single scan: detection stops, the camera closes and the view removes itself before the
        // listener is told.
        if (!continuous) {
            // Scan unique : bip, arrêt de la caméra et fermeture de la vue ;
            // le ToneGenerator n'est libéré que 400 ms plus tard
            paused = true;
            beepOk();
            stopCamera();
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
            if (tone != null) {
                // The tone is released 400 ms later so the 120 ms beep can finish playing.
                final ToneGenerator tg = tone; tone = null;
                main.postDelayed(new Runnable() { @Override public void run() { tg.release(); } }, 400);
            }
            listener.onCode(code);
            listener.onClosed();
        } else {
            // Scan continu : bip immédiat + suspension. C'est l'hôte qui rétablit la détection via resume().
            paused = true;
            beepOk();
            listener.onCode(code);
        }
    }

    /** Rétablit la détection (après la gestion du code reçu en mode continu). */
    public void resume() { lastTime = System.currentTimeMillis(); paused = false; }

    /**
     * Works only on the luminance plane at the start of the buffer; the chroma bytes are ignored,
     * so the rotated copy holds w*h bytes.
     */
    private String decode(byte[] data, int w, int h, int rot) {
        // Tourner l'image pour qu'elle soit « droite » selon l'orientation d'affichage
        byte[] rotated = data;
        int rw = w, rh = h;
        // A frame at rotation 0 or 180 is used as it is; for 90 and 270, pixel (x, y) moves to
        // (h-1-y, x) in an image h wide and w tall, so with w = 4, h = 2 pixel (0, 0) lands at
        // index 1.
        if (rot == 90 || rot == 270) {
            rotated = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int newX = h - 1 - y;
                    int newY = x;
                    rotated[newX + newY * h] = data[x + y * w];
                }
            }
            rw = h; rh = w;
        }
        // Recadrage central : 9/10 de la largeur, 6/10 de la hauteur
        int side = rw * 9 / 10;
        // For a 720x1280 rotated frame the crop is 648 wide and 768 tall, starting at left 36 and
        // top 256.
        int sideY = rh * 6 / 10;
        int left = (rw - side) / 2, top = (rh - sideY) / 2;

        PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
            rotated, rw, rh, left, top, side, sideY, false);
        // The hybrid binarizer is tried first and the global histogram one only if it throws; if
        // both fail the result is null.
        try {
            Result r;
            try {
                r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
            } catch (Exception e1) {
                try {
                    r = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(src)));
                } catch (Exception e2) { r = null; }
            }
            // Surrounding whitespace is trimmed before the code reaches deliver.
            if (r != null && r.getText() != null) return r.getText().trim();
            return null;
        } finally {
            // Runs on every path so no state from this attempt affects the next decode.
            reader.reset();
        }
    }

    /**
     * Draws the visual guide only; its frame is computed apart from the crop used in decode.
     */
    private static class Finder extends View {
        private final Paint dim = new Paint(), corner = new Paint(Paint.ANTI_ALIAS_FLAG), laser = new Paint();
        private float phase = 0f;

        Finder(Context c) {
            super(c);
            dim.setColor(0x99000000);
            corner.setColor(Color.WHITE);
            corner.setStyle(Paint.Style.STROKE);
            corner.setStrokeWidth(Ui.dp(c, 4));
            corner.setStrokeCap(Paint.Cap.ROUND);
            laser.setColor(0xFFEF4444);
            laser.setStrokeWidth(Ui.dp(c, 2));
        }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // The frame is 86% of the width capped at 520 dp, and its height is the smaller of 32%
            // of the view height and 62% of the frame width.
            float fw = Math.min(w * 0.86f, Ui.dp(getContext(), 520));
            float fh = Math.min(h * 0.32f, fw * 0.62f);
            float l = (w - fw) / 2f, t = (h - fh) / 2f, r = l + fw, b = t + fh;

            // Four rectangles shade everything outside the frame and leave its inside clear.
            cv.drawRect(0, 0, w, t, dim);
            cv.drawRect(0, b, w, h, dim);
            cv.drawRect(0, t, l, b, dim);
            cv.drawRect(r, t, w, b, dim);

            // L is the length of each corner arm; each corner draws one horizontal and one
            // vertical stroke.
            float L = Ui.dp(getContext(), 26);
            cv.drawLine(l, t, l + L, t, corner); cv.drawLine(l, t, l, t + L, corner);
            cv.drawLine(r, t, r - L, t, corner); cv.drawLine(r, t, r, t + L, corner);
            cv.drawLine(l, b, l + L, b, corner); cv.drawLine(l, b, l, b - L, corner);
            cv.drawLine(r, b, r - L, b, corner); cv.drawLine(r, b, r, b - L, corner);

            // Ligne laser animée
            phase += 0.025f;
            // phase grows by 0.025 per draw and wraps after 40 draws; |sin(phase * pi)| goes 0 to
            // 1 and back, so the line moves from 10% of the frame height down to 90% and back up.
            if (phase > 1f) phase = 0f;
            float y = t + fh * (0.1f + 0.8f * (float) Math.abs(Math.sin(phase * Math.PI)));
            cv.drawLine(l + L / 2, y, r - L / 2, y, laser);
            // Schedules the next draw about 30 ms later, which keeps the line moving for as long
            // as the view is shown.
            postInvalidateDelayed(30);
        }
    }

}
