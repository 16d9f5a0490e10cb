/*
 * Turns the face rectangles the camera reports into view coordinates and strokes each one in
 * green. The fields faces, orientation and facesFound are package-private, so code in the same
 * package sets them. onDraw then maps every rectangle through one matrix, which mirrors, rotates,
 * scales and centres it.
 */
package com.zaltenor.zihome.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a frame around each face the front camera found, over its preview.
 */
public final class FaceView extends View {
    /** The faces of the last frame, in the camera's (-1000,-1000)..(1000,1000) space. */
    Camera.Face[] faces;
    /** The camera's display orientation, in degrees. */
    int orientation;
    boolean facesFound;
    /**
     * The paint, matrix and rect are built once and reused, so onDraw allocates nothing per frame.
     */
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    void setFacesFound(boolean found) {
        facesFound = found;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the flag is set and an array is present; an empty array draws
        // nothing.
        if (!facesFound || faces == null) {
            return;
        }
        // the front camera's preview is mirrored
        matrix.setScale(-1, 1);
        // The matrix starts from setScale, which resets it, so no transform from an earlier frame
        // carries over.
        matrix.postRotate(orientation);
        // Maps the 2000-unit span onto the view. With orientation 0 on a 1080x1920 view, camera
        // point (1000,1000) mirrors to (-1000,1000), scales to (-540,960), then translates to
        // (0,1920).
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        for (Camera.Face face : faces) {
            rect.set(face.rect);
            // mapRect replaces rect with the bounding box of the mapped corners, so a rotated
            // rectangle stays axis-aligned.
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
    }
}
