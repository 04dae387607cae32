package com.fenrivo.mmo.common.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes without throwing; null is allowed, for a stream that failed to open.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
