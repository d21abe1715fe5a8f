/*
 * Computes planar angles in degrees and Euclidean distances for PointF values. angleBetween takes
 * asin of the horizontal offset over the distance between two points. angleOf takes acos of a
 * comparable ratio for a point against the origin. Each then shifts that base angle by quadrant,
 * chosen from the signs of the coordinates.
 */
package com.zaldezo.selfiecamera.util;

import android.graphics.PointF;

public class GeometryUtil {

    /**
     * Calculate the angle between two points
     *
     * @return in degrees
     */
    public static float angleBetween(PointF first, PointF second) {
        final float distanceX = first.x - second.x;
        final float distanceY = first.y - second.y;
        float degrees;
        // Two equal points give 0/0, a NaN ratio, which is taken as 0.
        double ratio = distanceX / (Math.sqrt(distanceX * distanceX + distanceY * distanceY));
        // Clamping keeps asin within its domain if rounding pushes the ratio slightly past plus or
        // minus one.
        if (ratio > 1) {
            ratio = 1;
        } else if (ratio < -1) {
            ratio = -1;
        } else if (Double.isNaN(ratio)) {
            ratio = 0;
        }
        degrees = (float) (Math.asin(ratio) * 180 / Math.PI);
        float angle = 0;
        // Branches are tested in order, so a zero offset takes the first one that matches.
        // Example: first (10, 0) and second (0, 0) give dx 10, dy 0, ratio 1 and 90 degrees; the
        // first branch returns 270.
        if (distanceX >= 0 && distanceY <= 0) {
            angle = 360 - degrees;
        } else if (distanceX <= 0 && distanceY <= 0) {
            angle = -degrees;
        } else if (distanceX <= 0 && distanceY >= 0) {
            angle = 180 + degrees;
        } else if (distanceX >= 0 && distanceY >= 0) {
            angle = 180 + degrees;
        }
        return angle;
    }

    /**
     * Calculate the angle between point (x, y) and coordinate origin !
     *
     * @return in degrees
     */
    public static float angleOf(PointF point) {
        double ySquared = Math.pow(point.y, 2);
        double xSquared = Math.pow(point.x, 2);
        double distanceSquared = Math.pow(point.x, 2) + Math.pow(point.y, 2);
        float angle = 0.0f;
        if (point.x != 0 && point.y != 0) {
            double twiceDistance = Math.sqrt(distanceSquared) * 2;
            // This law-of-cosines form reduces to acos(|x| / distance), the angle to the x axis
            // between 0 and 90. For (-3, 4) it is (25 + 9 - 16) / 30 = 0.6, about 53.13 degrees,
            // and the second branch below returns about 233.13.
            double degrees = Math.acos((distanceSquared + xSquared - ySquared) / (twiceDistance * Math.sqrt(xSquared)))
                    * 180 / Math.PI;
            if (point.x > 0 && point.y > 0) {   // = 270°-360°
                angle = 360 - (float) degrees;
            } else if (point.x < 0 && point.y > 0) {    // = 180°-270°
                angle = (float) (degrees + 180);
            } else if (point.x < 0 && point.y < 0) {    // = 90°-180°
                angle = (float) (180 - degrees);
            } else if (point.x > 0 && point.y < 0) {    // = 0°-90°
                angle = (float) degrees;
            }
        } else {
            // Points on an axis get fixed angles because the formula divides by |x|; the origin
            // matches no branch and stays 0.
            if (point.x > 0 & point.y == 0) {   // = 0°
                angle = 0;
            } else if (point.x < 0 && point.y == 0) {    // = 180°
                angle = 180;
            } else if (point.y > 0 && point.x == 0) {   // = 270°
                angle = 270;
            } else if (point.y < 0 && point.x == 0) {   // = 90°
                angle = 90;
            }
        }
        // The int cast is used only for the test; a result of 360 or more, such as 360 from
        // rounding near an axis, becomes 0.
        return (int) angle < 360 ? angle : 0;
    }

    public static float distance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

}
