/*
 * Moves a sprite model in a straight line to a target over a fixed time, computing each position
 * from the elapsed time rather than adding steps. setSpriteModel records the start point, a
 * per-millisecond velocity and the start time. update then interpolates, and when a receiver is
 * set it detaches itself and queues a move-finished event once the time has passed.
 */
package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class TimedPositionModifier implements SpriteModifier {
    private final V2d to;
    private final V2f startingPos = new V2f();
    private final float time;
    private Playable moveFinishedReceiver;
    private SpriteModel spriteModel;
    private long startTime;
    private float directionX;
    private float directionY;
    private GameContext ctx;

    public TimedPositionModifier(V2d to, double time) {
        this.to = new V2d(to);
        this.time = (float) time;
    }

    public TimedPositionModifier(V2d to, double time, Playable moveFinishedReceiver, GameContext ctx) {
        this.to = new V2d(to);
        // The time is scaled by the executor speed. The two-argument constructor leaves ctx and
        // the receiver null, so such a move never detaches or signals.
        this.time = (float) (time * ctx.getTaskExecutor().getSpeed());
        this.moveFinishedReceiver = moveFinishedReceiver;
        this.ctx = ctx;
    }

    @Override
    public void update() {
        float duration = System.currentTimeMillis() - startTime;
        // Positions keep being extrapolated up to 1.5 times the move time: with time 200 and a 100
        // px offset, the sprite is 125 px along at 250 ms.
        if (duration <= time * 1.5) {
            float newX = startingPos.getX() + directionX * duration;
            float newY = startingPos.getY() + directionY * duration;
            spriteModel.getPosition().setXY(newX, newY);
        }
        if (duration >= time && moveFinishedReceiver != null) {
            spriteModel.setPositionModifier(null);
            if (ctx.getTaskExecutor() != null) {
                ctx.getTaskExecutor().addTask(moveFinishedReceiver, GameEvent.moveModifierFinishedEvent, 0L);
            }
            // Cleared so later calls queue no second event.
            moveFinishedReceiver = null; // to finish only once
        }
    }

    @Override
    public void setSpriteModel(SpriteModel s) {
        spriteModel = s;
        V2f vRemained = new V2f(to);
        startingPos.setXY(s.getPosition());
        vRemained.sub(s.getPosition());
        // Pixels per millisecond, so the whole offset is covered in the move time.
        directionX = vRemained.getX() / time;
        directionY = vRemained.getY() / time;
        startTime = System.currentTimeMillis();
    }
}
