/*
 * Holds a photo as a preview-sized bitmap positioned by a transform, draws it onto the editor
 * canvas, and renders the full-quality result onto an output bitmap. loadItem produces the preview
 * bitmap, records its size and calls reposition, which rebuilds matrix in a previewSize by
 * itemSize space and then calls updateMatrix, which scales it into drawMatrix for the on-screen
 * preview size. Behind the photo either the layer colour or a square, optionally blurred thumbnail
 * is painted, chosen by filterType, and borderLevel insets a clip. Bitmap replacement, drawing and
 * recycling share one class-wide lock, so every ImageItem instance contends on it.
 */
package com.zaldezo.selfiecamera.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.media.ImagesManager;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.save.ImageProcessor;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.CachedImageInfo;

public class ImageItem extends BaseItem {

    /**
     * backgroundBitmap is the square thumbnail painted behind the photo when filterType is not -1;
     * updateThumbnail checks whether it is the same object as mBitmap before recycling it.
     */
    protected Bitmap backgroundBitmap, mBitmap;
    /**
     * Pixel size of the preview bitmap from loadItem; setImage uses it to map the full-quality
     * render onto the same layout.
     */
    protected int bitmapWidth, bitmapHeight;
    /**
     * -1 paints the layer colour behind the photo; other values select a thumbnail background
     * built in createThumbnail.
     */
    protected int filterType = -1;
    protected int rotationOffset = 0;
    protected int cachedWidth = 0, cachedHeight = 0;
    /**
     * Zero means no inset; otherwise ZoomLevelUtil.getZoomStep(borderLevel) is multiplied by the
     * width and height to give the inset on each side.
     */
    protected int borderLevel = 0;
    /**
     * Picks the layout in layoutMatrix; 7 also skips the background and border and makes
     * fitMatrixToSize shift the content to the origin.
     */
    protected int scaleMode = 7;

    @Override
    public void draw(Canvas canvas) {
        synchronized (ImageItem.class) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                Paint bitmapPaint = new Paint();
                bitmapPaint.setFilterBitmap(true);
                bitmapPaint.setAntiAlias(true);

                // With scaleMode 7 the canvas is cleared to transparent instead of painting a
                // background.
                if (scaleMode == 7) {
                    canvas.drawColor(0);
                } else {
                    if (filterType == -1) {
                        canvas.drawColor(layer);
                    } else {
                        if (backgroundBitmap != null) {
                            Rect src = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                            RectF dst = new RectF(0, 0, previewSize, itemSize);

                            // The background is stretched over the previewSize by itemSize
                            // rectangle as transformed by matrix, rescaled so its mapped width
                            // equals previewSize and shifted so its mapped top-left lands at the
                            // origin, so it follows the photo's rotation while filling the width.
                            Matrix m = new Matrix(matrix);

                            RectF matrixRect = new RectF();
                            m.mapRect(matrixRect, dst);

                            float scale = previewSize / Math.abs(matrixRect.left - matrixRect.right);
                            m.postScale(scale, scale);
                            m.mapRect(matrixRect, dst);
                            canvas.save();
                            canvas.translate(-matrixRect.left, -matrixRect.top);
                            canvas.concat(m);

                            canvas.drawBitmap(backgroundBitmap, src, dst, bitmapPaint);
                            canvas.restore();

                        }
                    }
                }
                // The clip is set after the background, so the border inset limits only the photo.
                clipToBorder(canvas, previewSize, itemSize);
                try {
                    canvas.drawBitmap(mBitmap, matrix, bitmapPaint);
                } catch (Exception e) {
                    Log.e("ImageItem", "mBitmap=" + mBitmap);
                    e.printStackTrace();
                }
                canvas.save();
            }
        }
    }

    protected void clipToBorder(Canvas canvas, int width, int height) {
        if (borderLevel != 0 && scaleMode != 7) {
            float borderWidth = width * ZoomLevelUtil.getZoomStep(borderLevel);
            float borderHeight = height * ZoomLevelUtil.getZoomStep(borderLevel);
            canvas.clipRect(new RectF(borderWidth, borderHeight, width - borderWidth, height - borderHeight));
        }
    }

    /**
     * Renders the full-quality image into targetBitmap with the same layout as the preview. It
     * recycles the current preview bitmap first and ends with loadItem, which loads a new one, so
     * bitmapWidth and bitmapHeight must already hold the preview size from an earlier loadItem. A
     * null render is reported as OutOfMemoryError.
     */
    public void setImage(Bitmap targetBitmap, PhotoState photoState) {
        Canvas canvas = new Canvas(targetBitmap);
        synchronized (ImageItem.class) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
        int targetSize = Math.max(targetBitmap.getWidth(), targetBitmap.getHeight());

        Bitmap loadBitmap = new ImageProcessor(context, photoState).processImage(false, false);
        if (loadBitmap == null) {
            throw new OutOfMemoryError("loadBitmap null");
        }

        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        Matrix m = new Matrix(matrix);
        // Example: a 1000 px wide preview bitmap and a 4000 px wide render give a prescale of
        // 0.25, so the render lands where the preview was; a 2048 px target with previewSize and
        // itemSize of 1024 then gives a postScale of 2.
        m.preScale((float) bitmapWidth / loadBitmap.getWidth(), (float) bitmapHeight / loadBitmap.getHeight(), 0, 0);
        float scale = targetSize / (float) Math.max(previewSize, itemSize);
        m.postScale(scale, scale, 0, 0);
        fitMatrix(m, targetBitmap);

        if (filterType == -1) {
            canvas.drawColor(layer);
        } else {
            // A square render with filterType 0 serves directly as the background instead of a
            // separate crop.
            if (loadBitmap.getWidth() == loadBitmap.getHeight() && filterType == 0) {
                backgroundBitmap = loadBitmap;
            }
            if (!BitmapUtil.isBitmapUsable(backgroundBitmap)) {
                backgroundBitmap = createThumbnail(loadBitmap);
            }
            if (BitmapUtil.isBitmapUsable(backgroundBitmap)) {
                Rect src = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                RectF dst = new RectF(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());

                Matrix m2 = new Matrix(matrix);

                RectF matrixRect = new RectF();
                m2.mapRect(matrixRect, dst);

                float scale2 = canvas.getWidth() / (float)Math.abs(matrixRect.left - matrixRect.right);
                m2.postScale(scale2, scale2);
                m2.mapRect(matrixRect, dst);
                canvas.save();
                canvas.translate(-matrixRect.left, -matrixRect.top);
                canvas.concat(m2);

                canvas.drawBitmap(backgroundBitmap, src, dst, bitmapPaint);
                canvas.restore();
            }
        }
        clipToBorder(canvas, targetBitmap.getWidth(), targetBitmap.getHeight());
        canvas.drawBitmap(loadBitmap, m, bitmapPaint);
        canvas.save();
        loadBitmap.recycle();
        loadItem(photoState);
    }

    private void fitMatrix(Matrix m, Bitmap targetBitmap) {
        fitMatrixToSize(m, targetBitmap.getWidth(), targetBitmap.getHeight());
    }

    /**
     * Only for scaleMode 7: shifts m so the top-left of the content rectangle, taken from matrix
     * rather than m, moves to the origin after scaling by the target's longer side over the
     * content's longer side. Example: content 400x300 at (200,250) and a 1200 px target give scale
     * 3 and a shift of (-600,-750).
     */
    private void fitMatrixToSize(Matrix m, int width, int height) {
        if (scaleMode == 7) {
            RectF frame = getContentRect();
            float mWidth = Math.abs(frame.right - frame.left);
            float mHeight = Math.abs(frame.top - frame.bottom);

            float scale = Math.max(width, height) / Math.max(mWidth, mHeight);
            m.postTranslate(frame.left * -scale, frame.top * -scale);
        }
    }

    /**
     * Reads the blur level into filterType, then renders a preview-quality bitmap, installs it and
     * lays it out. Returns false, leaving the current bitmap in place, when ImagesManager has no
     * size for the photo or the render is null.
     */
    public boolean loadItem(PhotoState photoState) {
        filterType = SharedPrefs.getImageBgBlurLevel(context);

        CachedImageInfo imageSize = ImagesManager.getInstance().getImageSize(context, photoState.photoName);
        if (imageSize != null) {
            cachedWidth = imageSize.getWidth();
            cachedHeight = imageSize.getHeight();

            Bitmap loadBitmap = new ImageProcessor(context, photoState).processImage(true, false);
            if (loadBitmap != null) {
                bitmapWidth = loadBitmap.getWidth();
                bitmapHeight = loadBitmap.getHeight();
                setBitmap(loadBitmap);

                reposition();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds matrix from scratch: fit the bitmap inside previewSize by itemSize, apply the
     * scale-mode layout, rotate by angleOffset plus rotationOffset about the centre, then refresh
     * drawMatrix. Does nothing until a bitmap is set.
     */
    public void reposition() {
        if (mBitmap != null) {
            getMatrix().reset();
            float scale1 = itemSize / (float)bitmapHeight;
            float scale2 = previewSize / (float)bitmapWidth;
            Log.d("ImageItem", "reposition:("+previewSize + " " + scale2+","+itemSize+ " " + scale1+")");

            // The smaller ratio keeps the whole bitmap visible: a 1000x500 bitmap in 800x800 gives
            // min(1.6, 0.8) = 0.8.
            scale = Math.min(scale1, scale2);

            layoutMatrix();
            int angleOffsetTmp = ((int) this.angleOffset + rotationOffset) % 360;
            matrix.postRotate(angleOffsetTmp, previewSize / 2, itemSize / 2);
            updateMatrix();
        }
    }

    /**
     * Scales about the bitmap centre, then shifts by half the size difference, which centres it.
     * Continuing 1000x500 in 800x800 at 0.8: x spans 100..900 after scaling and dx -100 gives
     * 0..800; y spans 50..450 and dy 150 gives 200..600.
     */
    private void layoutMatrix() {
        float dx = (previewSize - bitmapWidth) / 2;
        float dy = (itemSize - bitmapHeight) / 2;
        float frame = (scaleMode != 7) ? ZoomLevelUtil.getZoomStep(borderLevel) : 0;
        // Shrinks the scale so the bitmap leaves a border of frame on each side.
        scale *= (1 - (frame * 2));
        matrix.postScale((float) scale, (float) scale, bitmapWidth / 2, bitmapHeight / 2);
        matrix.postTranslate(dx, dy);
        Log.d("ImageItem", "matrix translate:("+dx + "," + dy+")");

        float maxW = previewSize * (1 - (frame * 2));
        float maxH = itemSize * (1 - (frame * 2));
        // sx and sy are the room left between the scaled bitmap and the inset area; the modes
        // below shift the bitmap by fractions of it.
        float sx = (float) (maxW - bitmapWidth * scale);
        float sy = (float) (maxH - bitmapHeight * scale);

        switch (scaleMode) {
            // Mode 2 scales up about the centre by the larger ratio so the bitmap covers the inset
            // area: the 800x400 result above in 800x800 gives max(1, 2) = 2, and scale is updated
            // to match.
            case 2: {
                double scaleW = maxW / (bitmapWidth * scale);
                double scaleH = maxH / (bitmapHeight * scale);
                matrix.postScale((float) Math.max(scaleW, scaleH), (float) Math.max(scaleW, scaleH), previewSize / 2, itemSize / 2);
                scale *= Math.max(scaleW, scaleH);
            }
            break;
            case 3: {
                matrix.postTranslate(-sx / 2, sy);
            }
            break;
            case 4: {
                matrix.postTranslate(sx / 2, -sy / 2);
            }
            break;
            case 5: {
                matrix.postTranslate(sx / 2, sy);
            }
            break;
            case 6: {
               matrix.postTranslate(0, sy / 2);
            }
            break;
            default:
                break;
        }
    }

    @Override
    void updateMatrix() {
        drawMatrix = new Matrix(matrix);
        Log.d("ImageItem", "preview:("+previewWidth + "," + previewHeight+")");
        float scale1 = Math.max(previewWidth, previewHeight) / (float)previewSize;
        drawMatrix.postScale(scale1, scale1, 0, 0);
        fitMatrixToSize(drawMatrix, previewWidth, previewHeight);
        if (scaleMode == 7) {
            layoutPreviewMatrix();
        }
    }

    /**
     * Centres the bitmap in the view using scale times the view ratio, then applies the same
     * mode-specific shifts as layoutMatrix, measured in view pixels.
     */
    private void layoutPreviewMatrix() {
        double scaleDraw;
        float ratio = Math.max(previewWidth, previewHeight) / (float)previewSize;
        float dx, dy;

        scaleDraw = ratio * scale;

        dx = (previewWidth - (float)(bitmapWidth * scaleDraw)) / 2;
        dy = (previewHeight - (float)(bitmapHeight * scaleDraw)) / 2;

        float ratio2 = (scaleMode != 7) ? ZoomLevelUtil.getZoomStep(borderLevel) : 0;
        drawMatrix.postTranslate(dx, dy);
        Log.d("ImageItem", "matrix translate:("+dx + "," + dy+")");

        float maxW = previewWidth * (1 - (ratio2 * 2));
        float maxH = previewHeight * (1 - (ratio2 * 2));

        float sx = (float) (maxW - bitmapWidth * scaleDraw);
        float sy = (float) (maxH - bitmapHeight * scaleDraw);

        switch (scaleMode) {
            case 2: {
                double scaleW = maxW / (bitmapWidth * scaleDraw);
                double scaleH = maxH / (bitmapHeight * scaleDraw);
                drawMatrix.postScale((float) Math.max(scaleW, scaleH), (float) Math.max(scaleW, scaleH), previewWidth / 2, previewHeight / 2);
            }
            break;
            case 3: {
                drawMatrix.postTranslate(-sx / 2, sy);
            }
            break;
            case 4: {
                drawMatrix.postTranslate(sx / 2, -sy / 2);
            }
            break;
            case 5: {
                drawMatrix.postTranslate(sx / 2, sy);
            }
            break;
            case 6: {
                drawMatrix.postTranslate(0, sy / 2);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Rebuilds backgroundBitmap from the current mBitmap; the old one is recycled unless it is
     * mBitmap itself, which would destroy the photo.
     */
    protected void updateThumbnail() {
        if (backgroundBitmap != null && backgroundBitmap != mBitmap) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            backgroundBitmap = createThumbnail(mBitmap);
        }
    }

    // Center-crops to a square, then downscales and blurs it according to the filter level.
    protected Bitmap createThumbnail(Bitmap srcBitmap) {
        Bitmap result = null;
        if (filterType == -1) ;
        else {
            Bitmap tempBitmap;
            if (srcBitmap.getWidth() >= srcBitmap.getHeight()) {
                // A wider source keeps a centred square as tall as the source: 1000x600 crops x
                // 200..800.
                tempBitmap = Bitmap.createBitmap(srcBitmap, srcBitmap.getWidth() / 2 - srcBitmap.getHeight() / 2, 0, srcBitmap.getHeight(), srcBitmap.getHeight());
            } else {
                tempBitmap = Bitmap.createBitmap(srcBitmap, 0, srcBitmap.getHeight() / 2 - srcBitmap.getWidth() / 2, srcBitmap.getWidth(), srcBitmap.getWidth());
            }
            result = tempBitmap;
            double w;
            int blurRadius = 4;
            switch (filterType) {
                case 1:
                    w = 256;
                    break;
                case 2:
                    w = 64;
                    break;
                case 3:
                    w = 32;
                    blurRadius = 12;
                    break;
                case 4:
                    w = 32;
                    blurRadius = 25;
                    break;
                default:
                    w = 64;
                    blurRadius = 25;
                    break;
            }
            // Level 0 returns the cropped square at full size without blurring; other levels
            // shrink it to w pixels square before blurring.
            if (filterType != 0) {
                w = w / tempBitmap.getWidth() * tempBitmap.getWidth();
                Bitmap mtempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) w, (int) w, true);
                result = BitmapUtil.blurBitmap(context, mtempBitmap, blurRadius);
            }
        }
        return result;
    }

    /**
     * Bitmap bounds in the previewSize layout space; getPreviewRect gives the same bounds in view
     * pixels through drawMatrix.
     */
    public RectF getContentRect() {
        RectF src = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF frame = new RectF();
        matrix.mapRect(frame, src);
        return frame;
    }
    public RectF getPreviewRect() {
        RectF src = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF frame = new RectF();
        drawMatrix.mapRect(frame, src);
        return frame;
    }

    /**
     * Holds the class lock so draw never paints a bitmap while it is recycled; a second call finds
     * mBitmap null and does nothing.
     */
    @Override
    public void release() {
        synchronized (ImageItem.class) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                Log.e("", "mBitmap is recycled:" + mBitmap.isRecycled());
                mBitmap = null;
            }
        }
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * Installs the bitmap without recycling the previous one and rebuilds the thumbnail under the
     * same lock as draw.
     */
    public void setBitmap(Bitmap mBitmap) {
        synchronized (ImageItem.class) {
            this.mBitmap = mBitmap;
            updateThumbnail();
        }
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }
    public int getBitmapWidth() {
        return bitmapWidth;
    }

    @Override
    public void setLayer(int layer) {
        super.setLayer(layer);
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Acts only on a change: rebuilds the thumbnail for the new level and marks the item visible.
     */
    public void setFilterType(int filterType) {
        if (filterType != this.filterType) {
            this.filterType = filterType;
            updateThumbnail();
            setVisible(true);
        }
    }
}
