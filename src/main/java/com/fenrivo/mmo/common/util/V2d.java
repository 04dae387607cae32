package com.fenrivo.mmo.common.util;

/**
 * Mutable int vector. The instance methods change this vector; the static ones return a new one.
 * Travels through Kryo (fields x and y), and is compared by value, so it can key a HashMap.
 */
public class V2d {
    private int x;
    private int y;

    public V2d() {
    }

    public V2d(int v) {
        this(v, v);
    }

    public V2d(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Truncates towards zero, like an (int) cast: (2.9, -2.9) becomes (2, -2).
     */
    public V2d(double x, double y) {
        this((int) x, (int) y);
    }

    public V2d(V2d v) {
        this(v.x, v.y);
    }

    /**
     * Parses the "x.y" form, e.g. "64.48" or "-3.5".
     */
    public V2d(String s) {
        String[] parts = s.trim().split("\\.");
        if (parts.length != 2) {
            throw new NumberFormatException("not an x.y vector: " + s);
        }
        x = Integer.parseInt(parts[0]);
        y = Integer.parseInt(parts[1]);
    }

    public static V2d fromString(String s) {
        return new V2d(s);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void add(V2d v) {
        x += v.x;
        y += v.y;
    }

    public void add(int v) {
        x += v;
        y += v;
    }

    public void add(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void sub(int v) {
        x -= v;
        y -= v;
    }

    public void sub(int dx, int dy) {
        x -= dx;
        y -= dy;
    }

    public void mul(int m) {
        x *= m;
        y *= m;
    }

    /**
     * Integer division, truncating towards zero.
     */
    public void div(int d) {
        x /= d;
        y /= d;
    }

    public static V2d add(V2d a, V2d b) {
        return new V2d(a.x + b.x, a.y + b.y);
    }

    public static V2d add(V2d a, int v) {
        return new V2d(a.x + v, a.y + v);
    }

    /**
     * The float position is truncated before adding, like toV2d().
     */
    public static V2d add(V2f a, V2d b) {
        return new V2d((int) a.getX() + b.x, (int) a.getY() + b.y);
    }

    public static V2d add(V2d a, V2f b) {
        return add(b, a);
    }

    public static V2d add(V2f a, int dx, int dy) {
        return new V2d((int) a.getX() + dx, (int) a.getY() + dy);
    }

    public static V2d sub(V2d a, V2d b) {
        return new V2d(a.x - b.x, a.y - b.y);
    }

    public static V2d mul(V2d a, int m) {
        return new V2d(a.x * m, a.y * m);
    }

    /**
     * Component-wise: (2,3) times (10,100) gives (20,300).
     */
    public static V2d mul(V2d a, V2d b) {
        return new V2d(a.x * b.x, a.y * b.y);
    }

    public static V2d div(V2d a, int d) {
        return new V2d(a.x / d, a.y / d);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof V2d)) return false;
        V2d v = (V2d) o;
        return x == v.x && y == v.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    /**
     * The same "x.y" form that fromString reads.
     */
    @Override
    public String toString() {
        return x + "." + y;
    }
}
