package com.fenrivo.mmo.client.ui;

/**
 * Called when a widget is clicked, pressed or released. The result tells the caller whether the
 * event was consumed.
 */
public interface OnClickListener {

    boolean onClick();
}
