package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;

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
     * Breaks the text at spaces into lines of at most maxChars characters; the same rule as
     * TextUtil.wrapText, with the arguments the other way round.
     */
    public static String wrapText(int maxChars, String text) {
        return TextUtil.wrapText(text, maxChars);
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
