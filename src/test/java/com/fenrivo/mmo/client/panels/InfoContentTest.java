/*
 * Checks that splitLines groups newline-separated lines into pages of the given size, keeping the
 * remainder, and gives one empty page for empty text.
 */
package com.fenrivo.mmo.client.panels;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InfoContentTest {

    @Test
    void wrappedLinesArePagedWithoutLosingAny() {
        assertEquals(List.of("a\nb", "c\nd", "e"), InfoContent.splitLines("a\nb\nc\nd\ne", 2));
        assertEquals(List.of(""), InfoContent.splitLines("", 9));
    }
}
