/*
 * A closed polygon stored as an ordered list of Connector vertices, with per-vertex marks and a
 * walking cursor used to split one polygon by another. markShared must run first: it marks the
 * vertices the two polygons have in common. splitBy then traces outlines, switching between the
 * two vertex lists at each shared vertex. Other methods give the winding sign, a Path and the
 * centroid. Vertex matching uses indexOf, so it depends on Connector.equals.
 */
package com.fenraro.jigzle.common;

import android.graphics.Path;

import java.util.ArrayList;

class Polygon extends ArrayList<Connector> {
    public Polygon() { }

    /**
     * Marks per vertex: 0 for a vertex not in the other polygon, 1 for a shared one, 2 once
     * splitBy has walked it.
     */
    private int[] visited;
    private int cursor = 0;
    // 0 until computed; 1 for a non-negative signed area, 2 for a negative one
    private int orientation = 0;

    public int getOrientation() {
        // Cached after the first call, so vertices added later don't change the result.
        if (orientation != 0) {
            return orientation;
        }

        int i,j;
        double sum = 0.0;
        int n = size();

        // Shoelace sum. For the square (0,0),(1,0),(1,1),(0,1) the sum is 2, the area 1, so
        // orientation is 1. An empty list sums to 0 and also gives 1.
        for (i=0;i<n;i++) {
            j = (i + 1) % n;
            Connector pi = get(i);
            Connector pj = get(j);
            sum += pi.x * pj.y - pj.x * pi.y;
        }
        if (sum / 2.0 < 0) {
            orientation = 2;
        } else {
            orientation = 1;
        }

        return orientation;
    }

    public void addPoint(float x, float y) {
        super.add(new Connector(x, y));
    }

    public boolean markShared(Polygon polygon) {
        // Overwrites both polygons' marks. Returns true once two vertices in a row of this polygon
        // are shared. The count resets on each unshared vertex, and the run doesn't wrap from the
        // last vertex to the first. For example, vertices A,B,C,D with B and C in the other
        // polygon are marked 0,1,1,0 and the call returns true.
        boolean ret = false;
        visited = new int[size()];
        polygon.visited = new int[polygon.size()];
        int count = 0;
        for (int i = 0; i < size(); ++i) {
            int index = polygon.indexOf(get(i));
            if (index >= 0) {
                visited[i] = 1;
                polygon.visited[index] = 1;
                ++count;
                if (!ret && count > 1) {
                    ret = true;
                }
            } else {
                visited[i] = 0;
                count = 0;
            }
        }
        return ret;
    }

    public boolean hasSharedEdge(Polygon polygon) {
        boolean ret = false;
        // Looks for two consecutive vertices of this polygon that are both present in the other.
        // It doesn't check the last-to-first edge, or whether the two are adjacent in the other
        // polygon.
        for (int i = 0; i < size(); ++i) {
            int index = polygon.indexOf(get(i));
            if (index >= 0) {
                if (i + 1 < size()) {
                    index = polygon.indexOf(get(i + 1));
                    if (index >= 0) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public ArrayList<Polygon> splitBy(Polygon polygon) {
        ArrayList<Polygon> ret = new ArrayList<Polygon>();

        boolean done = false;
        // Each pass starts at the first unmarked vertex and marks it 2, so it is never picked
        // again. The loop ends when no 0 marks remain.
        while (!done) {
            int i = 0;
            for (; i < size(); ++i) {
                if (visited[i] == 0) {
                    // start new polygon
                    break;
                }
            }

            if (i == size()) {
                // no available segments
                done = true;
            } else {
                Polygon exterior = new Polygon();
                Polygon[] polys = new Polygon[] { this, polygon };
                int ndx = 0;
                int shared = visited[i];
                setCursor(i);

                Connector start = get(i);
                Connector current = new Connector(start.x, start.y);
                do {
                    exterior.addPoint(current.x, current.y);
                    polys[ndx].visited[i] = 2;
                    // At a shared vertex the walk jumps to the other polygon, placing that
                    // polygon's cursor on the matching vertex before advancing.
                    if (shared == 1) {
                        ndx = 1 - ndx;
                        polys[ndx].setCursor(polys[ndx].indexOf(current));
                    }
                    // nextVertex both advances the cursor and copies the next point into current.
                    // The loop stops when current returns to the start point.
                    i = polys[ndx].nextVertex(current);
                    shared = polys[ndx].visited[i];
                } while (!current.equals(start));

                ret.add(exterior);
            }
        }

        return ret;
    }

    public void setCursor(int index) {
        cursor = index;
    }

    public int nextVertex(Connector vertex) {
        // Wraps from the last index back to 0.
        if (++cursor >= size()) {
            cursor = 0;
        }
        Connector nextVertex = get(cursor);
        vertex.x = nextVertex.x;
        vertex.y = nextVertex.y;
        return cursor;
    }

    public void toPath(Path path) {

        // Rewinding first makes the path hold only this polygon; close adds the edge back to the
        // first vertex.
        path.rewind();

        for (int i = 0; i < size(); ++i) {
            Connector pos = get(i);
            if (i == 0) {
                path.moveTo(pos.x, pos.y);
            } else {
                path.lineTo(pos.x, pos.y);
            }
        }

        path.close();
    }

    public void computeCentroid(float[] out) {
        int vCount = size();

        // First, compute the signed area of the polygon.
        double area = 0.0;
        for (int pi = 0; pi < vCount; ++pi) {
            int pj = (pi + 1) % vCount;
            area += get(pi).x() * get(pj).y();
            area -= get(pj).x() * get(pi).y();
        }
        area /= 2.0;

        // Now use that to find the polygon's center of mass.
        double cx = 0.0, cy = 0.0;
        for (int pi = 0, pj; pi < vCount; ++pi) {
            pj = (pi + 1) % vCount;
            double pik = (get(pi).x() * get(pj).y()) - (get(pj).x() * get(pi).y());
            cx += (get(pi).x() + get(pj).x()) * pik;
            cy += (get(pi).y() + get(pj).y()) * pik;
        }
        // Using the signed area makes clockwise and counter-clockwise input give the same centre.
        // For example, the unit square gives area 1 and sums of 3 and 3, so the centroid is (0.5,
        // 0.5). A zero area, as with collinear points or no vertices, gives non-finite output.
        double factor = 1 / (6 * area);
        out[0] = (float)(cx * factor);
        out[1] = (float)(cy * factor);
    }

}
