package com.fenrivo.mmo.common.perks;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the perk trees. The tree comes from skills.list, one perk a line, fields separated by
 * spaces:
 * <pre>
 * ID CATEGORY LEVEL PARENTS VIEW TYPE IMPLEMENTED
 * 12 strength 3 10,11 5 ACTIVE true
 * </pre>
 * CATEGORY is a PERK_CATEGORIES name, LEVEL the attribute level needed, PARENTS the
 * comma-separated perks to learn first (-1 for a root), VIEW the slot in the tree picture (0-13),
 * TYPE a PerkType name, IMPLEMENTED true or false.
 * Names and descriptions come from perks_LANG.list (perks_en.list if that is missing), one perk a
 * line: ID, a tab, the name, a tab, the description. A perk with no line there gets empty texts.
 * In both files blank lines and lines starting with # are skipped; a malformed line is logged and
 * skipped.
 */
public class PerksLoader {
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * @param skillsDef the text of skills.list
     */
    public static HashMap<Integer, Perk> loadSkills(FilesManager fm, String lang, String skillsDef) {
        HashMap<Integer, String[]> texts = loadTexts(fm, lang);
        HashMap<Integer, Perk> perks = new HashMap<>();
        for (String line : skillsDef.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                String[] f = line.split("\\s+");
                if (f.length != 7) {
                    throw new IllegalArgumentException("expected 7 fields");
                }
                int id = Integer.parseInt(f[0]);
                ArrayList<Integer> parents = new ArrayList<>();
                for (String p : f[3].split(",")) {
                    parents.add(Integer.parseInt(p));
                }
                if (!f[6].equals("true") && !f[6].equals("false")) {
                    throw new IllegalArgumentException("IMPLEMENTED must be true or false");
                }
                String[] text = texts.getOrDefault(id, new String[]{"", ""});
                perks.put(id, new Perk(id, f[1], Integer.parseInt(f[2]), parents, Integer.parseInt(f[4]),
                        PerkType.valueOf(f[5]), Boolean.parseBoolean(f[6]), text[0], text[1]));
            } catch (IllegalArgumentException e) {
                L.error("Wrong perk line " + line, e);
            }
        }
        return perks;
    }

    private static HashMap<Integer, String[]> loadTexts(FilesManager fm, String lang) {
        HashMap<Integer, String[]> texts = new HashMap<>();
        BufferedReader reader = null;
        try {
            try {
                reader = open(fm, lang);
            } catch (IOException | RuntimeException e) {
                reader = open(fm, DEFAULT_LANGUAGE);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t", 3);
                try {
                    texts.put(Integer.parseInt(f[0].trim()), new String[]{f[1], f.length > 2 ? f[2] : ""});
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    L.error("Wrong perk text line " + line, e);
                }
            }
        } catch (IOException | RuntimeException e) {
            L.error("Error loading perk texts", e);
        } finally {
            IOUtil.closeQuietly(reader);
        }
        return texts;
    }

    private static BufferedReader open(FilesManager fm, String lang) throws IOException {
        return new BufferedReader(new InputStreamReader(fm.openAssetsInputStream("perks_" + lang + ".list"),
                StandardCharsets.UTF_8));
    }
}
