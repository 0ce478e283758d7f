// Stand-in for com.lyft.android.scissors.TouchPoint (Lyft scissors, not served by any registry).
package com.lyft.android.scissors;

/** A 2D point or vector: a is x, b is y. */
class TouchPoint {
    float a;
    float b;

    TouchPoint() {
    }

    TouchPoint(float x, float y) {
        this.a = x;
        this.b = y;
    }

    /** Length of the vector. */
    float a() {
        return (float) Math.sqrt(a * a + b * b);
    }

    /** The vector from rhs to lhs: lhs minus rhs. */
    static TouchPoint b(TouchPoint lhs, TouchPoint rhs) {
        return new TouchPoint(lhs.a - rhs.a, lhs.b - rhs.b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
