package com.telmevik.mindermobile.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Box the driver or customer signs in with a finger: black strokes on a white background.
 */
public class Signature extends View {

    private static final float STROKE_WIDTH = 5f;

    private final Paint paint = new Paint();
    private final SerializablePath path = new SerializablePath();
    private boolean signatureEntered = false;

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
        setBackgroundColor(Color.WHITE);
    }

    public void clear() {
        path.reset();
        signatureEntered = false;
        invalidate();
    }

    public boolean isSignatureEntered() {
        return signatureEntered;
    }

    /**
     * Saves the signature as a PNG the size of the container and returns the file, or null when
     * nothing has been drawn (or the file cannot be written).
     */
    public File GetSignatureFile(LinearLayout container) {
        if (!signatureEntered) return null;

        Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);

        // Saved as the app saves its pictures (Pictures folder, covered by the data service's clean-up).
        return ImageUtils.SaveBitmapToFileSystem(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                signatureEntered = true;
                invalidate();
                return true;
            default:
                return false;
        }
    }
}
