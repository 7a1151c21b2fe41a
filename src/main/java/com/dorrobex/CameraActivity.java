/*
 * Runs a capture screen whose preview needs two things that can arrive in either order: the
 * camera, opened in onResume, and the surface, reported by surfaceCreated. Each of those calls
 * startPreview, which acts only once both are present. onPause stops and releases the camera and
 * nulls the field, so a shutter press while paused does nothing. A shutter press hands the JPEG to
 * savePhoto, which decodes it, draws the watermark when one with text was passed, writes the file
 * and finishes the screen, returning RESULT_OK only when the write succeeded.
 */
package com.dorrobex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorrobex.mediapicker.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The module's in-app camera. It shows the back camera's preview, and the shutter takes a photo,
 * stamps the watermark on it and writes it as a JPEG to the path given in EXTRA_OUTPUT.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so startPreview never binds the
     * camera to a surface that is gone.
     */
    private SurfaceHolder surfaceHolder;
    private String outputPath;
    private WaterMarkInfo waterMark;

    /**
     * The watermark's text, ARGB color, corner (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right), text size in pixels (0: a twentieth of the photo's width) and alpha (0..1).
     */
    public static class WaterMarkInfo implements Serializable {
        public String text;
        public int color;
        public int position;
        public int font;
        public float alpha;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_picker_camera);
        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        // Null when the caller passed no watermark extra; savePhoto then writes the photo
        // unmarked.
        waterMark = (WaterMarkInfo) getIntent().getSerializableExtra("waterMark");
        SurfaceView preview = findViewById(R.id.media_picker_camera_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.media_picker_camera_shutter).setOnClickListener(v -> {
            if (camera != null) {
                camera.takePicture(null, null, (jpeg, c) -> savePhoto(jpeg));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() takes the first back-facing camera and gives null on a device without one,
        // which startPreview and the shutter listener both check for.
        camera = Camera.open();
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                // A failed bind is only logged; the screen stays up with no preview.
                e.printStackTrace();
            }
        }
    }

    private void savePhoto(byte[] jpeg) {
        // BitmapFactory returns an immutable bitmap and a Canvas needs a mutable one, hence the
        // ARGB_8888 copy.
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).copy(Bitmap.Config.ARGB_8888, true);
        if (waterMark != null && !TextUtils.isEmpty(waterMark.text)) {
            drawWaterMark(new Canvas(photo), photo.getWidth(), photo.getHeight());
        }
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Reached only after compress returns; on an IOException the result stays at the
            // default RESULT_CANCELED, yet the screen still finishes below.
            setResult(RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }

    private void drawWaterMark(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(waterMark.color);
        // Must follow setColor, which replaces the alpha with the color's own; alpha 0.5 gives
        // Math.round(127.5) = 128.
        paint.setAlpha(Math.round(waterMark.alpha * 255));
        // Zero or less means a twentieth of the photo's width, so a photo 640 pixels wide gets
        // text 32 pixels high.
        paint.setTextSize(waterMark.font > 0 ? waterMark.font : width / 20f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float margin = paint.getTextSize() / 2;
        boolean right = waterMark.position == 1 || waterMark.position == 3;
        boolean bottom = waterMark.position == 2 || waterMark.position == 3;
        // For position 3 on a 640 by 480 photo at size 32, margin is 16, so the text ends 16
        // pixels from the right edge; values other than 1, 2 and 3 act as 0.
        float x = right ? width - margin - paint.measureText(waterMark.text) : margin;
        // y is the baseline: ascent is negative, so margin - ascent keeps the glyph tops 16 pixels
        // down, and subtracting descent keeps the lowest glyph parts 16 pixels above the bottom.
        float y = bottom ? height - margin - metrics.descent : margin - metrics.ascent;
        canvas.drawText(waterMark.text, x, y, paint);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    /**
     * Size changes are ignored; the preview keeps running on the surface it started with.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }
}
