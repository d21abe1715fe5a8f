package com.zaldezo.selfiecamera.ui;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;

import com.zaldezo.selfiecamera.R;

/**
 * Draws a StaticLayout text block inside a padded frame and keeps its corners and centre in
 * localPoints (local) and mappedPoints (after the matrix).
 */
public class ShapeItem extends DensityItem {
    private StaticLayout layout;
    private int lineLimit = -1;
    private int textSize = 24;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private PorterDuff.Mode blendMode = PorterDuff.Mode.SRC_IN;
    private boolean backgroundVisible;
    private boolean selected = false;
    private boolean outlineEnabled;

    /**
     * Map the rectangle that is built from the current text to the mapped points.
     * This will allow to later access mappedPoints to draw a border
     * dynamically around the shape (text).
     */
    private void mapBounds(Matrix matrix) {
        // The box is padded by margin + strokeWidth on every side. For a 100x40 layout with margin
        // 4 and strokeWidth 2, w = 112 and h = 52.
        float w = layout.getWidth() + (margin + strokeWidth) * 2;
        float h = layout.getHeight() + (margin + strokeWidth) * 2;

        // points of the rectangle
        localPoints[0] = -(margin + strokeWidth);
        localPoints[1] = -(margin + strokeWidth);
        localPoints[2] = localPoints[0] + w;
        localPoints[3] = -(margin + strokeWidth);
        localPoints[4] = localPoints[0] + w;
        localPoints[5] = localPoints[1] + h;
        localPoints[6] = -(margin + strokeWidth);
        localPoints[7] = localPoints[1] + h;

        // center of rectangle
        localPoints[8] = localPoints[0] + w / 2f;
        localPoints[9] = localPoints[1] + h / 2f;

        matrix.mapPoints(mappedPoints, localPoints);
    }

    @Override
    public void updateMatrix() {
        // Starts from a copy, so the post-operations below never change matrix.
        drawMatrix = new Matrix(matrix);
        // Scales by the longer view side and shifts the overflow equally off both ends. For a
        // 1080x1920 view this shifts x by -420.
        final float aspectRatio = ((float) Math.max(previewWidth, previewHeight)) / previewSize;
        drawMatrix.postScale(aspectRatio, aspectRatio, 0f, 0f);
        if (previewWidth > previewHeight)
            drawMatrix.postTranslate(0f, -(previewWidth - previewHeight) / 2);
        else
            drawMatrix.postTranslate(-(previewHeight - previewWidth) / 2, 0f);
        // Must run after the matrix is final, or mappedPoints would use a stale transform.
        mapBounds(drawMatrix);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(drawMatrix);
        canvas.setDrawFilter(drawFilter);
        if (outlineEnabled) {
            // draw background, and selected state
            Paint strokePaint = new Paint();
            // The canvas already carries this same view scale, multiplied here by scale.
            // Dividing by it makes the drawn stroke and corner radius independent of view size.
            final float referenceDensity = ((float) (Math.max(previewWidth, previewHeight) * scale)) / previewSize;
            strokePaint.setStrokeWidth(strokeWidth / referenceDensity);

            // draw background surrounding frame for text-entry
            if (isBackgroundVisible()) {
                strokePaint.setColor(context.getResources().getColor(R.color.text_input_background_color));
                strokePaint.setStyle(Paint.Style.FILL);
                // Uses the unmapped localPoints because the matrix was concatenated onto the
                // canvas above.
                canvas.drawRoundRect(new RectF(localPoints[0], localPoints[1],
                        localPoints[4], localPoints[5]), cornerRadius / referenceDensity, cornerRadius / referenceDensity, strokePaint);
            }

            // draw filled background of current selection
            if (isSelected()) {
                strokePaint.setColor(context.getResources().getColor(R.color.text_selected_color));
                strokePaint.setStyle(Paint.Style.FILL);
                RectF centerBounds = new RectF();
                // Insetting by margin leaves only the strokeWidth band between this fill and the
                // outer frame.
                centerBounds.left = localPoints[0] + margin;
                centerBounds.top = localPoints[1] + margin;
                centerBounds.right = localPoints[4] - margin;
                centerBounds.bottom = localPoints[5] - margin;
                canvas.drawRect(centerBounds, strokePaint);
            }

            this.drawContent(canvas, false);

            // draw border around the bounds
            strokePaint.setColor(context.getResources().getColor(R.color.text_font_selected_color));
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(new RectF(localPoints[0], localPoints[1],
                            localPoints[4], localPoints[5]), cornerRadius / referenceDensity, cornerRadius / referenceDensity,
                    strokePaint);
        } else {
            this.drawContent(canvas, false);
        }
        // Pairs with save() so the matrix and draw filter do not leak to later drawing.
        canvas.restore();
    }

    private void drawContent(Canvas canvas, boolean hwAccelerated) {
        layout.draw(canvas);
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isBackgroundVisible() {
        return backgroundVisible;
    }

    @Override
    public void release() {
    }
}
