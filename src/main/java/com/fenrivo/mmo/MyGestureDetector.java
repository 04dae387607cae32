/*
 * Adapts libGDX's GestureDetector to a simpler GestureAdapter whose fling also gets the point
 * where the finger was lifted. A private Bridge implements GestureListener and forwards touchDown,
 * tap, longPress, pan and zoom unchanged; panStop, pinch and pinchStop are never passed on.
 * touchUp stores the lift coordinates in the bridge before the superclass handles the event, and
 * the bridge's fling hands them to the adapter along with the velocity.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

/**
 * GestureDetector whose fling also reports where the finger was lifted (screen coordinates,
 * y down).
 */
public class MyGestureDetector extends GestureDetector {
    private final Bridge bridge;

    public MyGestureDetector(GestureAdapter adapter) {
        this(new Bridge(adapter));
    }

    /**
     * The private constructor lets the same Bridge go to super and into the field, which a single
     * constructor could not do, since super must be called before anything is stored.
     */
    private MyGestureDetector(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public boolean touchUp(float x, float y, int pointer, int button) {
        // Remembered before super.touchUp, which is where a fling is reported.
        bridge.upX = x;
        bridge.upY = y;
        return super.touchUp(x, y, pointer, button);
    }

    /**
     * Override the gestures wanted; each returns false (not handled) by default.
     */
    public static class GestureAdapter {

        public boolean touchDown(float x, float y, int pointer, int button) {
            return false;
        }

        public boolean tap(float x, float y, int count, int button) {
            return false;
        }

        public boolean longPress(float x, float y) {
            return false;
        }

        public boolean fling(float velocityX, float velocityY, int button, float upX, float upY) {
            return false;
        }

        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return false;
        }

        public boolean zoom(float initialDistance, float distance) {
            return false;
        }
    }

    private static class Bridge implements GestureListener {
        private final GestureAdapter adapter;
        /**
         * Lift point of the latest touchUp, written by the detector and read by fling; both are 0
         * until the first touchUp.
         */
        private float upX, upY;

        Bridge(GestureAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean touchDown(float x, float y, int pointer, int button) {
            return adapter.touchDown(x, y, pointer, button);
        }

        @Override
        public boolean tap(float x, float y, int count, int button) {
            return adapter.tap(x, y, count, button);
        }

        @Override
        public boolean longPress(float x, float y) {
            return adapter.longPress(x, y);
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            // Adds the stored lift point to the velocity and button values that libGDX reports.
            return adapter.fling(velocityX, velocityY, button, upX, upY);
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return adapter.pan(x, y, deltaX, deltaY);
        }

        /**
         * GestureAdapter has no pan-stop or pinch methods, so these return false and leave the
         * event unhandled.
         */
        @Override
        public boolean panStop(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            return adapter.zoom(initialDistance, distance);
        }

        @Override
        public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
            return false;
        }

        @Override
        public void pinchStop() {
        }
    }
}
