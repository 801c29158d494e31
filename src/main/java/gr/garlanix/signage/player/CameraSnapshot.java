package gr.garlanix.signage.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One still image from one of the device's cameras, as a base64 JPEG string.
 *
 * Flow: open the device for the requested lens ("back" selects the back lens via
 * LENS_FACING, anything else the front one) -> one session with a preview and a JPEG
 * surface -> repeating preview, warm up a fixed number of frames so AE/AWB converge ->
 * then a still capture -> read the JPEG bytes from the still reader.
 * Everything runs on a dedicated HandlerThread so the caller can block on
 * {@link #capture} without that thread ever touching a Camera2 callback.
 */
final class CameraSnapshot {
    private static final String TAG = "maiPlayer";

    /** Frames to let go by before trusting the image (AE/AWB convergence). */
    private static final int WARMUP_FRAMES = 10;
    /** Hard ceiling for the whole open-session-snapshot sequence, seconds. */
    private static final long DEADLINE_S = 10;

    /** Widest JPEG stream size requested from the sensor. */
    private static final int SENSOR_MAX_WIDTH = 2048;

    private CameraSnapshot() {}

    /** Whether the hardware is there at all (cheap; no permission needed). */
    static boolean available(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Whether the operator has granted CAMERA to this app. */
    static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Capture one JPEG frame from the requested lens and return it as a base64 string.
     * Blocks for at most {@value #DEADLINE_S} s. Throws {@link Failure} on any hardware,
     * permission or timing problem.
     *
     * @param facing "back" for the back lens, anything else for the front one.
     * @param width  max pixel width of the encoded image (0 = keep full size).
     */
    static String capture(Context context, String facing, int width, int quality) throws Failure {
        // Checks run cheapest first, and each failure carries its own code, so a caller can tell
        // missing hardware ("no_camera") from an ungranted permission ("permission_pending").
        if (!available(context)) {
            throw new Failure("no_camera", "no camera feature");
        }
        if (!permitted(context)) {
            throw new Failure("permission_pending", "CAMERA not granted");
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            throw new Failure("no_camera", "no CameraManager");
        }
        String cameraId;
        CameraCharacteristics characteristics;
        try {
            // pickCamera returns null only when the device lists no cameras; a missing requested
            // lens still yields the first id.
            cameraId = pickCamera(manager, facing);
            if (cameraId == null) {
                throw new Failure("no_camera", "empty camera list");
            }
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw new Failure("capture_failed", "characteristics: " + e);
        }

        // A fresh thread per call: all Camera2 and ImageReader callbacks run on it while the
        // caller stays blocked inside session.run.
        HandlerThread thread = new HandlerThread("mai-camera");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Orientation is worked out once, from the display rotation at this moment, before the
        // camera is opened.
        Session session = new Session(characteristics, jpegOrientation(context, characteristics));
        try {
            byte[] jpeg = session.run(manager, cameraId, handler);
            return encode(jpeg, width, quality);
        } finally {
            session.close();
            thread.quitSafely();
        }
    }

    // Camera selection ----------------------------------------------------

    private static String pickCamera(CameraManager manager, String facing) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        if (ids.length == 0) {
            return null;
        }
        // Any value other than exactly "back", null included, selects the front lens.
        int want = "back".equals(facing)
                ? CameraCharacteristics.LENS_FACING_BACK
                : CameraCharacteristics.LENS_FACING_FRONT;
        // Costs one characteristics lookup per id; the first match in list order wins.
        for (String id : ids) {
            Integer lens = manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING);
            if (lens != null && lens == want) {
                return id;
            }
        }
        // Asked-for lens not present: fall back to the first camera so the op still
        // returns a frame rather than failing.
        return ids[0];
    }

    /**
     * Degrees to rotate the sensor image so it is upright on the display right now —
     * the standard Camera2 rotation math. Front lenses get the display sign flipped.
     */
    private static int jpegOrientation(Context context, CameraCharacteristics characteristics) {
        Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // No sensor orientation reported: no rotation is requested.
        if (sensor == null) {
            return 0;
        }
        int displayDeg = 0;
        // Only an Activity gives access to its display here; any other Context counts as rotation
        // 0.
        if (context instanceof Activity) {
            switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:  displayDeg = 90;  break;
                case Surface.ROTATION_180: displayDeg = 180; break;
                case Surface.ROTATION_270: displayDeg = 270; break;
                default:                   displayDeg = 0;   break;
            }
        }
        // Example: back lens, sensor 90, display 90 gives deg 270 and (90+270+360)%360 = 0; front
        // lens, sensor 270, display 90 gives deg -270 and 0. The +360 keeps the sum non-negative
        // before the modulo.
        int deg = (360 - displayDeg) % 360;
        Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (lens != null && lens == CameraCharacteristics.LENS_FACING_FRONT) {
            deg = -deg;
        }
        return (sensor + deg + 360) % 360;
    }

    /**
     * The widest output size of the format not above maxWidth; otherwise the narrowest
     * available one; 640x480 when the camera lists none.
     */
    private static Size pickSize(CameraCharacteristics characteristics, int format, int maxWidth) {
        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(format);
        if (sizes == null || sizes.length == 0) {
            return new Size(640, 480);
        }
        Size best = null;
        for (Size s : sizes) {
            // Only width is compared; height and aspect ratio play no part. With cap 800 and
            // widths 1920, 1280, 800, 640 this picks 800; on equal widths the first listed stays.
            if (s.getWidth() <= maxWidth && (best == null || s.getWidth() > best.getWidth())) {
                best = s;
            }
        }
        if (best != null) {
            return best;
        }
        // Everything is bigger than the cap: smallest of what exists.
        best = sizes[0];
        for (Size s : sizes) {
            if (s.getWidth() < best.getWidth()) {
                best = s;
            }
        }
        return best;
    }

    // One capture session -------------------------------------------------

    /** Carries the open/capture state machine; one instance per {@link #capture} call. */
    private static final class Session {
        private final CameraCharacteristics characteristics;
        private final int orientation;
        /**
         * Counted down by the still listener or by fail(); only the first countDown matters, so
         * only the first outcome releases run().
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private final AtomicReference<byte[]> jpeg = new AtomicReference<>();
        private final AtomicReference<String> error = new AtomicReference<>();

        private CameraDevice device;
        private CameraCaptureSession capture;
        private ImageReader preview;
        private ImageReader still;
        /**
         * Only touched from capture callbacks on the handler thread.
         */
        private int frames;
        /** Set by close(), under the Session's lock; a camera that opens later is closed at once. */
        private boolean closed;

        Session(CameraCharacteristics characteristics, int orientation) {
            this.characteristics = characteristics;
            this.orientation = orientation;
        }

        byte[] run(CameraManager manager, String cameraId, Handler handler) throws Failure {
            // Preview is capped at width 800 and the still at SENSOR_MAX_WIDTH; the caller's width
            // is applied later, in encode.
            Size previewSize = pickSize(characteristics,
                    android.graphics.ImageFormat.YUV_420_888, 800);
            Size stillSize = pickSize(characteristics,
                    android.graphics.ImageFormat.JPEG, SENSOR_MAX_WIDTH);

            // The preview stream exists only for its frames: they are what AE/AWB need to
            // converge. Images are acquired and closed immediately so the reader never
            // backs up.
            preview = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    android.graphics.ImageFormat.YUV_420_888, 3);
            preview.setOnImageAvailableListener(reader -> {
                Image stale = reader.acquireLatestImage();
                if (stale != null) {
                    stale.close();
                }
            }, handler);

            still = ImageReader.newInstance(stillSize.getWidth(), stillSize.getHeight(),
                    android.graphics.ImageFormat.JPEG, 2);
            still.setOnImageAvailableListener(reader -> {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                try {
                    // A JPEG image has one plane holding the compressed bytes; remaining() is
                    // their exact length.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    jpeg.set(bytes);
                } finally {
                    // In finally so run() wakes even if reading the buffer throws; jpeg then stays
                    // null and run() reports an empty image.
                    image.close();
                    done.countDown();
                }
            }, handler);

            try {
                // Returns at once; from here on callbacks drive the sequence: onOpened, configure,
                // warmUp, shoot, still listener.
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice opened) {
                        synchronized (Session.this) {
                            device = opened;
                            // Opened after run() gave up and close() ran: close again, now
                            // with the device set.
                            if (closed) {
                                close();
                                return;
                            }
                        }
                        configure(handler);
                    }

                    @Override
                    public void onDisconnected(CameraDevice disconnected) {
                        fail("camera disconnected");
                    }

                    @Override
                    public void onError(CameraDevice failed, int errorCode) {
                        fail("camera error " + errorCode);
                    }
                }, handler);
            } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
                // Only synchronous open errors land here; later ones arrive through the callbacks
                // and fail().
                throw new Failure("capture_failed", "open: " + e);
            }

            try {
                // One deadline covers opening, configuring, warm-up and the still capture
                // together.
                if (!done.await(DEADLINE_S, TimeUnit.SECONDS)) {
                    throw new Failure("capture_failed", "timed out after " + DEADLINE_S + "s");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller before turning the interrupt into a
                // Failure.
                Thread.currentThread().interrupt();
                throw new Failure("capture_failed", "interrupted");
            }
            // An error is checked before the image: once fail() has stored a message, any bytes
            // are ignored.
            String err = error.get();
            if (err != null) {
                throw new Failure("capture_failed", err);
            }
            byte[] bytes = jpeg.get();
            if (bytes == null || bytes.length == 0) {
                throw new Failure("capture_failed", "empty image");
            }
            return bytes;
        }

        private void configure(Handler handler) {
            try {
                // Both surfaces must be in the session from the start: warm-up targets one, the
                // still the other, on the same session.
                ArrayList<Surface> targets = new ArrayList<>(Arrays.asList(
                        preview.getSurface(), still.getSurface()));
                device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession configured) {
                        capture = configured;
                        warmUp(handler);
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession failed) {
                        fail("session configure failed");
                    }
                }, handler);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                fail("session: " + e);
            }
        }

        private void warmUp(Handler handler) {
            try {
                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                request.addTarget(preview.getSurface());
                // Auto-exposure/auto-white-balance converge on their own in auto mode; the
                // warm-up is just letting a fixed number of frames go by.
                request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                capture.setRepeatingRequest(request.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest completed,
                                                   TotalCaptureResult result) {
                        // Equality, not >=: completions still arriving after stopRepeating push
                        // frames past WARMUP_FRAMES without a second shot.
                        if (++frames == WARMUP_FRAMES) {
                            shoot();
                        }
                    }
                }, handler);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                fail("warm-up: " + e);
            }
        }

        private void shoot() {
            try {
                capture.stopRepeating();
                CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                request.addTarget(still.getSurface());
                request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                request.set(CaptureRequest.JPEG_ORIENTATION, orientation);
                // The sensor JPEG is always quality 90; the caller's quality only applies to the
                // re-encode in encode.
                request.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
                // No callback and no handler: the result is picked up by the still reader's
                // listener alone.
                capture.capture(request.build(), null, null);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                fail("still: " + e);
            }
        }

        private void fail(String message) {
            Log.w(TAG, "camera snapshot failed: " + message);
            // First error wins; later messages are only logged.
            error.compareAndSet(null, message);
            done.countDown();
        }

        /**
         * Each step is null-checked and best-effort, since close() also runs after failures that
         * left fields unset and one failing close must not skip the rest.
         */
        synchronized void close() {
            closed = true;
            try {
                if (capture != null) {
                    capture.close();
                }
            } catch (RuntimeException ignored) {
            }
            try {
                if (device != null) {
                    device.close();
                }
            } catch (RuntimeException ignored) {
            }
            if (preview != null) {
                preview.close();
            }
            if (still != null) {
                still.close();
            }
        }
    }

    // Resize + encode -----------------------------------------------------

    private static String encode(byte[] jpeg, int width, int quality) throws Failure {
        Bitmap full = null;
        Bitmap scaled = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass fills only the dimensions, so no full-size bitmap is allocated just to
            // measure it.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            if (width > 0) {
                // Decode to under 2x the wanted width, then do one accurate resize below.
                while (bounds.outWidth / (decode.inSampleSize * 2) >= width) {
                    decode.inSampleSize *= 2;
                }
            }
            full = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, decode);
            if (full == null) {
                throw new Failure("capture_failed", "undecodable JPEG");
            }
            Bitmap out = full;
            if (width > 0 && full.getWidth() > width) {
                // Keeps the aspect ratio, at least 1 pixel: 512x384 scaled to width 300 gives
                // height 225.
                int height = Math.max(1, Math.round(full.getHeight() * (width / (float) full.getWidth())));
                out = scaled = Bitmap.createScaledBitmap(full, width, height, true);
            }
            ByteArrayOutputStream recoded = new ByteArrayOutputStream();
            // Quality is clamped to 1..100; zero or negative becomes 1.
            out.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(100, quality)), recoded);
            return Base64.encodeToString(recoded.toByteArray(), Base64.NO_WRAP);
        } catch (OutOfMemoryError oom) {
            // A decode too large for the heap becomes a Failure instead of crashing the player.
            throw new Failure("capture_failed", "out of memory encoding");
        } finally {
            // The identity check keeps one bitmap from being recycled twice.
            if (scaled != null && scaled != full) {
                scaled.recycle();
            }
            if (full != null) {
                full.recycle();
            }
        }
    }

    /** A capture failure carrying a reason code. */
    static final class Failure extends Exception {
        /**
         * One of "no_camera", "permission_pending" or "capture_failed", as thrown in this class.
         */
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
