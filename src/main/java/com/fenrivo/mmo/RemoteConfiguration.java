package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Brings the assets up to date from settings CONFIG_URL at start.
 * <p>
 * CONFIG_URL gives a UTF-8 text index, one "&lt;asset path&gt; &lt;version&gt;" per line (blank lines
 * and lines starting with '#' are skipped), e.g. "settings.json 12". Each listed file whose
 * version differs from the one last downloaded, or which is missing locally, is fetched from
 * the path relative to CONFIG_URL and written to local storage under the same path, where the
 * FilesManager, the skin and the font loaders look first.
 */
public class RemoteConfiguration {
    static final String CONNECTION_ERROR = "server_connection_problem";
    private static final String VERSION_SETTING = "config_version_";
    private static final int TIMEOUT = 10000;

    private final FilesManager filesManager;
    private volatile int progress;
    private volatile boolean reloadNeeded;

    public RemoteConfiguration(FilesManager filesManager) {
        this.filesManager = filesManager;
    }

    /**
     * Blocking. Returns the text keys of the errors, empty on success or when there is no
     * CONFIG_URL.
     */
    public ArrayList<String> downloadConfig(GameAnalytics analytics) {
        ArrayList<String> errors = new ArrayList<>();
        String configUrl = ClientGS.settings.CONFIG_URL;
        if (configUrl == null || configUrl.isEmpty()) {
            progress = 100;
            return errors;
        }
        try {
            ArrayList<String[]> entries = new ArrayList<>();
            for (String line : new String(download(new URL(configUrl)), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] entry = line.split("\\s+");
                // only plain relative paths, so nothing is written outside local storage
                if (entry.length != 2 || entry[0].startsWith("/") || entry[0].contains("..")) {
                    L.d("wrong configuration line " + line);
                    continue;
                }
                entries.add(entry);
            }
            for (int i = 0; i < entries.size(); i++) {
                String path = entries.get(i)[0];
                String version = entries.get(i)[1];
                FileHandle local = Gdx.files.local(path);
                if (!local.exists() || !version.equals(filesManager.readSetting(VERSION_SETTING + path, null))) {
                    byte[] data = download(new URL(new URL(configUrl), path));
                    local.writeBytes(data, false);
                    filesManager.saveSetting(VERSION_SETTING + path, version);
                    L.d("downloaded " + path + " version " + version);
                    // ClientGS.init reads these two
                    if (path.equals(ClientGS.SETTINGS_FILE) || path.equals("version.txt"))
                        reloadNeeded = true;
                }
                progress = 100 * (i + 1) / entries.size();
            }
        } catch (IOException | GdxRuntimeException e) {
            L.error("configuration download failed", e);
            analytics.submitErrorEvent(GameAnalytics.ErrorType.warning, "configuration download failed: " + e);
            errors.add(CONNECTION_ERROR);
        }
        progress = 100;
        return errors;
    }

    private static byte[] download(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            InputStream in = connection.getInputStream();
            try {
                return StreamUtils.copyStreamToByteArray(in);
            } finally {
                StreamUtils.closeQuietly(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Percent done, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * True when settings.json or version.txt was replaced, so ClientGS.init must run again.
     */
    public boolean reloadNeeded() {
        return reloadNeeded;
    }
}
