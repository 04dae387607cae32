package com.fenrivo.mmo.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Platform file access: the game's assets and its persistent string settings.
 */
public interface FilesManager {

    /**
     * Opens the settings store named after the game package. Assets can be opened before this.
     */
    void init(String gamePackage);

    /**
     * Returns def (which may be null) when the key was never saved.
     */
    String readSetting(String key, String def);

    /**
     * Stores the value persistently at once.
     */
    void saveSetting(String key, String value);

    /**
     * Opens an asset by its path relative to the assets root, e.g. "maps/1.1.tileset".
     */
    InputStream openAssetsInputStream(String path) throws IOException;

    /**
     * Names of the entries in an assets directory, e.g. "knight.bin" for "atlases/units/".
     */
    String[] dirList(String dir);
}
