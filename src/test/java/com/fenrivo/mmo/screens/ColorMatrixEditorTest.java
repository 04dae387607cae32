/*
 * Checks that formatMatrix writes a matrix that TextUtil.parseMatrix reads back as the same twenty
 * values.
 */
package com.fenrivo.mmo.screens;

import com.fenrivo.mmo.common.util.TextUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class ColorMatrixEditorTest {

    @Test
    void sentMatrixReadsBackAsTheSameTwentyValues() {
        // Cloned so the shared IDENTITY array isn't changed.
        float[] matrix = ColorMatrixEditor.IDENTITY.clone();
        matrix[0] = -1.5f;
        matrix[4] = 0.25f;
        // A small negative value must survive the text format without rounding.
        matrix[19] = -0.01f;
        assertArrayEquals(matrix, TextUtil.parseMatrix(ColorMatrixEditor.formatMatrix(matrix)));
    }
}
