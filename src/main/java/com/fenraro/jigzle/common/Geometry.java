package com.fenraro.jigzle.common;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public final class Geometry {

    /**
     * Strict comparison with an absolute tolerance. eq uses 1e-5 whatever the size of the values.
     */
    private static boolean nearlyEqual(float x, float y, float tolerance) {
        return Math.abs(x - y) < tolerance;
    }

    private static boolean eq(float x, float y) {
        return nearlyEqual(x, y, 1e-5f);
    }

    /**
     * Inclusive range test that accepts the bounds in either order.
     */
    private static boolean inRange(float a, float b, float c) {
        if (b > a) {
            return c >= a && c <= b;
        } else {
            return c >= b && c <= a;
        }
    }

    private static float min4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    private static float max4(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static float distance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public static PointF lerp(PointF p1, PointF p2, float t) {
        PointF ret = new PointF();
        ret.x = p1.x + (p2.x - p1.x) * t;
        ret.y = p1.y + (p2.y - p1.y) * t;
        return ret;
    }

    /**
     * Moves p along the ray from center so it ends up the given distance away. If p is at center,
     * it stays there. Example: center (0,0), p (3,4), distance 10 gives (6,8).
     */
    public static void setDistance(PointF center, PointF p, float distance) {
        float currentDistance = distance(center, p);
        float sFactor = currentDistance != 0 ? distance / currentDistance : 0;
        p.x = center.x + (p.x - center.x) * sFactor;
        p.y = center.y + (p.y - center.y) * sFactor;
    }

    /**
     * Rescales the segment to exactly maxLength, keeping the point at fraction t fixed. Example:
     * (0,0) to (10,0), maxLength 4, t 0.25 gives a fixed point (2.5,0), p1 (1.5,0), p2 (5.5,0).
     */
    public static void limitSegment(PointF p1, PointF p2, float maxLength, float minRelativeDistanceFromControllingPoints) {
        PointF center = lerp(p1, p2, minRelativeDistanceFromControllingPoints);
        setDistance(center, p1, maxLength * minRelativeDistanceFromControllingPoints);
        setDistance(center, p2, maxLength * (1 - minRelativeDistanceFromControllingPoints));
    }

    /**
     * Classify the points (x3, y3) and (x4, y4) relative to the line through (x1, y1) and (x2, y2)
     * @return -1 if they lie on opposite sides, 1 if they lie on the same side or outside a
     * collinear segment, 0 otherwise
     */
    private static int disjoint(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {

        int type = 0;

        float ux1 = x2 - x1;
        float uy1 = y2 - y1;
        float ux2 = x3 - x1;
        float uy2 = y3 - y1;
        // Measuring from (x2,y2) instead of (x1,y1) gives the same cross product, because that
        // point lies on the line.
        float ux3 = x4 - x2;
        float uy3 = y4 - y2;
        float cross1 = ux1 * uy2 - uy1 * ux2;
        float cross2 = ux1 * uy3 - uy1 * ux3;

        // If one point lies exactly on a line that is not vertical or horizontal, the result is 0.
        if (cross1 != 0 && cross2 != 0) {
            boolean sign = cross1 < 0;
            boolean crossSign = cross2 < 0;
            type = sign != crossSign ? -1 : 1;
        } else if (ux1 == 0 && ux2 == 0 && ux3 == 0) {
            boolean disjoint = !inRange(y1, y2, y3) && !inRange(y1, y2, y4);
            type = disjoint ? 1 : 0;
        } else if (uy1 == 0 && uy2 == 0 && uy3 == 0) {
            boolean disjoint = !inRange(x1, x2, x3) && !inRange(x1, x2, x4);
            type = disjoint ? 1 : 0;
        }

        return type;
    }

    public static class RectPolygon {
        public float[] xs;
        public float[] ys;

        public RectPolygon(RectF frameRect) {
            setRect(frameRect);
        }

        /**
         * The fifth point repeats the first, so the closing edge has zero length and clipPolygon
         * skips it.
         */
        public void setRect(RectF rect) {
            xs = new float[] { rect.left, rect.right, rect.right, rect.left, rect.left };
            ys = new float[] { rect.top, rect.top, rect.bottom, rect.bottom, rect.top };
        }
    }

    /**
     * Collects the points where segment p1-p2 meets each polygon edge. Edges whose ends coincide
     * within tolerance are skipped.
     */
    public static ArrayList<PointF> clipPolygon(float[] xPoints, float[] yPoints, PointF p1, PointF p2) {
        int vertexCount = xPoints.length;
        ArrayList<PointF> ret = new ArrayList<PointF>();
        float[] intersection = new float[2];
        for (int i = 0; i < vertexCount; ++i) {
            int j = i == vertexCount - 1 ? 0 : i + 1;
            float x1 = xPoints[i];
            float y1 = yPoints[i];
            float x2 = xPoints[j];
            float y2 = yPoints[j];
            if (!eq(x1, x2) || !eq(y1, y2)) {
                int intersectionType = intersectSegments(p1.x, p1.y, p2.x, p2.y, x1, y1, x2, y2, intersection);
                boolean intersects = false;
                if (intersectionType == -2) {
                    // colinearity overlap - check to see if we have to actually break here
                    int k, m;
                    // On a collinear overlap, k is the vertex before the edge and m the vertex
                    // after it. The point counts only when those two lie on opposite sides of the
                    // line, meaning the line crosses the boundary there instead of running along
                    // it and turning back.
                    if (i == 0) {
                        k = vertexCount - 1;
                    } else {
                        k = i - 1;
                    }
                    if (j == vertexCount - 1) {
                        m = 0;
                    } else {
                        m = j + 1;
                    }
                    boolean prevDisjoint = disjoint(p1.x, p1.y, p2.x, p2.y, xPoints[k], yPoints[k], xPoints[m], yPoints[m]) < 0;
                    if (prevDisjoint) {
                        intersects = true;
                    }
                } else if (intersectionType == 1) {
                    intersects = true;
                }

                if (intersects) {
                    ret.add(new PointF(intersection[0], intersection[1]));
                }
            }
        }
        return ret;
    }

    /**
     * Determine whether two lines intersect
     * @param x1 x coordinate of start of line1
     * @param y1 y coordinate of start of line1
     * @param x2 x coordinate of end of line1
     * @param y2 y coordinate of end of line1
     * @param x3 x coordinate of start of line2
     * @param y3 y coordinate of start of line2
     * @param x4 x coordinate of end of line2
     * @param y4 y coordinate of end of line2
     * @param intersection a two-element array that will be filled with the x, y coordinates of the
     *                     intersection point if the lines intersect. The values will be valid for
     *                     the standard line definition represented by the passed values, even if
     *                     they are outside the actual line segments.
     * @return a code indicating whether and how the two segments
     * intersect: 1 indicates that the intersection lies on both segments, 0 indicates that it lies
     * outside at least one of them, -1 indicates parallel lines or colinear segments without
     * overlap, and -2 indicates colinear segments with overlap
     */
    public static int intersectSegments(
            float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float[] intersection) {
        int kind;
        // Vertical lines get slope 1e10 so the slope comparison below still applies to them.
        float m1 = eq(x1, x2) ? 1e10f : (y1 - y2) / (x1 - x2);
        float m2 = eq(x3, x4) ? 1e10f : (y3 - y4) / (x3 - x4);
        float b1 = y1 - m1 * x1;
        float b2 = y3 - m2 * x3;
        if (eq(m1, m2)) {
            if (!eq(b1, b2)) {
                // parallel lines - no intersection
                kind = -1;
            } else {
                float x, y;
                // colinear - bounding boxes must overlap
                if (eq(x1, x2)) {
                    // overlap vertically
                    boolean intersects = Math.min(y1, y2) < Math.max(y3, y4) &&
                            Math.max(y1, y2) > Math.min(y3, y4);
                    if (intersects) {
                        // compute an intersection in the middle
                        y = (y1 + y2 + y3 + y4 - min4(y1, y2, y3, y4) - max4(y1, y2, y3, y4)) / 2;
                        // With m1 = 1e10 this comes out close to x1.
                        x = (y - b1) / m1;
                    } else {
                        return -1;
                    }
                } else {
                    // overlap horizontally
                    boolean intersects = Math.min(x1, x2) < Math.max(x3, x4) &&
                            Math.max(x1, x2) > Math.min(x3, x4);
                    if (intersects) {
                        // compute an intersection in the middle
                        x = (x1 + x2 + x3 + x4 - min4(x1, x2, x3, x4) - max4(x1, x2, x3, x4)) / 2;
                        y = m1 * x + b1;
                    } else {
                        return - 1;
                    }
                }
                intersection[0] = x;
                intersection[1] = y;
                kind = -2;
            }
        } else {
            float x, y;
            // determine computed intersection
            if (eq(m1, 1e10f)) {
                x = x1;
                y = m2 * x + b2;
            } else if (eq(m2, 1e10f)) {
                x = x3;
                y = m1 * x + b1;
            } else {
                x = -(b1 - b2) / (m1 - m2);
                y = m1 * x + b1;
            }
            intersection[0] = x;
            intersection[1] = y;
            // Distance from the intersection to the nearer end of segment 1 when it lies outside
            // the segment's span (in y if vertical, else in x), otherwise 0. Kind 1 needs both
            // distances to be 0.
            float d1 = eq(x1, x2) ?
                    (y1 < y2 ? y < y1 ? distance(x, y, x1, y1) : y > y2 ? distance(x, y, x2, y2) : 0
                            : y < y2 ? distance(x, y, x2, y2) : y > y1 ? distance(x, y, x1, y1) : 0) :
                            (x1 < x2 ? x < x1 ? distance(x, y, x1, y1) : x > x2 ? distance(x, y, x2, y2) : 0
                                    : x < x2 ? distance(x, y, x2, y2) : x > x1 ? distance(x, y, x1, y1) : 0);
            float d2 = eq(x3, x4) ?
                    (y3 < y4 ? y < y3 ? distance(x, y, x3, y3) : y > y4 ? distance(x, y, x4, y4) : 0
                            : y < y4 ? distance(x, y, x4, y4) : y > y3 ? distance(x, y, x3, y3) : 0) :
                            (x3 < x4 ? x < x3 ? distance(x, y, x3, y3) : x > x4 ? distance(x, y, x4, y4) : 0
                                    : x < x4 ? distance(x, y, x4, y4) : x > x3 ? distance(x, y, x3, y3) : 0);
            kind = eq(d1, 0) && eq(d2, 0) ? 1 : 0;
        }
        return kind;
    }

    /**
     * circle is the bounding box of an ellipse. The rectangle is mapped into coordinates where
     * that ellipse becomes a circle of radius 0.5 centred at 0, and ox, oy is the rectangle's
     * nearest point to that centre. Empty boxes return false. Example: circle (0,0,10,10) with
     * rect (4,4,6,6) gives ox = oy = 0, so true.
     */
    public static boolean intersectsRectCircle(RectF circle, RectF rect) {
        float cx = rect.left;
        float cy = rect.top;
        float cw = rect.width();
        float ch = rect.height();

        if (cw <= 0 || ch <= 0) {
            return false;
        }

        double ex = circle.width();
        if (ex <= 0) {
            return false;
        }
        double ex1 = (cx - circle.left) / ex - 0.5d;
        double ex2 = ex1 + cw / ex;
        double ey = circle.height();
        if (ey <= 0) {
            return false;
        }
        double ey1 = (cy - circle.top) / ey - 0.5d;
        double ey2 = ey1 + ch / ey;
        double ox = (ex1 > 0.0) ? ex1 : ((ex2 < 0.0) ? ex2 : 0.0);
        double oy = (ey1 > 0.0) ? ey1 : ((ey2 < 0.0) ? ey2 : 0.0);
        return ox * ox + oy * oy < 0.25;
    }
}
