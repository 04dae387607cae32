package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.network.GameColor;
import com.fenrivo.mmo.common.util.V2f;

/**
 * A point light in world pixels. A distance of Float.MAX_VALUE is the ambient light. The renderer
 * keeps its own light object here. The position may be an entity's live sprite position, so the
 * light follows the entity.
 */
public class GameLight {
    private final V2f position;
    private final float distance;
    private final GameColor color;
    private Object lightObject;

    public GameLight(V2f position, float distance, GameColor color) {
        this.position = position;
        this.distance = distance;
        this.color = color;
    }

    public V2f getPosition() {
        return position;
    }

    public float getDistance() {
        return distance;
    }

    public GameColor getColor() {
        return color;
    }

    public Object getLightObject() {
        return lightObject;
    }

    public void setLightObject(Object lightObject) {
        this.lightObject = lightObject;
    }
}
