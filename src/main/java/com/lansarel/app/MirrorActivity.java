/*
 * Runs a full-screen mirror on CameraX: a camera is bound with a Preview and an ImageCapture use
 * case, and the controls change the mode preset, colour filter, lighting, mirroring, grid, zoom
 * and exposure. The state lives in fields (useFront, mirrorOn, mode, filter, light, frozen,
 * pendingZoom), and bindCamera, applyMode, applyLight and refreshChrome read those fields to
 * rebuild the camera binding, the window and the button states. Freezing takes one picture, shows
 * it in an ImageView and unbinds the camera until live view resumes. Photos are saved to
 * MediaStore, either by ImageCapture when live or by rendering the frozen view.
 */
package com.lansarel.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/** 美镜：预览 / 滤镜 / 各模式预设 / 灯光 / 定格 / 镜像 / 构图网格 / 双指缩放 / 拍照。 */
public class MirrorActivity extends AppCompatActivity {

    private static final String TAG = "LansarelMirror";
    /**
     * Request code used to match the camera permission answer in onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA = 71;

    /**
     * Mode values are also indexes into modeViews, so their order must match the array built in
     * onCreate.
     */
    private static final int MODE_FACE = 0;
    private static final int MODE_MAKEUP = 1;
    private static final int MODE_HAIR = 2;
    private static final int MODE_CLOTHES = 3;
    private static final int MODE_MAGNIFY = 4;

    /**
     * Filter values index filterViews in the same way and select a matrix in colorFilterOrNull.
     */
    private static final int FILTER_NONE = 0;
    private static final int FILTER_WARM = 1;
    private static final int FILTER_COOL = 2;
    private static final int FILTER_BW = 3;

    /**
     * Light modes are cycled in ascending order by cycleLight, so LIGHT_TORCH must stay the
     * largest value.
     */
    private static final int LIGHT_OFF = 0;
    private static final int LIGHT_SCREEN = 1;
    private static final int LIGHT_FILL = 2;
    private static final int LIGHT_TORCH = 3;

    private PreviewView previewView;
    private ImageView freezeView;
    private View fillLight;
    private MirrorGridView gridView;
    private TextView zoomLabel;
    private SeekBar zoomBar;
    private SeekBar exposureBar;
    private TextView btnLight;
    private TextView btnFreeze;
    private TextView btnFlip;
    private TextView btnGrid;
    private TextView[] modeViews;
    private TextView[] filterViews;

    /**
     * The camera fields are null until the provider future completes and a bind succeeds. After a
     * freeze, cameraControl is set back to null while cameraInfo keeps the last camera.
     */
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private CameraControl cameraControl;
    private CameraInfo cameraInfo;

    private boolean useFront = true;
    private boolean mirrorOn = true;
    /**
     * True while freezeView shows a captured still and the camera is unbound.
     */
    private boolean frozen;
    private boolean gridOn;
    private int mode = MODE_FACE;
    private int filter = FILTER_NONE;
    private int light = LIGHT_OFF;

    /**
     * The zoom ratio wanted for the next bind or preset. It is replaced by the clamped value once
     * the camera reports its zoom range.
     */
    private float pendingZoom = 1.4f;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set around setProgress calls made from code, so the seek bar listeners do not push the value
     * back to the camera.
     */
    private boolean applyingBars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as the mirror is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mirror);
        hideSystemBars();

        previewView = findViewById(R.id.mirror_preview);
        freezeView = findViewById(R.id.mirror_freeze);
        fillLight = findViewById(R.id.mirror_fill_light);
        gridView = findViewById(R.id.mirror_grid);
        zoomLabel = findViewById(R.id.mirror_zoom_label);
        zoomBar = findViewById(R.id.mirror_zoom);
        exposureBar = findViewById(R.id.mirror_exposure);
        btnLight = findViewById(R.id.mirror_btn_light);
        btnFreeze = findViewById(R.id.mirror_btn_freeze);
        btnFlip = findViewById(R.id.mirror_btn_flip);
        btnGrid = findViewById(R.id.mirror_btn_grid);

        // COMPATIBLE mode makes PreviewView render into a TextureView, which applyFilterPaint
        // looks up to attach the colour filter.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);

        modeViews = new TextView[]{
                findViewById(R.id.mirror_mode_face),
                findViewById(R.id.mirror_mode_makeup),
                findViewById(R.id.mirror_mode_hair),
                findViewById(R.id.mirror_mode_clothes),
                findViewById(R.id.mirror_mode_magnify),
        };
        filterViews = new TextView[]{
                findViewById(R.id.mirror_filter_none),
                findViewById(R.id.mirror_filter_warm),
                findViewById(R.id.mirror_filter_cool),
                findViewById(R.id.mirror_filter_bw),
        };

        findViewById(R.id.mirror_btn_close).setOnClickListener(v -> finish());
        // Each listener captures its own index copy, so tapping view i selects mode i.
        for (int i = 0; i < modeViews.length; i++) {
            final int m = i;
            modeViews[i].setOnClickListener(v -> applyMode(m, true));
        }
        for (int i = 0; i < filterViews.length; i++) {
            final int f = i;
            filterViews[i].setOnClickListener(v -> setFilter(f));
        }

        findViewById(R.id.mirror_btn_light).setOnClickListener(v -> cycleLight());
        findViewById(R.id.mirror_btn_freeze).setOnClickListener(v -> toggleFreeze());
        findViewById(R.id.mirror_btn_capture).setOnClickListener(v -> capturePhoto());
        findViewById(R.id.mirror_btn_camera).setOnClickListener(v -> switchCamera());
        findViewById(R.id.mirror_btn_flip).setOnClickListener(v -> toggleMirror());
        findViewById(R.id.mirror_btn_grid).setOnClickListener(v -> toggleGrid());

        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Only drags by the user are forwarded; progress set by syncZoomBar reports
                // fromUser false and is also fenced by applyingBars.
                if (!fromUser || applyingBars) return;
                applyZoomFromBar(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        exposureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (!fromUser || applyingBars) return;
                applyExposureFromBar(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        // Pinch zoom multiplies the camera's current ratio by the gesture's scale factor and
        // clamps the result to the device range. For example, 2.0 × 1.1 gives 2.2, while 7.8 × 1.1
        // on a device whose maximum is 8 gives 8.
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // Pinching does nothing while frozen or before a bind, because there is no
                        // live control to drive.
                        if (frozen || cameraControl == null || cameraInfo == null) return false;
                        LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
                        ZoomState s = zoomState.getValue();
                        if (s == null) return false;
                        float next = s.getZoomRatio() * detector.getScaleFactor();
                        next = Math.max(s.getMinZoomRatio(), Math.min(s.getMaxZoomRatio(), next));
                        cameraControl.setZoomRatio(next);
                        pendingZoom = next;
                        syncZoomBar(next);
                        return true;
                    }
                });
        View tapArea = findViewById(R.id.mirror_tap_area);
        tapArea.setOnTouchListener((v, event) -> {
            // The listener always returns true, so the tap area takes every touch and all pinch
            // events reach the detector.
            scaleDetector.onTouchEvent(event);
            return true;
        });

        // Loads the face preset into the fields before any camera exists; rebind is false because
        // there is no provider yet.
        applyMode(MODE_FACE, false);
        refreshChrome();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    /**
     * The camera starts only after the permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        // An empty result array, which happens when the request is cancelled, is treated as a
        // denial and closes the mirror.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(this, R.string.mirror_need_camera, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every bound use case so the camera is not held after the activity goes away.
        super.onDestroy();
        if (cameraProvider != null) cameraProvider.unbindAll();
    }

    private void hideSystemBars() {
        // Draws edge to edge behind the hidden bars; a swipe shows them only briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Gets the shared camera provider asynchronously. The listener runs on the main executor, so
     * bindCamera and its view updates happen on the UI thread.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCamera();
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "camera provider", e);
                // On failure the activity stays open with no camera and shows an error.
                Toast.makeText(this, R.string.mirror_camera_error, Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Rebuilds the whole camera pipeline from the current fields. It unbinds everything first,
     * then binds a new Preview and ImageCapture to the selected lens, and then pushes flip, filter
     * and light onto the new camera. applyMode, switchCamera and unfreeze call it whenever the
     * lens or the frozen state changes.
     */
    private void bindCamera() {
        if (cameraProvider == null || previewView == null) return;
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Minimize-latency mode shortens the wait for both the freeze still and the gallery
        // capture.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        CameraSelector selector = useFront ? CameraSelector.DEFAULT_FRONT_CAMERA
                : CameraSelector.DEFAULT_BACK_CAMERA;
        try {
            Camera camera = cameraProvider.bindToLifecycle(this, selector, preview, imageCapture);
            cameraControl = camera.getCameraControl();
            cameraInfo = camera.getCameraInfo();
            applyPreviewFlip();
            applyFilterPaint();
            applyLight();
            // Zoom and exposure are applied one main-loop pass later so the new camera can publish
            // its zoom and exposure state. The filter is re-applied there because PreviewView's
            // TextureView may not exist yet at bind time. If ZoomState is still null,
            // applyZoomRatio returns and pendingZoom stays unchanged.
            previewView.post(() -> {
                applyZoomRatio(pendingZoom);
                centerExposureBar();
                applyFilterPaint();
            });
        } catch (Exception e) {
            Log.e(TAG, "bind", e);
            Toast.makeText(this, R.string.mirror_camera_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a preset by setting lens, mirroring and target zoom. The makeup and magnify presets
     * raise the light only when it is off, so a light the user picked is kept. For example,
     * magnify with light OFF becomes SCREEN at 5.0× (clamped later to the device maximum), while
     * magnify with FILL keeps FILL.
     */
    private void applyMode(int newMode, boolean rebind) {
        mode = newMode;
        switch (newMode) {
            case MODE_MAKEUP:
                useFront = true;
                mirrorOn = true;
                pendingZoom = 2.6f;
                if (light == LIGHT_OFF) light = LIGHT_FILL;
                break;
            case MODE_HAIR:
                useFront = true;
                mirrorOn = true;
                pendingZoom = 1.0f;
                break;
            case MODE_CLOTHES:
                useFront = false;
                mirrorOn = false;
                pendingZoom = 1.0f;
                break;
            case MODE_MAGNIFY:
                useFront = true;
                mirrorOn = true;
                pendingZoom = 5.0f;
                if (light == LIGHT_OFF) light = LIGHT_SCREEN;
                break;
            case MODE_FACE:
            default:
                useFront = true;
                mirrorOn = true;
                pendingZoom = 1.4f;
                break;
        }
        // Leaving a frozen still without rebinding here avoids binding twice, because the rebind
        // branch below binds anyway.
        if (frozen) unfreeze(false);
        refreshChrome();
        if (rebind && cameraProvider != null) {
            bindCamera();
        } else if (cameraControl != null) {
            applyPreviewFlip();
            applyLight();
            applyZoomRatio(pendingZoom);
        }
    }

    /**
     * Updates the highlighted chip, the live preview layer and, if a still is showing, its colour
     * filter, so the frozen image follows filter changes too.
     */
    private void setFilter(int f) {
        filter = f;
        refreshChrome();
        applyFilterPaint();
        if (freezeView.getVisibility() == View.VISIBLE && freezeView.getDrawable() != null) {
            freezeView.setColorFilter(colorFilterOrNull());
        }
    }

    /**
     * Steps OFF → SCREEN → FILL → TORCH → OFF and skips TORCH when the camera has no flash. For
     * example, FILL (2) goes to 3, and without a flash that becomes OFF (0). Before any bind,
     * cameraInfo is null, so the torch is never offered.
     */
    private void cycleLight() {
        boolean hasFlash = cameraInfo != null && cameraInfo.hasFlashUnit();
        int next = light + 1;
        if (next > LIGHT_TORCH) next = LIGHT_OFF;
        if (next == LIGHT_TORCH && !hasFlash) next = LIGHT_OFF;
        light = next;
        applyLight();
        refreshChrome();
    }

    /**
     * Any light mode other than OFF forces full window brightness, the torch included. Only FILL
     * shows the fill overlay view.
     */
    private void applyLight() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (light == LIGHT_OFF) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = 1.0f;
        }
        getWindow().setAttributes(lp);
        fillLight.setVisibility(light == LIGHT_FILL ? View.VISIBLE : View.GONE);
        // The torch is skipped when no camera is bound, for example while frozen; the next
        // bindCamera calls applyLight again.
        if (cameraControl != null) {
            cameraControl.enableTorch(light == LIGHT_TORCH);
        }
    }

    /**
     * Freezing captures one still to a fixed cache file. That file is overwritten on each freeze,
     * decoded, turned upright from its EXIF tag, shown with the current filter, and then the
     * camera is unbound to stop the live feed. A second tap resumes live view with a fresh bind.
     */
    private void toggleFreeze() {
        if (frozen) {
            unfreeze(true);
            return;
        }
        // Freezing has no effect before the first successful bind.
        if (imageCapture == null) return;
        File tmp = new File(getCacheDir(), "mirror_freeze.jpg");
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(tmp)
                .setMetadata(captureMetadata())
                .build();
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        // decodeFile returns null for an unreadable file, which is reported as a
                        // failed freeze and leaves the live view running.
                        Bitmap bmp = BitmapFactory.decodeFile(tmp.getAbsolutePath());
                        if (bmp == null) {
                            Toast.makeText(MirrorActivity.this,
                                    R.string.mirror_freeze_fail, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        bmp = applyExifOrientation(bmp, tmp.getAbsolutePath());
                        freezeView.setImageBitmap(bmp);
                        freezeView.setColorFilter(colorFilterOrNull());
                        freezeView.setVisibility(View.VISIBLE);
                        frozen = true;
                        if (cameraProvider != null) {
                            // cameraControl is cleared so the zoom, exposure and torch paths treat
                            // the camera as absent while frozen.
                            cameraProvider.unbindAll();
                            cameraControl = null;
                        }
                        refreshChrome();
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Toast.makeText(MirrorActivity.this,
                                R.string.mirror_freeze_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Clears the still and the frozen flag. rebindCamera is false when the caller rebinds on its
     * own, as applyMode and switchCamera do.
     */
    private void unfreeze(boolean rebindCamera) {
        frozen = false;
        freezeView.setImageBitmap(null);
        freezeView.setVisibility(View.GONE);
        refreshChrome();
        if (rebindCamera) bindCamera();
    }

    /**
     * While frozen, the saved image is what freezeView draws, at the view's pixel size and with
     * its colour filter. When live, ImageCapture writes the sensor image straight into MediaStore,
     * and the preview filter is not applied to that file.
     */
    private void capturePhoto() {
        // A frozen view not yet laid out (zero size) cannot be rendered, so it falls through to
        // the live capture path.
        if (frozen && freezeView.getWidth() > 0 && freezeView.getHeight() > 0) {
            Bitmap shot = Bitmap.createBitmap(freezeView.getWidth(), freezeView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            freezeView.draw(canvas);
            saveBitmapToGallery(shot);
            return;
        }
        if (imageCapture == null) {
            Toast.makeText(this, R.string.mirror_camera_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name uses second resolution with a fixed US locale so the digits are ASCII, for
        // example Lansarel_mirror_YYYYMMDD_HHMMSS.jpg.
        String name = "Lansarel_mirror_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + ".jpg";
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is only set from Android Q up; older releases get no subfolder value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lansarel");
        }
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(
                getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                .setMetadata(captureMetadata())
                .build();
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        Toast.makeText(MirrorActivity.this, R.string.mirror_saved, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Toast.makeText(MirrorActivity.this, R.string.mirror_save_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Writes a bitmap as a JPEG at quality 92 through a new MediaStore row. The row is created
     * first, then its stream is filled, and any failure after the insert deletes the row so no
     * empty entry stays in the gallery.
     */
    private void saveBitmapToGallery(Bitmap bmp) {
        String name = "Lansarel_mirror_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + ".jpg";
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lansarel");
        }
        Uri uri = null;
        try {
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // Null results are turned into exceptions so every failure goes through the single
            // cleanup path below.
            if (uri == null) throw new IllegalStateException("insert");
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("stream");
                // A write error (e.g. storage full) makes compress return false, not throw.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)) throw new IllegalStateException("compress");
            }
            Toast.makeText(this, R.string.mirror_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            if (uri != null) getContentResolver().delete(uri, null, null);
            Toast.makeText(this, R.string.mirror_save_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the EXIF orientation tag as a matrix so the bitmap displays upright. Unreadable EXIF
     * or a normal or unknown tag returns the input unchanged. For TRANSPOSE the bitmap is rotated
     * 90° and then mirrored horizontally; for TRANSVERSE it is rotated −90° and then mirrored.
     */
    private static Bitmap applyExifOrientation(Bitmap bmp, String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return bmp;
        }
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
            default: return bmp;
        }
        // createBitmap with filtering makes a transformed copy. The source is recycled only when a
        // new bitmap came back, so the returned bitmap is never recycled.
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (out != bmp) bmp.recycle();
        return out;
    }

    /**
     * Asks ImageCapture to mirror saved images only for the front camera with mirroring on, so a
     * mirrored back-camera preview still saves unmirrored.
     */
    private ImageCapture.Metadata captureMetadata() {
        ImageCapture.Metadata md = new ImageCapture.Metadata();
        md.setReversedHorizontal(useFront && mirrorOn);
        return md;
    }

    /**
     * Switching lens leaves a still without an extra bind, mirrors only the front camera, and
     * resets the target zoom to 1.0 before rebinding.
     */
    private void switchCamera() {
        if (frozen) unfreeze(false);
        useFront = !useFront;
        mirrorOn = useFront;
        pendingZoom = 1.0f;
        refreshChrome();
        bindCamera();
    }

    /**
     * Flips only the preview view; capture mirroring is read from the fields when the next picture
     * is taken.
     */
    private void toggleMirror() {
        mirrorOn = !mirrorOn;
        applyPreviewFlip();
        refreshChrome();
    }

    private void toggleGrid() {
        gridOn = !gridOn;
        gridView.setVisibility(gridOn ? View.VISIBLE : View.GONE);
        refreshChrome();
    }

    /**
     * Front camera: mirroring on keeps scale 1 and mirroring off sets −1. Back camera: the
     * reverse, so mirroring on sets −1.
     */
    private void applyPreviewFlip() {
        float sx = 1f;
        if (useFront) sx = mirrorOn ? 1f : -1f;
        else sx = mirrorOn ? -1f : 1f;
        previewView.setScaleX(sx);
    }

    /**
     * Clamps the ratio to the camera's range and stores the clamped value. For example, a 5.0
     * preset on a device with a maximum of 4.0 sets 4.0 and leaves pendingZoom at 4.0.
     */
    private void applyZoomRatio(float ratio) {
        if (cameraControl == null || cameraInfo == null) return;
        LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
        ZoomState s = zoomState.getValue();
        if (s == null) return;
        float clamped = Math.max(s.getMinZoomRatio(), Math.min(s.getMaxZoomRatio(), ratio));
        cameraControl.setZoomRatio(clamped);
        pendingZoom = clamped;
        syncZoomBar(clamped);
    }

    /**
     * Maps progress from 0 to 1000 linearly onto the zoom range. For example, with min 1 and max
     * 8, progress 500 gives 1 + 7 × 0.5 = 4.5.
     */
    private void applyZoomFromBar(int progressThousandth) {
        if (cameraInfo == null || cameraControl == null) return;
        LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
        ZoomState s = zoomState.getValue();
        if (s == null) return;
        float min = s.getMinZoomRatio();
        float max = s.getMaxZoomRatio();
        float ratio = min + (max - min) * (progressThousandth / 1000f);
        cameraControl.setZoomRatio(ratio);
        pendingZoom = ratio;
        zoomLabel.setText(getString(R.string.mirror_zoom_fmt, ratio));
    }

    /**
     * Inverse of applyZoomFromBar. For example, ratio 2.6 in range 1 to 8 gives round(1000 × 1.6 /
     * 7) = 229. A zero-width range gives 0 instead of dividing by zero, and the result is clamped
     * to 0–1000.
     */
    private void syncZoomBar(float ratio) {
        // Before a camera is bound there is no range to map onto, so only the label is updated.
        if (cameraInfo == null) {
            zoomLabel.setText(getString(R.string.mirror_zoom_fmt, ratio));
            return;
        }
        LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
        ZoomState s = zoomState.getValue();
        if (s == null) return;
        float min = s.getMinZoomRatio();
        float max = s.getMaxZoomRatio();
        int thousandth = max > min ? Math.round(1000f * (ratio - min) / (max - min)) : 0;
        applyingBars = true;
        zoomBar.setProgress(Math.max(0, Math.min(1000, thousandth)));
        applyingBars = false;
        zoomLabel.setText(getString(R.string.mirror_zoom_fmt, ratio));
    }

    /**
     * Moves the exposure bar to the camera's current compensation index and disables the bar on
     * cameras without compensation.
     */
    private void centerExposureBar() {
        if (cameraInfo == null) return;
        ExposureState es = cameraInfo.getExposureState();
        if (!es.isExposureCompensationSupported()) {
            exposureBar.setEnabled(false);
            return;
        }
        exposureBar.setEnabled(true);
        Range<Integer> range = es.getExposureCompensationRange();
        int idx = es.getExposureCompensationIndex();
        applyingBars = true;
        exposureBar.setProgress(indexToBar(idx, range));
        applyingBars = false;
    }

    /**
     * Sends the bar position, read on a 0–200 scale, to the camera as a compensation index.
     */
    private void applyExposureFromBar(int progress200) {
        if (cameraControl == null || cameraInfo == null) return;
        ExposureState es = cameraInfo.getExposureState();
        if (!es.isExposureCompensationSupported()) return;
        Range<Integer> range = es.getExposureCompensationRange();
        cameraControl.setExposureCompensationIndex(barToIndex(progress200, range));
    }

    /**
     * Maps an index onto 0–200. For example, range −12 to 12 with index 0 gives round(200 × 12 /
     * 24) = 100. A single-value range returns the middle, 100, to avoid division by zero.
     */
    private static int indexToBar(int index, Range<Integer> range) {
        int min = range.getLower();
        int max = range.getUpper();
        if (max == min) return 100;
        return Math.round(200f * (index - min) / (max - min));
    }

    /**
     * Inverse mapping. For example, bar 150 in range −12 to 12 gives round(−12 + 24 × 0.75) = 6.
     */
    private static int barToIndex(int progress200, Range<Integer> range) {
        int min = range.getLower();
        int max = range.getUpper();
        return Math.round(min + (max - min) * (progress200 / 200f));
    }

    /**
     * Tints the live preview by giving its TextureView a hardware layer whose paint carries the
     * colour filter. A null paint removes the tint. Without a TextureView the call does nothing.
     */
    private void applyFilterPaint() {
        ColorMatrixColorFilter cf = colorFilterOrNull();
        Paint paint = null;
        if (cf != null) {
            paint = new Paint();
            paint.setColorFilter(cf);
        }
        TextureView tv = findTexture(previewView);
        if (tv != null) {
            tv.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    @Nullable
    private ColorMatrixColorFilter colorFilterOrNull() {
        // Each matrix row computes one output channel as scale × input + offset. In the warm
        // matrix, red 100 becomes 1.15 × 100 + 18 = 133 and blue 100 becomes 82. The cool matrix
        // shifts the other way. Black and white sets saturation to zero.
        ColorMatrix cm = new ColorMatrix();
        switch (filter) {
            case FILTER_WARM:
                cm.set(new float[]{
                        1.15f, 0, 0, 0, 18,
                        0, 1.05f, 0, 0, 8,
                        0, 0, 0.82f, 0, 0,
                        0, 0, 0, 1, 0});
                break;
            case FILTER_COOL:
                cm.set(new float[]{
                        0.82f, 0, 0, 0, 0,
                        0, 1.02f, 0, 0, 6,
                        0, 0, 1.18f, 0, 16,
                        0, 0, 0, 1, 0});
                break;
            case FILTER_BW:
                cm.setSaturation(0f);
                break;
            case FILTER_NONE:
            default:
                // No filter returns null, and callers use that to clear the tint.
                return null;
        }
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Depth-first search that returns the first TextureView found in the view tree, or null.
     */
    @Nullable
    private static TextureView findTexture(View v) {
        if (v instanceof TextureView) return (TextureView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextureView tv = findTexture(g.getChildAt(i));
                if (tv != null) return tv;
            }
        }
        return null;
    }

    /**
     * Redraws every control from the state fields, so it must be called after any field change.
     * The zoom label shows pendingZoom here, and syncZoomBar later replaces it with the clamped
     * ratio.
     */
    private void refreshChrome() {
        for (int i = 0; i < modeViews.length; i++) {
            modeViews[i].setSelected(i == mode);
        }
        for (int i = 0; i < filterViews.length; i++) {
            filterViews[i].setSelected(i == filter);
        }
        btnLight.setSelected(light != LIGHT_OFF);
        // Each light mode has its own button label, so adding a mode requires another branch here.
        btnLight.setText(
                light == LIGHT_OFF ? R.string.mirror_btn_light
                        : light == LIGHT_SCREEN ? R.string.mirror_btn_light_screen
                        : light == LIGHT_FILL ? R.string.mirror_btn_light_fill
                        : R.string.mirror_btn_light_torch);
        btnFreeze.setSelected(frozen);
        btnFreeze.setText(frozen ? R.string.mirror_btn_live : R.string.mirror_btn_freeze);
        btnFlip.setSelected(mirrorOn);
        btnGrid.setSelected(gridOn);
        zoomLabel.setText(getString(R.string.mirror_zoom_fmt, pendingZoom));
    }
}
