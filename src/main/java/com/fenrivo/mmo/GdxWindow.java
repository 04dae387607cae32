package com.fenrivo.mmo;

/**
 * Marks an editor window open on the shared stage. GameScreen keeps at most one, opens no other
 * editor while it is set and closes it on resize.
 */
public interface GdxWindow {
}
