package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for CropImageView of the Android-Image-Cropper library
 * (com.theartofdev.edmodo.cropper), which no package registry serves.
 *
 * An ImageView that shows a picture (fitted to the view) with a square crop frame over it. The
 * user drags the frame to move it and pinches to resize it; it starts centred at 80% of the
 * shorter side. {@link #getCroppedImage(int, int)} cuts that part out of the picture (narrowed to
 * the requested aspect ratio, still centred in the frame) and scales it to the requested size.
 *
 * Pictures are decoded at most {@link #MAX_SIDE} pixels on their long side and turned upright
 * by their EXIF orientation.
 */
public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";
    static final int MAX_SIDE = 2048;
    private static final float MIN_FRAME = 0.2f;
    private static final float START_FRAME = 0.8f;

    private Bitmap bitmap;
    private Uri imageUri;
    private LoadTask loadTask;

    /** Frame centre in bitmap pixels. */
    private float centerX, centerY;
    /** Frame side as a part of the bitmap's shorter side, MIN_FRAME..1. */
    private float frameScale = START_FRAME;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private final RectF frameOnScreen = new RectF();
    private final Matrix inverse = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        dimPaint.setColor(0x99000000);
        dimPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                frameScale = Math.max(MIN_FRAME, Math.min(1f, frameScale * detector.getScaleFactor()));
                clampFrame();
                invalidate();
                return true;
            }
        });
    }

    /** Loads the picture from the Uri (file:, content: ...) in the background and shows it. */
    public void setImageUriAsync(Uri uri) {
        if (loadTask != null)
            loadTask.cancel(true);
        imageUri = uri;
        bitmap = null;
        setImageDrawable(null);
        loadTask = new LoadTask(uri);
        loadTask.execute();
    }

    /**
     * The part of the picture inside the frame, at the aspect ratio reqWidth:reqHeight, scaled to
     * reqWidth x reqHeight (unscaled when either is 0 or less). If the background load has not
     * finished yet, the picture is decoded here. Null when there is no picture.
     */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (bitmap == null && imageUri != null) {
            Bitmap b = decode(getContext(), imageUri);
            if (b != null)
                setBitmap(b);
        }
        if (bitmap == null)
            return null;

        float side = frameSide();
        float w = side, h = side;
        if (reqWidth > 0 && reqHeight > 0) {
            float aspect = (float) reqWidth / reqHeight;
            if (aspect >= 1f)
                h = side / aspect;
            else
                w = side * aspect;
        }
        int cw = Math.max(1, Math.min(bitmap.getWidth(), Math.round(w)));
        int ch = Math.max(1, Math.min(bitmap.getHeight(), Math.round(h)));
        int x = Math.round(centerX - cw / 2f);
        int y = Math.round(centerY - ch / 2f);
        x = Math.max(0, Math.min(bitmap.getWidth() - cw, x));
        y = Math.max(0, Math.min(bitmap.getHeight() - ch, y));

        Bitmap region = Bitmap.createBitmap(bitmap, x, y, cw, ch);
        if (reqWidth > 0 && reqHeight > 0 && (cw != reqWidth || ch != reqHeight))
            return Bitmap.createScaledBitmap(region, reqWidth, reqHeight, true);
        return region;
    }

    private float frameSide() {
        return Math.min(bitmap.getWidth(), bitmap.getHeight()) * frameScale;
    }

    private void setBitmap(Bitmap b) {
        bitmap = b;
        centerX = b.getWidth() / 2f;
        centerY = b.getHeight() / 2f;
        frameScale = START_FRAME;
        setImageBitmap(b);
    }

    /** Keeps the frame inside the picture. */
    private void clampFrame() {
        if (bitmap == null)
            return;
        float half = frameSide() / 2f;
        centerX = Math.max(half, Math.min(bitmap.getWidth() - half, centerX));
        centerY = Math.max(half, Math.min(bitmap.getHeight() - half, centerY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null)
            return;
        float half = frameSide() / 2f;
        frameOnScreen.set(centerX - half, centerY - half, centerX + half, centerY + half);
        getImageMatrix().mapRect(frameOnScreen);
        frameOnScreen.offset(getPaddingLeft(), getPaddingTop());

        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dimPath.addRect(frameOnScreen, Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawRect(frameOnScreen, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // Screen movement turned into bitmap pixels through the inverse image matrix.
                    float[] pts = {lastX, lastY, event.getX(), event.getY()};
                    if (getImageMatrix().invert(inverse)) {
                        inverse.mapPoints(pts);
                        centerX += pts[2] - pts[0];
                        centerY += pts[3] - pts[1];
                        clampFrame();
                        invalidate();
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                int keep = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                return true;
            default:
                return true;
        }
    }

    /** Decodes the picture at most MAX_SIDE on its long side, turned upright; null on failure. */
    static Bitmap decode(Context context, Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null;
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE)
                sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, opts);
            if (b == null)
                return null;
            int degrees = rotation(context, uri);
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            }
            return b;
        } catch (IOException e) {
            Log.v(TAG, "cannot read " + uri + ": " + e);
            return null;
        } catch (RuntimeException e) {
            Log.v(TAG, "cannot read " + uri + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static int rotation(Context context, Uri uri) {
        InputStream in = null;
        try {
            ExifInterface exif;
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                exif = new ExifInterface(uri.getPath());
            } else {
                in = context.getContentResolver().openInputStream(uri);
                exif = new ExifInterface(in);
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final Uri uri;

        LoadTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decode(getContext(), uri);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A crop that ran before the load finished has decoded the picture already.
            if (result != null && uri.equals(imageUri) && bitmap == null)
                setBitmap(result);
            if (loadTask == this)
                loadTask = null;
        }
    }
}
