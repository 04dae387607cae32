package com.fenrivo.mmo.common.util;

import com.badlogic.gdx.Gdx;

/**
 * Logging. Goes through Gdx.app once the application runs, to stdout/stderr before that (and in
 * tests). Safe to call from network threads.
 */
public class L {
    private static final String TAG = "MMO";

    public static void d(String message) {
        if (Gdx.app != null) {
            Gdx.app.log(TAG, message);
        } else {
            System.out.println(TAG + ": " + message);
        }
    }

    public static void d(String message, Throwable t) {
        if (Gdx.app != null) {
            Gdx.app.log(TAG, message, t);
        } else {
            System.out.println(TAG + ": " + message);
            t.printStackTrace(System.out);
        }
    }

    public static void error(String message, Throwable t) {
        if (Gdx.app != null) {
            Gdx.app.error(TAG, message, t);
        } else {
            System.err.println(TAG + ": " + message);
            t.printStackTrace();
        }
    }
}
