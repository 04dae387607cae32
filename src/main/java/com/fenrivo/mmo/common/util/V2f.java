/*
 * Holds a float x,y pair that the instance methods change in place and the static methods combine
 * into a new vector, with conversions to and from the integer V2d. Int components become floats by
 * ordinary widening, and toV2d goes back by truncation.
 */
package com.fenrivo.mmo.common.util;

/**
 * Mutable float vector for sprite and camera positions. The instance methods change this vector;
 * the static ones return a new one.
 */
public class V2f {
    /**
     * A zero offset. Only ever read, never mutated.
     */
    public static final V2f V0 = new V2f();

    private float x;
    private float y;

    public V2f() {
    }

    public V2f(float v) {
        this(v, v);
    }

    public V2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public V2f(V2d v) {
        this(v.getX(), v.getY());
    }

    public V2f(V2f v) {
        this(v.x, v.y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setXY(V2f v) {
        setXY(v.x, v.y);
    }

    public void setXY(V2d v) {
        setXY(v.getX(), v.getY());
    }

    public void add(V2f v) {
        x += v.x;
        y += v.y;
    }

    public void add(V2d v) {
        x += v.getX();
        y += v.getY();
    }

    public void add(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void sub(V2f v) {
        x -= v.x;
        y -= v.y;
    }

    /**
     * The product is computed in double and narrowed back to float, so (0.5, 3) times 2.5 gives
     * (1.25, 7.5).
     */
    public void mul(double m) {
        x = (float) (x * m);
        y = (float) (y * m);
    }

    public double vectorLength() {
        // Each component is widened to double before squaring, so (3, 4) gives 5.0.
        return Math.sqrt((double) x * x + (double) y * y);
    }

    /**
     * Truncates towards zero, like an (int) cast.
     */
    public V2d toV2d() {
        // For example (-1.5, 2.7) becomes (-1, 2).
        return new V2d((int) x, (int) y);
    }

    public static V2f add(V2f a, V2f b) {
        return new V2f(a.x + b.x, a.y + b.y);
    }

    public static V2f add(V2f a, float dx, float dy) {
        return new V2f(a.x + dx, a.y + dy);
    }

    /**
     * Subtracts v from both components.
     */
    public static V2f sub(V2d a, int v) {
        // For example (10, 4) minus 3 gives (7.0, 1.0).
        return new V2f(a.getX() - v, a.getY() - v);
    }

    public static V2f mul(V2d a, int m) {
        return new V2f(a.getX() * m, a.getY() * m);
    }

    public static V2f div(V2f a, float d) {
        return new V2f(a.x / d, a.y / d);
    }

    /**
     * Component-wise: (3200,1600) over (200,100) gives (16,16).
     */
    public static V2f div(V2f a, V2f b) {
        // Float division does not throw: a zero component in b gives an infinite or NaN component.
        return new V2f(a.x / b.x, a.y / b.y);
    }

    public static V2f div(V2f a, V2d b) {
        return new V2f(a.x / b.getX(), a.y / b.getY());
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
