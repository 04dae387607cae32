/*
 * Checks V2d and V2f arithmetic and the rectangle and angle helpers of Calculator. Rectangles are
 * given by their centre and size.
 */
package com.fenrivo.mmo.common.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VectorsTest {

    @Test
    void vectorArithmetic() {
        // Static forms leave their arguments alone; instance forms change the vector.
        V2d a = new V2d(7, 9);
        // Integer division truncates: 7 / 2 = 3 and 9 / 2 = 4.
        assertEquals(new V2d(3, 4), V2d.div(a, 2));
        assertEquals(new V2d(14, 90), V2d.mul(a, new V2d(2, 10)));
        assertEquals(new V2d(7, 9), a);
        a.sub(1, 2);
        a.mul(32);
        a.div(10);
        // (7, 9) − (1, 2) = (6, 7); × 32 = (192, 224); ÷ 10 = (19, 22).
        assertEquals(new V2d(19, 22), a);
        // Mixed float/int forms truncate the float side.
        assertEquals(new V2d(11, 3), V2d.add(new V2f(10.8f, 2.5f), new V2d(1, 1)));
        // Conversion truncates toward zero, so -1.9 becomes -1 and not -2.
        assertEquals(new V2d(-1, 2), new V2f(-1.9f, 2.9f).toV2d());
        // Minimap ratio: 100 tiles of 32 over 200 px gives 16, component-wise.
        V2f ratio = V2f.div(V2f.mul(new V2d(100, 50), 32), V2f.sub(new V2d(210, 110), 10));
        assertEquals(16f, ratio.getX());
        // For y: 50 × 32 = 1600, and (110 − 10) = 100, so 1600 / 100 = 16.
        assertEquals(16f, ratio.getY());
        V2f step = new V2f(new V2d(3, 4));
        // (3, 4) has length 5; multiplying by 2 / 5 gives (1.2, 1.6), of length 2.
        step.mul(2.0 / step.vectorLength());
        assertEquals(2.0, step.vectorLength(), 1e-6);
    }

    @Test
    void rectanglesAreCentredAndAnglesCountFromRight() {
        V2d centre = new V2d(100, 100);
        // Size (20, 10) centred at (100, 100) spans x 90 to 110 and y 95 to 105; a point on the
        // edge is inside.
        assertTrue(Calculator.contains(centre, new V2d(20, 10), new V2d(110, 95)));
        assertFalse(Calculator.contains(centre, new V2d(20, 10), new V2d(111, 100)));
        // An effect partly inside the camera counts as visible.
        V2f camera = new V2f(0, 0);
        // The camera, 100 wide at 0, spans -50 to 50, and the effect, 20 wide at 60, spans 50 to
        // 70; touching edges count here.
        assertTrue(Calculator.contains(camera, new V2d(100), new V2f(60, 0), new V2d(20)));
        // At 61 the effect starts at 51 and no longer touches the camera.
        assertFalse(Calculator.contains(camera, new V2d(100), new V2f(61, 0), new V2d(20)));
        // Touching edges do not intersect.
        assertFalse(Calculator.hasIntersection(new V2f(60, 0), new V2d(20), camera, new V2d(100)));
        assertTrue(Calculator.hasIntersection(new V2f(59, 0), new V2d(20), camera, new V2d(100)));
        // With the same x, a larger y gives 90 degrees and a smaller y gives 270.
        assertEquals(90.0, Calculator.calcAngle(centre, new V2d(100, 150)), 1e-9);
        assertEquals(270.0, Calculator.calcAngle(centre, new V2d(100, 50)), 1e-9);
    }
}
