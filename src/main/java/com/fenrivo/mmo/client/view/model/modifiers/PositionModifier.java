package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class PositionModifier implements SpriteModifier {
    private final V2d to;
    private final float speed;
    private final EventReceiver moveFinishedReceiver;
    private final GameContext ctx;
    private final V2f delta = new V2f();
    private long lastFrameTime;
    private SpriteModel spriteModel;
    private V2f directionVector;

    public PositionModifier(GameContext ctx, V2d to, double speed, EventReceiver moveFinishedReceiver) {
        this.ctx = ctx;
        this.to = to;
        this.moveFinishedReceiver = moveFinishedReceiver;
        this.speed = (float) speed;
    }

    @Override
    public void update() {
        // Moves at speed per 85 ms, scaled by the executor speed. With speed 2 and executor speed
        // 1, 170 ms gives a step of length 4.
        long now = System.currentTimeMillis();
        double duration = now - lastFrameTime;
        double divisor = 85.0 * ctx.getTaskExecutor().getSpeed();
        double multiplier = duration / divisor;
        delta.setXY(directionVector);
        delta.mul(multiplier);
        // lastFrameTime is only reset when a step is taken, so small amounts of elapsed time add
        // up until one axis moves more than one unit. Attached at the target, the first update
        // ends the move.
        if (Math.abs(delta.getX()) > 1 || Math.abs(delta.getY()) > 1 || directionVector.vectorLength() == 0) {  // do not update too often
            lastFrameTime = now;
            V2f position = spriteModel.getPosition();
            position.add(delta);
            // Each axis is clamped at the target, so a step never passes it.
            if (directionVector.getX() > 0) {
                if (position.getX() > to.getX()) {
                    position.setX(to.getX());
                }
            } else if (position.getX() < to.getX()) {
                position.setX(to.getX());
            }
            if (directionVector.getY() > 0) {
                if (position.getY() > to.getY()) {
                    position.setY(to.getY());
                }
            } else if (position.getY() < to.getY()) {
                position.setY(to.getY());
            }
            // The move ends when any moving axis reaches its target, or at once when none moves.
            // The modifier detaches itself before the finish event is queued.
            if ((directionVector.getX() != 0 && to.getX() == position.getX()) ||
                    (directionVector.getY() != 0 && to.getY() == position.getY()) || directionVector.vectorLength() == 0) {
                spriteModel.setPositionModifier(null);
                if (ctx.getTaskExecutor() != null) {
                    ctx.getTaskExecutor().addTask(moveFinishedReceiver, GameEvent.moveModifierFinishedEvent, 0L);
                }
            }
        }
    }

    /**
     * The direction is taken from the sprite's position at attach time, so attach after the sprite
     * has been placed.
     */
    @Override
    public void setSpriteModel(SpriteModel s) {
        spriteModel = s;
        directionVector = new V2f(to);
        directionVector.sub(s.getPosition());
        double length = directionVector.vectorLength();
        directionVector.mul(length == 0 ? 0 : speed / length);
        lastFrameTime = System.currentTimeMillis();
    }
}
