/*
 * Holds a point as two public floats and compares connectors by value, so they can serve as keys
 * in hash sets and maps.
 */
package com.fenraro.jigzle.common;

/**
 * A vertex of a piece outline. Equal coordinates make equal connectors, so neighbouring pieces
 * find the vertices they share.
 */
class Connector {
    public float x;
    public float y;

    public Connector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Connector)) return false;
        Connector other = (Connector) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, the same split
        // floatToIntBits makes in hashCode, so equal connectors always hash alike.
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }
}
