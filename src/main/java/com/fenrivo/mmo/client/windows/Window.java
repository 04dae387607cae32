/*
 * Contract for a window that can close, refresh and handle a fling.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.common.util.V2d;

public interface Window {
    /**
     * Close view
     */
    void close();

    void refresh();

    void fling (V2d dir, V2d point);

}
