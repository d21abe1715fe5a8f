/*
 * Draws the items held by the shared ItemHolder and lets the user select, drag, rotate and scale
 * them by touch. onDraw paints every resizable item, clipped to the image item's preview rect when
 * its scale mode is 7. Over the selected item it draws delete, rotate and optional edit handles
 * and records their hit rects for the next touch. onTouch hit-tests those handles first, then
 * selects the topmost item under the finger; later moves transform that item. With no item
 * selected, events go to the PhotoView gesture detector, whose onDrag and onScale callbacks pan
 * and zoom the image item. loadHandleIcons has to run before handles can appear, and the action
 * listener must be set before touches arrive because it is called without a null check.
 */
package com.zaldezo.selfiecamera.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import com.zaldezo.apps.DensityUtil;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.GeometryUtil;

/**
 * Handles Rendering/Scrolling actions of the image view.
 */
public class ItemEditorView extends View implements View.OnTouchListener,
        uk.co.senab.photoview.gestures.OnGestureListener {

    /**
     * Eases the 0 to 1 progress of ScaleAnimator's 200 ms run.
     */
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Scratch buffer reused by getMatrixValue on each read.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Drag accumulated on each axis while the image center is held at the view center; once it
     * passes 20dp, that axis follows the finger again.
     */
    private float dragDistanceX = 0;
    private float dragDistanceY = 0;
    /**
     * True while the image center counts as snapped to the view center on that axis; moveItem
     * re-snaps only after this turns false.
     */
    private boolean snappedY = true;
    private boolean snappedX = true;
    /**
     * While rotating is true, rotation through the handle is held still until the finger turns
     * more than 8 degrees away from anchorPoint; rotateDirty tells rotateItem whether to apply the
     * per-move delta.
     */
    private boolean rotating = true;
    private boolean rotateDirty = true;
    /**
     * Finger and anchor positions relative to the selected item's center, with y flipped to point
     * up; movePoint is scratch space for the rotate handle's position.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    private PointF anchorPoint = new PointF();
    /**
     * Whether moveItem applies the drag on that axis; false while the image is held at the center.
     */
    private boolean moveX = true;
    private boolean moveY = true;
    // scale factor
    private float scaleFactor = 1f;
    // rotation degree
    private float degree = 0f;
    /**
     * Only stored and returned by this view.
     */
    private int operationMode = 3;
    /**
     * Cleared when a second pointer goes down, so onDrag does not pan the image during a pinch.
     */
    private boolean touching = false;
    private boolean freezed = false;
    /**
     * onScale uses max(maxScale, 5) as the zoom-in ceiling.
     */
    private float maxScale = 5f;
    private boolean editHandleTouched = false;
    /**
     * When true, onDraw skips the overlay and the handles.
     */
    private boolean hidden = false;
    private Bitmap deleteIcon;
    private Bitmap rotateIcon;
    private Bitmap editIcon;
    /**
     * Sign of the last rotation delta; selects which band table updateQuadrant checks.
     */
    private boolean clockwise = false;
    /**
     * Armed by updateAxisState inside a quadrant's inner part, and consumed by updateQuadrant and
     * snapRotation.
     */
    private boolean axisCrossed = false;
    /**
     * Hit rects rebuilt on each onDraw from the selected item's mapped points, so a touch is
     * tested against the last frame drawn.
     */
    private RectF deleteBounds = new RectF();
    private RectF editBounds = new RectF();
    private RectF rotateBounds = new RectF();
    /**
     * Finger distance from the item center at the previous move; 0 means the next move only sets
     * the baseline and does not scale.
     */
    private float lastTouchDistance = 1;
    private float currentAngle = 0f;
    private float originAngle = 0f;
    /**
     * Non-null from a press on the rotate handle until the finger lifts; this switches
     * transformItem to rotate-and-scale.
     */
    private PointF pressPoint = null;
    private boolean lockSelection = false;
    /**
     * Time a secondary pointer lifted; onDrag ignores drags for 200 ms after it.
     */
    private long pointerUpTime = 0;
    /**
     * Moves within 200 ms of this down leave the item untransformed.
     */
    private long lastDownTime = 0;
    /**
     * A second down within 300 ms of this time, inside the selected item at lastTouch, counts as a
     * double tap.
     */
    private long lastClickTime = 0;
    /**
     * Last finger position, used for translation deltas and the double-tap test; starts at (-1,
     * -1).
     */
    private PointF lastTouch = new PointF(-1, -1);
    private boolean longPressed = false;
    /**
     * 1 when the down landed on a selectable or already selected item, which makes moves drag it;
     * 0 otherwise.
     */
    private int touchMode = 0;
    /**
     * Up ORs in 0x1 and move ORs in 0x2, so a value of exactly 0x1 at up means no move was seen.
     */
    private int touchFlags = 0;
    private boolean showEditButton = false;
    private boolean dragCanvasEnabled = false;
    /**
     * When true, transformItem neither rotates, scales nor translates the item.
     */
    private boolean dragDisabled;

    /**
     * Running sum of vertical drag used when canvas drag is on.
     */
    private long lastScrollTime = 0;
    private float scrollAccum = 0;

    /**
     * Set by updateQuadrant: 1 to 4 for clockwise snap targets, -1 to -4 for counterclockwise
     * ones, 0 for none.
     */
    private int quadrant = 0;
    private uk.co.senab.photoview.gestures.GestureDetector gestureDetector;
    private ItemViewActionListener actionListener;
    private PointF originPoint;
    private boolean locked;
    private float originDegree;
    /**
     * Shared holder of the items, the selection index and the image item; this view reads and
     * writes selectedIndex directly.
     */
    private ItemHolder itemManager = ItemHolder.getInstance();

    /**
     * Touch input goes through onTouch and the gesture detector, which reports drags and pinches back
     * through the onDrag/onScale callbacks below.
     */
    public ItemEditorView(Activity activity) {
        super(activity);
        setOnTouchListener(this);

        gestureDetector = uk.co.senab.photoview.gestures.VersionedGestureDetector.newInstance(getContext(), this);

        originPoint = new PointF();

        // All drawing of this view goes through a software layer.
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);

    }

    public void setItemViewActionChangedListener(ItemViewActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getDegree() {
        return degree;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public PointF getOriginPoint() {
        return originPoint;
    }

    public void setOriginPoint(PointF p) {
        this.originPoint = p;
    }

    public float getOriginDegree() {
        return originDegree;
    }

    public void setOriginDegree(float o) {
        this.originDegree = o;
    }

    public int getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    public void setFreezed(boolean freezed) {
        this.freezed = freezed;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawARGB(0, 0, 0, 0);

        final ImageItem imageItem = itemManager.getImageItem();
        // With scale mode 7, everything drawn after this is confined to the image item's preview
        // rect.
        if (imageItem != null && imageItem.getScaleMode() == 7) {
            final RectF clipRect = imageItem.getPreviewRect();
            if (clipRect != null) {
                canvas.clipRect(clipRect);
            }
        }

        final BaseItem selectedItem = itemManager.getSelectedItem();
        // Items are drawn in list order, so later items appear on top; selectItemAt searches from
        // the end to match.
        for (final BaseItem item : itemManager.items) {
            if (item.isResizable()) {
                item.draw(canvas);
            }
        }

        if (selectedItem != null && !hidden) {
            // Until loadHandleIcons has run, nothing of the selection is drawn, not even its
            // overlay.
            if (deleteIcon == null || rotateIcon == null) {
                return;
            }

            selectedItem.drawOverlay(canvas);

            // Mapped point pairs [0,1], [2,3] and [4,5] are the delete, edit and rotate handle
            // centers; each icon is centered on its pair.
            canvas.drawBitmap(deleteIcon,
                    selectedItem.mappedPoints[0] - deleteIcon.getWidth() / 2,
                    selectedItem.mappedPoints[1] - deleteIcon.getHeight() / 2,
                    null);

            if (showEditButton) {

                canvas.drawBitmap(editIcon,
                        selectedItem.mappedPoints[2] - editIcon.getWidth() / 2,
                        selectedItem.mappedPoints[3] - editIcon.getHeight() / 2,
                        null);

                // Edit bounds are refreshed only while the button is shown; onTouch also checks
                // showEditButton, so old values are not hit.
                editBounds.set(selectedItem.mappedPoints[2] - editIcon.getWidth() / 2, //L
                        selectedItem.mappedPoints[3] - editIcon.getHeight() / 2,// T
                        selectedItem.mappedPoints[2] - editIcon.getWidth() / 2 + editIcon.getWidth(),//R
                        selectedItem.mappedPoints[3] - editIcon.getHeight() / 2 + editIcon.getHeight() //B
                );

            }

           canvas.drawBitmap(rotateIcon,
                    selectedItem.mappedPoints[4] - rotateIcon.getWidth() / 2,
                    selectedItem.mappedPoints[5] - rotateIcon.getHeight() / 2,
                    null);

			// Each hit rect matches the icon's drawn area, e.g. a 48px icon at (100, 200) gives
			// left 76, top 176, right 124, bottom 224.
			deleteBounds.set(
							selectedItem.mappedPoints[0] - deleteIcon.getWidth() / 2, //L
							selectedItem.mappedPoints[1] - deleteIcon.getHeight() / 2,// T
							selectedItem.mappedPoints[0] - deleteIcon.getWidth() / 2 + deleteIcon.getWidth(), //R
							selectedItem.mappedPoints[1] - deleteIcon.getHeight() / 2 + deleteIcon.getHeight() //B
					);

			rotateBounds.set(
							selectedItem.mappedPoints[4] - rotateIcon.getWidth() / 2, //L
							selectedItem.mappedPoints[5] - rotateIcon.getHeight() / 2,// T
							selectedItem.mappedPoints[4] - rotateIcon.getWidth() / 2 + rotateIcon.getWidth(), //R
							selectedItem.mappedPoints[5] - rotateIcon.getHeight() / 2 + rotateIcon.getHeight() //B
					);


        }

    }

    private void rotateItem(MotionEvent event, float degree) {
        // Snaps rotation to the axes. updateAxisState arms a flag inside a quadrant; when not held
        // and updateQuadrant finds the angle in an axis band, the item snaps and rotation is held
        // with the anchor at the finger. Since ACTION_DOWN on the handle sets anchorPoint to
        // downPoint, a fresh drag also begins held.
        final BaseItem selectedItem = itemManager.getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        selectedItem.updateSecondaryAngle();

        updateAxisState(selectedItem.secondaryAngle);

        // Not held: either snap now or let the per-move delta through.
        if (!rotating) {
            if (updateQuadrant(selectedItem.secondaryAngle)) {

                snapRotation(selectedItem);

                rotating = true;
                rotateDirty = false;

                // The anchor is taken in the same center-relative, y-up frame as downPoint.
                anchorPoint.set(event.getX() - selectedItem.getCenter().x,
                        selectedItem.getCenter().y - event.getY());

            } else {
                rotateDirty = true;
            }
        } else {
            // downPoint holds the current finger, set by ACTION_MOVE just before transformItem
            // calls here.
            if (Math.abs(GeometryUtil.angleOf(downPoint)
                    - GeometryUtil.angleOf(anchorPoint)) > 8f) {
                rotating = false;
                axisCrossed = false;
                rotateDirty = true;
                // Releasing the hold rotates by the angle between the finger and the rotate
                // handle, which brings the handle back under the finger; degree is zeroed so the
                // move's own delta is not added on top.
                movePoint.set(selectedItem.mappedPoints[4]
                                - selectedItem.getCenter().x,
                        selectedItem.getCenter().y - selectedItem.mappedPoints[5]);
                selectedItem.rotate((GeometryUtil.angleOf(downPoint) - GeometryUtil
                        .angleOf(movePoint)));
                degree = 0;
            } else {
                rotateDirty = false;
            }
        }

        // The per-move delta applies only outside a hold.
        if (rotateDirty && degree != 0) {
            selectedItem.rotate(degree);
        }

    }

    private void moveItem(final float distanceX, final float distanceY) {
        // Pans the image and holds its center at the view center on each axis. Example: if the
        // offset leaves the center 6dp right of the view center, it is translated from its old
        // center straight onto the view center, and that axis then stays still until 20dp of drag
        // has piled up.
        final ImageItem imageItem = itemManager.getImageItem();
        if (imageItem == null) {
            return;
        }
        final int centerX = (getWidth() / 2);
        final int centerY = (getHeight() / 2);

        // A copy, so the content rect is only changed by the translate calls below.
        final RectF tmpRect = new RectF(imageItem.getContentRect());

        tmpRect.offset(distanceX, distanceY);

        final float imageCenterX = tmpRect.centerX();

        final float imageCenterY = tmpRect.centerY();
        if (!snappedX) {
            if (Math.abs(centerX - imageCenterX) < DensityUtil.dpToPx(getContext(),
                    10f)) {// snap to the center within 10dp
                // The target is the pre-offset center, so this single translate lands the center
                // exactly on the view center.
                imageItem.translate(centerX - (imageCenterX - distanceX), 0);
                snappedX = true;
                dragDistanceX = 0;
                moveX = false;
            } else {
                moveX = true;
            }
        } else {
            // While snapped, the drag is summed; snappedX clears only after the image has moved
            // more than 10dp from center.
            dragDistanceX += distanceX;
            if (Math.abs(centerX - imageCenterX) > DensityUtil.dpToPx(getContext(),
                    10f)) {// not snapped if farther than 10dp
                snappedX = false;
            }
            if (Math.abs(dragDistanceX) > DensityUtil
                    .dpToPx(getContext(), 20f)) {
                moveX = true;
            }
        }
        if (!snappedY) {
            if (Math.abs(centerY - imageCenterY) < DensityUtil.dpToPx(getContext(),
                    10f)) {// snap to the center within 10dp
                imageItem.translate(0, centerY - (imageCenterY - distanceY));
                snappedY = true;
                dragDistanceY = 0;
                moveY = false;
            } else {
                moveY = true;
            }
        } else {
            dragDistanceY += distanceY;
            if (Math.abs(centerY - imageCenterY) > DensityUtil.dpToPx(getContext(),
                    10f)) {// not snapped if farther than 10dp
                snappedY = false;
            }
            if (Math.abs(dragDistanceY) > DensityUtil
                    .dpToPx(getContext(), 20f)) {
                moveY = true;
            }
        }

        // Each axis is translated on its own, so one can stay held while the other moves.
        if (moveY) {
            imageItem.translate(0, distanceY);
        }
        if (moveX) {
            imageItem.translate(distanceX, 0);
        }
        // Reports which axes follow the finger; false means that axis is held at the center.
        onMoveChanged(moveX, moveY);
    }

    /**
     * Hook for subclasses; it does nothing here. On up it is called with (true, true).
     */
    public void onMoveChanged(boolean movingX, boolean movingY) {
        // overwrite to provide move effects
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // handled collects whether the item logic used the event; result is returned as-is while
        // an item stays selected.
        boolean handled = false;
        boolean result = true;
        if (locked) {
            // While locked, gestures go to the plain View handling and the gesture detector is not fed.
            return super.onTouchEvent(event);
        }

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Dropping touching stops onDrag from panning while a second finger pinches.
                touching = false;
                pointerUpTime = 0;
                break;
            case MotionEvent.ACTION_DOWN:
                touching = true;
                axisCrossed = false;
                editHandleTouched = false;

                touchFlags = touchFlags | 0x0;

                // Handles are tested before selection, using the hit rects from the last draw.
                if (itemManager.selectedIndex != -1) {
                    BaseItem item = itemManager.getSelectedItem();

                    if (rotateBounds.contains(event.getX(), event.getY())) {

                        item.updateSecondaryAngle();

                        downPoint.set(
                                event.getX() - item.getCenter().x,
                                item.getCenter().y - event.getY()
                        );

                        // The anchor equals the press, so rotation stays held until the finger
                        // turns past 8 degrees.
                        anchorPoint.set(downPoint.x, downPoint.y);
                        pressPoint = new PointF(event.getX(), event.getY());
                        // Zero makes the first move set the scale baseline without scaling.
                        lastTouchDistance = 0;
                        originAngle = GeometryUtil.angleBetween(new PointF((int) event.getX(),
                                (int) event.getY()), item.getCenter());

                        // Returns before selection and the filters, so the gesture detector never
                        // sees this down.
                        return result;
                    } else if (deleteBounds.contains(event.getX(), event.getY())) {
                        // Delete is reported on the down itself, and false is returned without
                        // touching the selection.
                        actionListener.onDeleteClick(ItemEditorView.this, item);
                        return false;
                    }

                    if (showEditButton && editBounds.contains(event.getX(), event.getY())) {
                        editHandleTouched = true;
                        return result;
                    }
                }

                // The previous selection is captured first, because selectItemAt clears it.
                BaseItem currentSelectedItem = itemManager.getSelectedItem();
                if (!lockSelection) {
                    if (selectItemAt(event.getX(), event.getY())) {
                        touchMode = 1;
                        BaseItem selectedItem = itemManager.getSelectedItem();
                        // ------------Listeners-------------
                        if (System.currentTimeMillis() - lastClickTime < 300
                                && selectedItem.contains(lastTouch.x,
                                lastTouch.y)) {
                            actionListener.onItemDoubleTap(this,
                                    currentSelectedItem, selectedItem);
                        } else if (currentSelectedItem == selectedItem
                                && System.currentTimeMillis() - lastClickTime >= 300) {
                            longPressed = true;
                        } else {
                            actionListener.onItemSelectionChanged(this,
                                    currentSelectedItem, selectedItem);
                        }

                        lastDownTime = System.currentTimeMillis();
                        lastClickTime = System.currentTimeMillis();
                        lastTouch.set(event.getX(), event.getY());

                    } else {
                        // selectItemAt has already cleared the selection when nothing was hit.
                        actionListener.onBlankTap(this,
                                currentSelectedItem);
                        touchMode = 0;
                    }
                } else { // selection locked
                    // With selection locked, the down only decides whether moves drag the current
                    // item.
                    if (currentSelectedItem != null
                            && currentSelectedItem.contains(event.getX(),
                            event.getY())) {
                        lastTouch.set(event.getX(), event.getY());
                        touchMode = 1;
                    } else {
                        touchMode = 0;
                    }

                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                touching = true;
                // Starts onDrag's 200 ms guard for the finger left on screen.
                pointerUpTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                pressPoint = null;
                lastDownTime = 0;
                touchFlags = touchFlags | 0x1;
                // Reported only if no move after the 200 ms delay cleared longPressed.
                if (longPressed) {
                    currentSelectedItem = itemManager.getSelectedItem();
                    actionListener.onItemLongPress(v, currentSelectedItem);
                }
                longPressed = false;

                // Edit is reported on up only when the down hit its handle; returning here skips
                // the reset and the filters.
                if (editHandleTouched) {
                    BaseItem selectedItem = itemManager.getSelectedItem();
                    actionListener.onEditClick(this, selectedItem);
                    return result;
                }

                moveX = true;
                moveY = true;
                onMoveChanged(true, true);

                // Exactly 0x1 means no move since the down, so the selected item is passed to
                // selectItem as a tap.
                if (touchFlags == 0x1) {// confirm it's not the moving
                    if (itemManager.selectedIndex != -1) {
                        BaseItem selectedItem = itemManager.getSelectedItem();
                        itemManager.selectItem(selectedItem);
                    }

                }

                touchFlags = 0;

                // Posts an animation back to scale 0.1 if the image was pinched below it.
                handled = checkMinScale(v, false);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // *************guard conditions**********
                if (editHandleTouched || lastTouch.x == event.getX() && lastTouch.y == event.getY()) {
                    return result;
                }

                touchFlags = touchFlags | 0x2;// is a swipe action

                if (itemManager.selectedIndex != -1) {
                    // Transforms start only 200 ms after the down; a move after that also cancels
                    // the long-press candidate.
                    if (System.currentTimeMillis() - lastDownTime > 200) {
                        longPressed = false;

                        BaseItem selectedItem = itemManager.getSelectedItem();
                        downPoint.set(event.getX() - selectedItem.getCenter().x,
                                selectedItem.getCenter().y - event.getY());

                        transformItem(event, selectedItem);

                    }

                    // Marked handled whenever an item is selected, even inside the 200 ms delay.
                    handled = true;
                }

                break;
            default:
                break;
        }

        // filterDragResult runs first; its result is passed into filterTouchResult.
        final boolean filtered = filterTouchResult(event, filterDragResult(event, handled));

        // With an item selected this returns true, so the item gesture is kept; with none, the
        // gesture detector's result decides.
        if (itemManager.getSelectedItem() == null) {
            result = filtered;
        }

        return result;
    }

    protected boolean filterTouchResult(MotionEvent event, boolean result) {
        // Canvas drag feeds the detector only when the touch is not on an item and no
        // rotate-handle drag is active.
        if (dragCanvasEnabled) {
            if (touchMode != 1 && pressPoint == null && gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                result = true;
            }
        }

        return result;
    }

    protected boolean filterDragResult(MotionEvent event, boolean result) {
        // The image is panned or pinched by the gesture detector only while no item is selected.
        if (itemManager.getImageItem() != null && itemManager.selectedIndex == -1) {
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                result = true;
            }
        }

        return result;
    }

    protected boolean checkMinScale(View v, boolean result) {
        // Uses the rotation-independent scale from getScale; 0.1 is both the threshold and the
        // animation target.
        if (itemManager.getImageItem() != null && getScale() < 0.1f) {
            final RectF bounds = itemManager.getImageItem().getContentRect();
            if (bounds != null) {
                v.post(new ScaleAnimator(getScale(), 0.1f, bounds.centerX(),
                        bounds.centerY()));
                result = true;

            }
        }
        return result;
    }

    private void transformItem(MotionEvent event, BaseItem selectedItem) {
        final PointF center = selectedItem.getCenter();
        // A rotate-handle drag both rotates and scales the item; a body drag only translates it.
        if (pressPoint != null && !dragDisabled) {
            // Do the rotation of the sticker
            currentAngle = GeometryUtil.angleBetween(new PointF((int) event
                    .getX(), (int) event.getY()), center);

            // Turns the angle wrap into a small step: if the raw delta is past 300 degrees it is
            // taken the short way. For example, an origin of 359 and a current of 2 give 357,
            // which becomes -3.
            float deltaAngle = originAngle - currentAngle;
            if (Math.abs(deltaAngle) > 300.0f) {
                deltaAngle = (360.0f - Math.abs(deltaAngle))
                        * (-deltaAngle / Math.abs(deltaAngle));
            }

            // Positive deltas count as clockwise for updateQuadrant's bands.
            clockwise = deltaAngle > 0;

            rotateItem(event, deltaAngle);
            selectedItem.updateRotation();
            // Saving the current angle makes the next delta incremental.
            originAngle = currentAngle;

            // Do the zoom of the sticker
            float distance = GeometryUtil.distance(event.getX(),
                    event.getY(), center.x, center.y);

            // The scale step is the ratio of distances, e.g. a finger moving from 100 to 120 px
            // from center scales by 1.2 about the transformed center.
            if (lastTouchDistance != 0) {

                if (distance / lastTouchDistance > 1.0f) {

                    PointF pivot = selectedItem.getTransformedCenter();
                    selectedItem.scaleAt(distance / lastTouchDistance,
                            pivot.x, pivot.y);

                } else if (selectedItem.getScaledWidth() >= 10 && selectedItem.getScaledHeight() >= 10) {
                    PointF pivot = selectedItem.getTransformedCenter();
                    selectedItem.scaleAt(distance / lastTouchDistance,
                            pivot.x, pivot.y);
                }

            }

            lastTouchDistance = distance;

        } else if (touchMode == 1) {
            if (dragDisabled) {
                return;
            }

            if (lastTouch != null) {
                // The body moves by the finger's step since the last event, and lastTouch then
                // advances to the new point.
                selectedItem.translate((int) event.getX() - lastTouch.x, (int) event.getY()
                        - lastTouch.y);

                lastTouch.set(event.getX(), event.getY());
            }

        }

        invalidate();

    }

    private boolean selectItemAt(final float x, final float y) {
        // The current selection is cleared first, so a miss leaves nothing selected.
        boolean found = false;

        if (itemManager.selectedIndex != -1) {
            final BaseItem currentItem = itemManager.getSelectedItem();
            currentItem.selected = false;
            itemManager.selectedIndex = -1;
        }

        // Searching from the end finds the topmost drawn item first.
        for (int idx = itemManager.items.size() - 1; idx >= 0; idx--) {
            final BaseItem item = itemManager.items.get(idx);
            // A DensityItem can be picked only if it is both resizable and movable.
            if (item instanceof DensityItem && (!item.isResizable() || !item.isMovable())) {
                continue;
            }
            // The image item is never selectable here; it is moved through the gesture detector
            // instead.
            if (item.contains(x, y) && item != itemManager.getImageItem()) {
                itemManager.selectedIndex = idx;
                item.selected = true;
                found = true;
                break;
            }
        }
        return found;
    }

    private float getMatrixValue(Matrix matrix, int index) {
        // Fills the shared buffer with all nine entries and returns the one asked for.
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }

    private float getScale() {
        final BaseItem imageItem = itemManager.getImageItem();
        float scale;
        if (imageItem == null) {
            scale = 1.0f;
        } else {
            // Length of the matrix's first column, so rotation does not change it: scale 2 rotated
            // 90 degrees gives MSCALE_X 0 and MSKEW_Y 2, which yields 2. Without an image the
            // scale is 1.
            scale = (float) Math.sqrt(Math.pow(
                    getMatrixValue(imageItem.getMatrix(), Matrix.MSCALE_X), 2) + (float) Math.pow(
                    getMatrixValue(imageItem.getMatrix(), Matrix.MSKEW_Y), 2));
        }
        return scale;
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (dragCanvasEnabled) {
            // Only the sum is kept; it resets whenever more than 100 ms have passed since the last
            // reset.
            scrollAccum += dy;
            // When canvas drag is on, only a running sum of dy is kept; it is reset whenever more
            // than 100 ms have passed since the last reset.
            if (System.currentTimeMillis() - lastScrollTime > 100) {
                lastScrollTime = System.currentTimeMillis();
                scrollAccum = 0;
            }
        } else {
            final BaseItem item = itemManager.getImageItem();
            // The image pans only when not frozen, with a single pointer down, and 200 ms after
            // any secondary pointer lifted.
            if (!freezed && touching && item != null) {
                if (System.currentTimeMillis() - pointerUpTime > 200) {

                    moveItem(dx, dy);
                    item.setVisible(true);
                    invalidate();
                }
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // ignore
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        final BaseItem item = itemManager.getImageItem();
        if (freezed || dragCanvasEnabled || item == null) {
            return;
        }

        // Zooming in is allowed while the scale is below max(maxScale, 5), e.g. maxScale 3 gives
        // 5; one step may overshoot it. Zooming out is never limited.
        if (getScale() < Math.max(maxScale, 5) || scaleFactor < 1) {
            item.scaleAt(scaleFactor, focusX, focusY);
            item.setVisible(true);
            invalidate();
        }
    }

    public void loadHandleIcons() {
        // Handles stay hidden until this has run.
        deleteIcon = BitmapUtil.decodeResource(getResources(),
                R.drawable.handle_delete);
        rotateIcon = BitmapUtil.decodeResource(getResources(),
                R.drawable.handle_rotate);
        editIcon = BitmapUtil.decodeResource(getResources(), R.drawable.handle_edit);
    }

    public void setLockSelection(boolean lock) {
        this.lockSelection = lock;
    }

    public void setLock(boolean lock) {
        // While locked, onTouch skips all item and image handling.
        locked = lock;
    }

    public void setIsDragCanvasEnabled(boolean dragCanvasEnabled) {
        this.dragCanvasEnabled = dragCanvasEnabled;
    }

    public void setIsShowEditBtnEnalbed(boolean showEditBtnEnalbed) {
        this.showEditButton = showEditBtnEnalbed;
    }

    /**
     * returns whether an axis crossed or not.
     */
    private boolean updateQuadrant(float degrees) {
        // Reset first, so a false return leaves quadrant 0 and snapRotation then rotates by 0.
        quadrant = 0;

        if (!axisCrossed)
            return false;
        // Clockwise with the flag armed, 355–360 snaps to 1, 265–270 to 2, 175–180 to 3 and 85–90
        // to 4; the opposite bands beside each axis only clear the flag, so the next snap needs a
        // pass through a quadrant interior.
        if (clockwise) {
            if (degrees > 355 && degrees < 360) {
                quadrant = 1;
                return true;
            }

            if (degrees < 270 && degrees > 265) {
                quadrant = 2;
                return true;
            }
            if (degrees < 180 && degrees > 175) {
                quadrant = 3;
                return true;
            }
            if (degrees < 90 && degrees > 85) {
                quadrant = 4;
                return true;
            }
            // cross circle line detection
            if (degrees > 0 && degrees < 5) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第一象限顺时针越过到达第四象限：清空越界标识符");
            }
            if (degrees > 270 && degrees < 275) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第二象限顺时针越过到达第一象限：清空越界标识符");
            }
            if (degrees > 180 && degrees < 185) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第三象限顺时针越过到达第二象限：清空越界标识符");
            }
            if (degrees > 90 && degrees < 95) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第四象限顺时针越过到达第三象限：清空越界标识符");
            }

        }
        // Counterclockwise mirrors this: 270–275 gives -1, 180–185 gives -2, 90–95 gives -3 and
        // 0–5 gives -4, and the bands on the other side of each axis clear the flag.
        if (!clockwise) {
            if (degrees > 270 && degrees < 275) {
                quadrant = -1;
                return true;
            }
            if (degrees > 180 && degrees < 185) {
                quadrant = -2;
                return true;
            }
            if (degrees > 90 && degrees < 95) {
                quadrant = -3;
                return true;
            }
            if (degrees > 0 && degrees < 5) {
                quadrant = -4;
                return true;
            }
            // cross circle line
            if (degrees > 355 && degrees < 360) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第四象限逆时针越过到达第一象限：清空越界标识符");
            }
            if (degrees > 265 && degrees < 270) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第一象限逆时针越过达到第二象限：清空越界标识符");
            }
            if (degrees > 175 && degrees < 180) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第二象限逆时针越过到达第三象限：清空越界标识符");
            }
            if (degrees > 85 && degrees < 90) {
                axisCrossed = false;
                Log.e("Cross", "坐标轴第三象限逆时针越过到达第四象限：清空越界标识符");
            }


        }

        return false;
    }

    /**
     * Arms axisCrossed when the angle lies in a quadrant's inner part, 5 degrees or more from
     * every axis; otherwise leaves it unchanged.
     */
    private void updateAxisState(float degrees) {

        // Example: 40 arms the flag, while 88 leaves it as it was.
        if (degrees >= 5 && degrees <= 85) {
            axisCrossed = true;

        }
        if (degrees >= 95 && degrees <= 175) {
            axisCrossed = true;
        }
        if (degrees >= 185 && degrees <= 265) {
            axisCrossed = true;
        }
        if (degrees >= 275 && degrees <= 355) {
            axisCrossed = true;
        }

    }

    /**
     * Method to snap rotation after cross axis
     */
    public void snapRotation(BaseItem item) {

        // The target is 360-(q-1)*90 for q above 0 and 360+90q below 0. Example: quadrant 2 at 267
        // gives 270-267 = 3, and quadrant -1 at 272 gives 270-272 = -2.
        float snapDegrees = 0;

        if (quadrant > 0) {
            item.updateSecondaryAngle();
            axisCrossed = false;
            snapDegrees = 360 - ((quadrant - 1) * 90) - item.secondaryAngle;
        }

        if (quadrant < 0) {
            item.updateSecondaryAngle();
            axisCrossed = false;
            snapDegrees = 360 + (90 * quadrant) - item.secondaryAngle;
        }

        // secondaryAngle is then set to the axis reached, 360 being recorded as 0.
        if (quadrant == 1 || quadrant == -4) {
            item.secondaryAngle = 0;
        } else if (quadrant == 2 || quadrant == -1) {
            item.secondaryAngle = 270;
        } else if (quadrant == 3 || quadrant == -2) {
            item.secondaryAngle = 180;
        } else if (quadrant == 4 || quadrant == -3) {
            item.secondaryAngle = 90;
        }

        item.rotate(snapDegrees);
    }

    /**
     * Callbacks raised by onTouch.
     */
    public interface ItemViewActionListener {

        /**
         * Raised on the down over the delete handle.
         */
        void onDeleteClick(View v, BaseItem item);

        /**
         * from is the previous selection and may be null; to is the item just picked.
         */
        void onItemSelectionChanged(View v, BaseItem from, BaseItem to);

        void onItemDoubleTap(View v, BaseItem from, BaseItem to);

        /**
         * Raised on the up that follows a down on the edit handle.
         */
        void onEditClick(View v, BaseItem item);

        void onItemLongPress(View v, BaseItem item);

        /**
         * By this point the selection has already been cleared; item is the one that was selected
         * before.
         */
        void onBlankTap(View v, BaseItem item);
    }

    /**
     * Runs once per animation frame, easing the image scale from start to end over 200 ms about a
     * fixed pivot.
     */
    private class ScaleAnimator implements Runnable {

        private final long startTime;
        private final float endScale;
        private final float startScale;
        private final float pivotX;
        private final float pivotY;

        public ScaleAnimator(float fromScale, float toScale, float pivotX, float pivotY) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            startTime = System.currentTimeMillis();
            startScale = fromScale;
            endScale = toScale;
        }

        @Override
        public void run() {
            final BaseItem item = itemManager.getImageItem();
            if (item == null) {
                return;
            }
            float t = interpolate();
            float scale = startScale + t * (endScale - startScale);
            // Scaling by target over current makes each frame land on the absolute target, e.g.
            // current 0.05 and target 0.075 gives a factor of 1.5.
            item.scaleAt(scale / getScale(), pivotX, pivotY);

            invalidate();
            // Reposts itself until the eased progress reaches 1.
            if (t < 1f) {
                uk.co.senab.photoview.Compat.postOnAnimation(ItemEditorView.this, this);
            }
        }

        private float interpolate() {
            // Linear progress is clamped to 1, e.g. 100 ms elapsed gives 0.5 before easing.
            float t = Math.min(1f, (System.currentTimeMillis() - startTime) * 1f / 200f);
            return interpolator.getInterpolation(t);
        }
    }
}
