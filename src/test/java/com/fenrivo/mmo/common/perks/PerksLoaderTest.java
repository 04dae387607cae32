/*
 * Checks PerksLoader.loadSkills on a skill table given as text, with perk names and descriptions
 * read from per-language asset files. The assets come from an in-memory FilesManager. In that
 * FilesManager, any path missing from the map throws, which is how a missing language file is
 * produced.
 */
package com.fenrivo.mmo.common.perks;

import com.fenrivo.mmo.common.util.FilesManager;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerksLoaderTest {

    /**
     * Settings are ignored and directories list as empty; only openAssetsInputStream serves
     * content, from the map given.
     */
    private static FilesManager assets(Map<String, String> files) {
        return new FilesManager() {
            public void init(String gamePackage) {
            }

            public String readSetting(String key, String def) {
                return def;
            }

            public void saveSetting(String key, String value) {
            }

            public InputStream openAssetsInputStream(String path) throws FileNotFoundException {
                // A FileNotFoundException for an unknown path mimics an asset file that doesn't
                // exist.
                if (!files.containsKey(path)) throw new FileNotFoundException(path);
                return new ByteArrayInputStream(files.get(path).getBytes(StandardCharsets.UTF_8));
            }

            public String[] dirList(String dir) {
                return new String[0];
            }
        };
    }

    @Test
    void readsTreeAndTexts() {
        // Columns follow the header line; perk 13 has a non-numeric level and perk 14 lacks the
        // implemented column, and the size assertion shows both are dropped.
        String skills = "# id category level parents view type implemented\n"
                + "10 strength 1 -1 0 PASSIVE true\n"
                + "12 strength 3 10,11 5 ACTIVE false\n"
                + "13 strength three -1 6 ACTIVE true\n"
                + "14 agility 2 -1 1 ACTIVE\n";
        // Tab-separated id, name and description; perk 12 has no description and ends up with "".
        FilesManager fm = assets(Map.of("perks_en.list", "10\tIron skin\tTakes less damage.\n12\tCharge\n"));
        // No perks_de.list, so the English texts are used.
        HashMap<Integer, Perk> perks = PerksLoader.loadSkills(fm, "de", skills);
        assertEquals(2, perks.size());
        Perk root = perks.get(10);
        // A parent of -1 is kept as a list entry, not turned into an empty list.
        assertEquals(List.of(-1), root.getParentIds());
        assertEquals(PerkType.PASSIVE, root.getType());
        assertTrue(root.isImplemented());
        assertEquals("Iron skin", root.getName());
        assertEquals("Takes less damage.", root.getDescription());
        Perk charge = perks.get(12);
        // Parents are separated by commas, as in "10,11".
        assertEquals(List.of(10, 11), charge.getParentIds());
        assertFalse(charge.isImplemented());
        assertEquals("", charge.getDescription());
        // An empty table gives an empty map.
        assertTrue(PerksLoader.loadSkills(fm, "en", "").isEmpty());
    }
}
