package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers for the client views.
 */
public final class ClientHelper {

    private ClientHelper() {
    }

    /**
     * True when the text holds CJK characters, which are wide and are not separated by spaces, so
     * lines must be shorter and may break anywhere.
     */
    public static boolean wideCharacters(String s) {
        return s.codePoints().anyMatch(c -> {
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
        });
    }

    /**
     * Breaks the text at spaces into lines of at most maxChars characters. Line breaks already in
     * the text stay; a word longer than a line is cut.
     */
    public static String wrapText(int maxChars, String text) {
        StringBuilder sb = new StringBuilder();
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                sb.append('\n');
            }
            int lineLength = 0;
            for (String word : paragraphs[p].split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                while (word.length() > maxChars) {
                    if (lineLength > 0) {
                        sb.append('\n');
                    }
                    sb.append(word, 0, maxChars).append('\n');
                    word = word.substring(maxChars);
                    lineLength = 0;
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
     * Short form of a big number: 950 stays "950", 1250 gives "1.2k", 3000000 gives "3M".
     */
    public static String roundValue(long value) {
        if (value < 1000) {
            return String.valueOf(value);
        }
        if (value < 1000000) {
            return tenths(value / 100) + "k";
        }
        return tenths(value / 100000) + "M";
    }

    private static String tenths(long tenths) {
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
    }

    /**
     * The text of a configuration file from the assets (a downloaded copy wins), or "" when it
     * cannot be read.
     */
    public static String getConfigFile(FilesManager filesManager, String fileName) {
        try (InputStream in = filesManager.openAssetsInputStream(fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            L.error("Error loading " + fileName, e);
            return "";
        }
    }
}
