package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.fenrivo.mmo.common.util.FilesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;

/**
 * Assets come from local storage when a downloaded copy is there (see RemoteConfiguration), else
 * from the bundled internal files. Settings are libGDX preferences named after the game package.
 */
public class GdxFilesManager implements FilesManager {
    private Preferences preferences;

    @Override
    public void init(String gamePackage) {
        preferences = Gdx.app.getPreferences(gamePackage);
    }

    @Override
    public String readSetting(String key, String def) {
        return preferences.getString(key, def);
    }

    @Override
    public void saveSetting(String key, String value) {
        // saving null forgets the value, so the next read gives its default
        if (value == null)
            preferences.remove(key);
        else
            preferences.putString(key, value);
        preferences.flush();
    }

    @Override
    public InputStream openAssetsInputStream(String path) throws IOException {
        FileHandle file = getAsset(path);
        if (!file.exists())
            throw new FileNotFoundException(path);
        return file.read();
    }

    @Override
    public String[] dirList(String dir) {
        // On the desktop internal directories can be listed only when they are real directories,
        // not inside a jar.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (FileHandle f : Gdx.files.local(dir).list())
            names.add(f.name());
        for (FileHandle f : Gdx.files.internal(dir).list())
            names.add(f.name());
        return names.toArray(new String[0]);
    }

    /**
     * The local copy of an asset when there is one, else the bundled file.
     */
    static FileHandle getAsset(String path) {
        FileHandle local = Gdx.files.local(path);
        return local.exists() ? local : Gdx.files.internal(path);
    }
}
