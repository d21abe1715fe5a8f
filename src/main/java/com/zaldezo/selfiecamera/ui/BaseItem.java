/*
 * Base for items drawn on a canvas and moved, scaled and rotated through a shared Matrix.
 * localPoints holds five (x,y) pairs in item space: indices 0 to 7 are four corners taken in
 * order, and 8 and 9 are the center. mappedPoints holds the same points after transformation. Each
 * transform method changes matrix and then calls the abstract updateMatrix, where a subclass can
 * rebuild drawMatrix. contains hit-tests against the corners mapped by drawMatrix, and the two
 * angle methods read mappedPoints.
 */
package com.zaldezo.selfiecamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;

import com.zaldezo.selfiecamera.util.GeometryUtil;

public abstract class BaseItem {

	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public Matrix getMatrix() {
		return this.matrix;
	};

	public double getScale() {
		return this.scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setPreviewSize(int size) {
		this.previewSize = size;
	}

	public boolean isMovable() {
		return movable;
	}

	public void setItemSize(int size) {
		Log.d("BaseItem", size + "");
		this.itemSize = size;
	}

	public abstract void release();

	public abstract void draw(Canvas canvas);

	public void drawOverlay(Canvas canvas) {

	};

	public boolean isVisible() {
		return this.visible;
	};

	public void setVisible(boolean visible) {
		this.visible = visible;
	};

	public void setLayer(int layer) {
		this.layer = layer;
	}

	abstract void updateMatrix();

	/**
	 * Scale the object with px,py as new center
	 */
	public void scaleAt(float scale, float px, float py) {
		// scale keeps the product of every factor applied; for example, 1 followed by scaleAt(2)
		// and then scaleAt(1.5) gives 3. The matrix scales about (px, py).
		this.scale *= scale;
		this.matrix.postScale(scale, scale, px, py);
		updateMatrix();
	}

	/**
	 * Move the object with delta movement
	 */
	public void translate(float offsetX, float offsetY) {
		this.matrix.postTranslate(offsetX, offsetY);
		// translate refreshes mappedPoints from matrix before updateMatrix runs; scaleAt and
		// rotate leave that refresh to updateMatrix.
		this.matrix.mapPoints(mappedPoints, localPoints);
		updateMatrix();
	}

	/**
	 * Get the current center point
	 */
	public PointF getCenter() {
		// Reads the cached center, so the result is only as current as the last refresh of
		// mappedPoints.
		return new PointF(mappedPoints[8], mappedPoints[9]);
	}

	/**
	 * Get the center point mapped by the transformation matrix
	 */
	public PointF getTransformedCenter() {
		// The clone only sizes the destination array; mapPoints overwrites every entry, so the
		// center reflects matrix now rather than the cached mappedPoints.
		float[] visiblePoints = localPoints.clone();
		matrix.mapPoints(visiblePoints,localPoints);
		PointF point = new PointF(visiblePoints[8],visiblePoints[9]);
		return point;
	}

	/**
	 * Rotate the object
	 */
	public void rotate(float rotation) {
		PointF rotated = getTransformedCenter();
		// Rotating about the center as mapped by matrix turns the item in place.
		this.matrix.postRotate(rotation, rotated.x, rotated.y);
		updateMatrix();

		// Reset to zero
		if (Math.abs((int) this.rotation) >= 360) {
			this.rotation = 0f;
		}
	}

	/**
	 * Check whether arr contain NaN
	 */
	private boolean hasNaN(float[] arr) {
		boolean containNan = false;
		for (int i = 0; i < arr.length; i++) {
			if (Float.isNaN(arr[i])) {
				containNan = true;
				break;
			}
		}
		return containNan;
	}

	/**
	 * Return whether the vectors f1->f2 and f1->f have a positive dot
	 * product (or the result is NaN)
	 */
	private boolean isSameSide(PointF f1, PointF f2, PointF f) {
		boolean sameSide = false;
		// Dot product of f1->f2 and f1->f. For example, f1=(0,0), f2=(10,0), f=(3,5) gives 30,
		// which is true; f=(-1,5) gives -10, which is false; a point exactly on the boundary gives
		// 0, which is false.
		double value = (f.x - f1.x) * (f2.x - f1.x) + (f.y - f1.y)
				* (f2.y - f1.y);
		sameSide = value > 0.0 || Double.isNaN(value);
		return sameSide;
	}

	/**
	 * Is the point included in the item boundary
	 */
	public boolean contains(float x, float y) {
		float[] visiblePoints = localPoints.clone();
		// Hit-testing uses drawMatrix, the transform used on screen, rather than matrix.
		drawMatrix.mapPoints(visiblePoints,localPoints);

		// If any mapped coordinate is NaN, the shape cannot be tested, so any touch counts as a
		// hit.
		if (hasNaN(visiblePoints)) {
			return true;
		}
		// As a side effect, the tested points replace mappedPoints, so later getCenter and angle
		// calls see drawMatrix coordinates.
		mappedPoints = visiblePoints;

		PointF a = new PointF(mappedPoints[0], mappedPoints[1]);
		PointF b = new PointF(mappedPoints[2], mappedPoints[3]);
		PointF c = new PointF(mappedPoints[4], mappedPoints[5]);
		PointF d = new PointF(mappedPoints[6], mappedPoints[7]);
		PointF p = new PointF(x, y);

		// Check whether point p is in rectangle (a,b,c,d)
		boolean abp = isSameSide(a, b, p);
		boolean bcp = isSameSide(b, c, p);
		boolean cdp = isSameSide(c, d, p);
		boolean dap = isSameSide(d, a, p);
		if (abp && bcp && cdp && dap) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calculate the distance between point(x1,y1) and (x2,y2)
	 */
	public float distance(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Return object draw width
	 */
	public int getScaledWidth() {
		// Width is the a-b edge length in item space times scale; for example, corners 100 apart
		// at scale 1.5 give 150, truncated to int.
		return (int) (distance(localPoints[0], localPoints[1], localPoints[2],
				localPoints[3]) * scale);
	}

	/**
	 * Return object draw height
	 */
	public int getScaledHeight() {
		// Height uses the b-c edge the same way.
		return (int) (distance(localPoints[2], localPoints[3], localPoints[4],
				localPoints[5]) * scale);
	}

	public float updateRotation() {
		
		// The vector runs from the center to corner c, with y negated so that up is positive; the
		// units of the angle come from GeometryUtil.angleOf.
		float vx = mappedPoints[4] - getCenter().x;
		float vy = getCenter().y - mappedPoints[5];
		rotation = GeometryUtil.angleOf(new PointF(vx,vy));
		return rotation;
	}

	public float updateSecondaryAngle() {
		// Uses the midpoint of the b-c edge; the vector from the mapped center to it gets the same
		// y flip as in updateRotation.
		PointF mid = new PointF((mappedPoints[2]+mappedPoints[4])/2f,
				(mappedPoints[3]+mappedPoints[5])/2f);
		float vx = mid.x - mappedPoints[8];
		float vy = mappedPoints[9]-mid.y;
		secondaryAngle = GeometryUtil.angleOf(new PointF(vx,vy));
		return secondaryAngle;
	}

	public boolean isResizable() {
		return this.resizable;
	}

	// Transformation matrix
	protected Matrix matrix = new Matrix();

	protected Matrix drawMatrix = new Matrix();

	protected double scale = 1;

	public float rotation;

	public float secondaryAngle;

	protected float angleOffset = 0;

	protected int previewSize;
	
	protected int previewWidth;

	protected int previewHeight;
	
	protected boolean movable = true;

	protected boolean resizable = true;

	// Highlighted
	protected boolean selected;

	protected boolean visible = true;

	protected int layer = -1;

	protected int itemSize;

	/**
	 * Five (x,y) pairs: four corners in drawing order, then the center at indices 8 and 9.
	 */
	protected float[] localPoints = new float[10];

	protected float[] mappedPoints = new float[10];

	protected Bundle extras = new Bundle();

}
