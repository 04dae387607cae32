/*
 * Checks TextUtil's line wrapping and the small formats that data files and labels use, plus
 * RandomGenerator's weighted pick.
 */
package com.fenrivo.mmo.common.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TextUtilTest {

    @Test
    void wrapping() {
        // With width 10, "the quick" (9 characters) fits, and adding " brown" would pass the
        // limit.
        assertEquals("the quick\nbrown fox\njumps", TextUtil.wrapText("the quick brown fox jumps", 10));
        // A line break already in the text is kept.
        assertEquals("one\ntwo three", TextUtil.wrapText("one\ntwo three", 10));
        // A word longer than the width (10 characters against 6) goes whole onto its own line.
        assertEquals("a\nabcdefghij", TextUtil.wrapText("a abcdefghij", 6));
        // wrapTextCuttingWords cuts words longer than a line, so text without spaces wraps too.
        assertEquals("剣を買う剣\nを買う", TextUtil.wrapTextCuttingWords("剣を買う剣を買う", 5));
        // The line is filled to 5 characters ("ab cd"), then the rest of the word is cut into
        // pieces of 5.
        assertEquals("ab cd\nefghi\nj", TextUtil.wrapTextCuttingWords("ab cdefghij", 5));
        // wrapLine re-flows earlier line breaks.
        assertEquals("Your offer\nhere", TextUtil.wrapLine("Your\noffer here", 11));
    }

    @Test
    void formatsTheDataFilesAndLabelsUse() {
        // Twenty comma-separated numbers; the spaces after commas are accepted.
        float[] identity = TextUtil.parseMatrix("1,0,0,0,0, 0,1,0,0,0, 0,0,1,0,0, 0,0,0,1,0.5");
        assertEquals(20, identity.length);
        assertEquals(0.5f, identity[19]);
        // A sound without "=chance" gets a chance of 10.
        assertEquals(Map.of("punch", 10), TextUtil.getSoundsAndChances("punch"));
        assertEquals(Map.of("hit1", 10, "hit2", 5), TextUtil.getSoundsAndChances("hit1,hit2=5"));
        // 75 seconds is 1:15; with an hour, minutes and seconds are padded, so 3725 gives 1:02:05.
        assertEquals("1:15", TextUtil.secondsToText(75));
        assertEquals("1:02:05", TextUtil.secondsToText(3725));
        assertEquals("3 17", TextUtil.joinString(new ArrayList<>(List.of(3, 17))));
        // Only the first occurrence of each character is kept, including the space.
        assertEquals("helo wrd", TextUtil.uniqueString("hello world"));
        assertEquals("Russkii\nYazyk", TextUtil.convertCyrillic("Русскии\nЯзык"));
        // One letter can become several Latin letters.
        assertEquals("Shchuka", TextUtil.convertCyrillic("Щука"));
        HashMap<String, Integer> once = new HashMap<>(Map.of("only", 3, "never", 0));
        // A weight of 0 is never picked, so the only other entry is certain.
        assertEquals("only", RandomGenerator.getRandomString(once));
    }
}
