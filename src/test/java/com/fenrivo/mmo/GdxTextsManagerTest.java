/*
 * Feeds GdxTextsManager an in-memory FilesManager whose assets are two text files and whose
 * settings are a map set to "pl". It shows the lookup order: chosen language, then English, then
 * the key itself. It also checks parsing rules and that loadTexts rereads the language setting.
 */
package com.fenrivo.mmo;

import com.fenrivo.mmo.common.util.FilesManager;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GdxTextsManagerTest {

    @Test
    void languageFallsBackToEnglishThenToTheKey() {
        HashMap<String, String> files = new HashMap<>();
        // The English file opens with a byte order mark and a # line, neither of which may become
        // a key. In the Java source, "a\\nb=c" is a backslash followed by n, which must turn into
        // a newline, and only the first '=' splits key from value.
        files.put("texts/en.txt", "\uFEFF# English\nhello=Hello\nonly_en=English only\nlanguage_characters=\nlines=a\\nb=c\n");
        files.put("texts/pl.txt", "hello=Cześć\nlanguage_characters=ąćęłńóśźż\n");
        HashMap<String, String> settings = new HashMap<>();
        settings.put("language", "pl");
        FilesManager fm = new FilesManager() {
            public void init(String gamePackage) {
            }

            public String readSetting(String key, String def) {
                return settings.getOrDefault(key, def);
            }

            public void saveSetting(String key, String value) {
                settings.put(key, value);
            }

            // Absent paths throw just as a real asset store does; there is no "texts/fr.txt",
            // which the second half relies on.
            public InputStream openAssetsInputStream(String path) throws FileNotFoundException {
                if (!files.containsKey(path))
                    throw new FileNotFoundException(path);
                return new ByteArrayInputStream(files.get(path).getBytes(StandardCharsets.UTF_8));
            }

            public String[] dirList(String dir) {
                return new String[0];
            }
        };

        GdxTextsManager texts = new GdxTextsManager(fm);
        assertEquals("Cześć", texts.getString("hello"));
        assertEquals("ąćęłńóśźż", texts.getString("language_characters"));
        assertEquals("English only", texts.getString("only_en"));
        // "lines=a\nb=c" is split at its first '=' and the escape is replaced, which gives "a", a
        // newline, then "b=c".
        assertEquals("a\nb=c", texts.getString("lines"));
        assertEquals("no_such_key", texts.getString("no_such_key"));

        // a language without a file, and no language chosen yet, give English
        fm.saveSetting("language", "fr");
        texts.loadTexts();
        assertEquals("Hello", texts.getString("hello"));
        // English's empty value, not the Polish one left over from the first load, so reloading
        // replaces the whole table.
        assertEquals("", texts.getString("language_characters"));
        fm.saveSetting("language", "");
        texts.loadTexts();
        assertEquals("Hello", texts.getString("hello"));
    }
}
