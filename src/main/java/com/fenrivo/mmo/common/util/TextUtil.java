package com.fenrivo.mmo.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;

public class TextUtil {
    /**
     * Weight of a sound listed without one.
     */
    private static final int DEFAULT_SOUND_CHANCE = 10;

    private static final String CYRILLIC = "абвгдежзийклмнопрстуфхцчшщъыьэюяёєіїґђјљњћџ";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "i", "k", "l", "m", "n",
            "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya", "e",
            "ye", "i", "i", "g", "dj", "j", "lj", "nj", "c", "dz"};

    /**
     * A colour matrix written as comma-separated numbers: 20 of them make the 4x5 matrix, row by
     * row, with the offsets (0 to 1) at 4, 9, 14 and 19. "1,0,0,0,0, 0,1,0,0,0, ..." is identity.
     */
    public static float[] parseMatrix(String s) {
        String[] parts = s.split(",");
        float[] matrix = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            matrix[i] = Float.parseFloat(parts[i].trim());
        }
        return matrix;
    }

    /**
     * Word wrap: lines of at most maxChars characters, broken at spaces. Existing line breaks stay;
     * a word longer than maxChars gets a line of its own and is not cut.
     */
    public static String wrapText(String text, int maxChars) {
        return wrap(text, maxChars, false);
    }

    /**
     * Like wrapText, but a word longer than maxChars is cut to fill the lines, so text without
     * spaces (Chinese, Japanese) wraps too.
     */
    public static String wrapTextCuttingWords(String text, int maxChars) {
        return wrap(text, maxChars, true);
    }

    /**
     * Re-flows the text as one line: existing line breaks count as spaces, then it wraps like
     * wrapText.
     */
    public static String wrapLine(String text, int maxChars) {
        return wrap(text.replace('\n', ' '), maxChars, false);
    }

    private static String wrap(String text, int maxChars, boolean cutWords) {
        StringBuilder sb = new StringBuilder();
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) sb.append('\n');
            int lineLength = 0;
            for (String word : paragraphs[p].split(" ")) {
                if (word.isEmpty()) continue;
                if (cutWords) {
                    // Fill the rest of the current line, then whole lines, with the word's pieces.
                    while (word.length() > maxChars) {
                        int room = lineLength == 0 ? maxChars : maxChars - lineLength - 1;
                        if (room <= 0) {
                            sb.append('\n');
                            lineLength = 0;
                            continue;
                        }
                        if (lineLength > 0) sb.append(' ');
                        sb.append(word, 0, room).append('\n');
                        word = word.substring(room);
                        lineLength = 0;
                    }
                }
                if (lineLength > 0 && lineLength + 1 + word.length() > maxChars) {
                    sb.append('\n');
                    lineLength = 0;
                } else if (lineLength > 0) {
                    sb.append(' ');
                    lineLength++;
                }
                sb.append(word);
                lineLength += word.length();
            }
        }
        return sb.toString();
    }

    /**
     * Joins words with single spaces.
     */
    public static String joinString(String[] words) {
        return String.join(" ", words);
    }

    /**
     * Joins the ids with single spaces: [3, 17] gives "3 17".
     */
    public static String joinString(ArrayList<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(id);
        }
        return sb.toString();
    }

    public static String join(ArrayList<String> parts, String separator) {
        return String.join(separator, parts);
    }

    /**
     * Reads "name[=weight],name[=weight]...": "punch" gives {punch=10}, "hit1,hit2=5" gives
     * {hit1=10, hit2=5}.
     */
    public static HashMap<String, Integer> getSoundsAndChances(String s) {
        HashMap<String, Integer> sounds = new HashMap<>();
        for (String entry : s.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            int eq = entry.indexOf('=');
            if (eq < 0) {
                sounds.put(entry, DEFAULT_SOUND_CHANCE);
            } else {
                sounds.put(entry.substring(0, eq), Integer.parseInt(entry.substring(eq + 1).trim()));
            }
        }
        return sounds;
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on: 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String secondsToText(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    /**
     * Each character once, in order of first appearance: "hello" gives "helo".
     */
    public static String uniqueString(String s) {
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        s.codePoints().forEach(seen::add);
        StringBuilder sb = new StringBuilder();
        for (int c : seen) {
            sb.appendCodePoint(c);
        }
        return sb.toString();
    }

    /**
     * Latin transliteration of Russian, Ukrainian, Bulgarian and Serbian letters: "Русский" gives
     * "Russkii". Other characters stay.
     */
    public static String convertCyrillic(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char lower = Character.toLowerCase(c);
            int k = CYRILLIC.indexOf(lower);
            if (k < 0) {
                sb.append(c);
            } else if (c != lower && !LATIN[k].isEmpty()) {
                sb.append(Character.toUpperCase(LATIN[k].charAt(0))).append(LATIN[k], 1, LATIN[k].length());
            } else {
                sb.append(LATIN[k]);
            }
        }
        return sb.toString();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
