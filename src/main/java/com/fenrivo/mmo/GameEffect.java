package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.common.util.V2f;

/**
 * A running particle effect. Without a destination it stays at its start, following the target
 * entity when there is one; with a destination it travels there at the given speed, then stops
 * emitting and runs the callback.
 */
public class GameEffect {
    // the speed is in world units per 85 ms, as for PositionModifier
    private static final float SPEED_PERIOD_MS = 85f;

    private final ParticleEffectPool.PooledEffect effect;
    private final int effectNumber;
    private final EntityView target;
    private final V2f offset;
    private final V2f destination;
    private final float speed;
    private final Runnable callback;
    private final V2f position = new V2f();
    private float timeDelta;
    private long lastUpdate;
    private boolean arrived;
    private boolean callbackDone;

    /**
     * @param position    offset from the target's center when there is a target, else the start
     *                    point; may be null
     * @param destination where the effect travels to, or null
     * @param speed       travel speed, world units per 85 ms; 0 or less jumps to the destination
     * @param callback    run once on arrival, or when the effect ends if it does not travel
     */
    public GameEffect(ParticleEffectPool.PooledEffect effect, int effectNumber, EntityView target, V2f position, V2f destination,
                      int speed, Runnable callback) {
        this.effect = effect;
        this.effectNumber = effectNumber;
        this.target = target;
        this.destination = destination;
        this.speed = speed;
        this.callback = callback;
        if (target != null) {
            offset = position != null ? position : new V2f();
            placeOnTarget();
        } else {
            offset = null;
            if (position != null)
                this.position.setXY(position);
            else if (destination != null)
                this.position.setXY(destination);
        }
        lastUpdate = System.currentTimeMillis();
        effect.setPosition(this.position.getX(), this.position.getY());
    }

    private void placeOnTarget() {
        position.setXY(target.getSpriteModel().getPosition());
        if (target.getCenter() != null)
            position.add(target.getCenter());
        position.add(offset);
    }

    public void update() {
        long now = System.currentTimeMillis();
        float elapsed = now - lastUpdate;
        lastUpdate = now;
        if (destination == null) {
            if (target != null)
                placeOnTarget();
        } else if (!arrived) {
            float dx = destination.getX() - position.getX();
            float dy = destination.getY() - position.getY();
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float step = speed * elapsed / SPEED_PERIOD_MS;
            if (speed <= 0 || step >= distance) {
                position.setXY(destination);
                arrived = true;
                effect.allowCompletion();
                runCallback();
            } else {
                position.add(dx * step / distance, dy * step / distance);
            }
        }
        effect.setPosition(position.getX(), position.getY());
    }

    private void runCallback() {
        if (!callbackDone) {
            callbackDone = true;
            if (callback != null)
                callback.run();
        }
    }

    /**
     * Called once the completed effect went back to its pool.
     */
    public void finish() {
        if (target != null)
            target.removeEffect(effectNumber);
        runCallback();
    }

    public V2f getPosition() {
        return position;
    }

    public ParticleEffectPool.PooledEffect getParticleEffect() {
        return effect;
    }

    /**
     * Time that passed while the effect was off screen, added to its next draw.
     */
    public float getTimeDelta() {
        return timeDelta;
    }

    public void clearTimeDelta() {
        timeDelta = 0;
    }

    public void addTimeDelta(float delta) {
        timeDelta += delta;
    }
}
