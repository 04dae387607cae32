/*
 * Steps a sprite model's frame number over time on repeated update calls from
 * SpriteModel.updateAnimation. After a long enough delay, each call advances one frame. It may
 * play a sound chosen by RandomGenerator from the sound map and run a frame action. Past the last
 * frame it wraps to 0, or, when loopCount reaches 0, holds the last frame, stops and runs the end
 * action. The sprite model must be bound through setSpriteModel before update or reset runs, since
 * both use it.
 */
package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.RandomGenerator;

import java.util.HashMap;

public class AnimationModifier implements SpriteModifier {
    private final GameContext ctx;
    /**
     * Milliseconds per frame, multiplied by the task executor's speed when compared.
     */
    private int frameDuration;
    private long lastFrameTime;
    private int frameNumber;
    private int length;
    private boolean stop = false;
    private HashMap<String, Integer> sound = null;
    private int frameSound = -1;
    private int frameAction = -1;
    private Runnable frameRunnable;
    private Runnable endRunnable;
    private SpriteModel spriteModel;
    private int pauseTime = -1;
    private int loopCount; // -1 loops forever
    /**
     * Total cycle time, turned into a per-frame duration once the frame count is known: 800 over 8
     * frames gives 100.
     */
    private int frequency = -1;

    public AnimationModifier(GameContext ctx, int frameDuration) {
        this(ctx, frameDuration, true);
    }

    public AnimationModifier(GameContext ctx, int frameDuration, String sound, int frame) {
        // Loops forever with a single sound entry whose value is 10; frame -2 is resolved to the
        // half frame.
        this.ctx = ctx;
        this.frameDuration = frameDuration;
        loopCount = -1;
        this.sound = new HashMap<>();
        this.sound.put(sound, 10);
        frameSound = frame;
    }

    public AnimationModifier(GameContext ctx, int frameDuration, boolean loop) {
        this.ctx = ctx;
        this.frameDuration = frameDuration;
        // A loopCount of 1 plays the animation once.
        loopCount = loop ? -1 : 1;
    }

    @Override
    public void update() {
        // The frame count is read lazily, once a texture is attached. It comes from the texture
        // info when that has more than one frame, otherwise from its pack, and is 0 while there
        // is no pack, as while a pack is not loaded. The markers for half (-2) and last frame
        // (Integer.MAX_VALUE) are resolved here. With 8 frames they become 4 and 7.
        if (length <= 0 && spriteModel != null && spriteModel.getTextureInfo() != null) {
            length = spriteModel.getTextureInfo().getLength() > 1 ? spriteModel.getTextureInfo().getLength()
                    : spriteModel.getTextureInfo().getPack() != null ? spriteModel.getTextureInfo().getPack().getLength() : 0;
            if (length > 0) {
                if (frameAction == -2) frameAction = length / 2;  // frameAction defined as half
                else if (frameAction == Integer.MAX_VALUE) frameAction = length - 1;  // frameAction defined as last frame
                if (frameSound == -2) frameSound = length / 2;  // frameSound defined as half
            }
        }
        if (frequency != -1 && length > 0) {
            frameDuration = frequency / length;
            frequency = -1;
        }
        long currentTime = System.currentTimeMillis();
        // Checked after the lazy setup, so a stopped animation still resolves its frame count.
        if (stop) return;
        // At most one frame advances per call, even if several durations have passed; with 100 at
        // speed 1.0, frames change at most every 100 ms.
        if (currentTime - lastFrameTime >= frameDuration * ctx.getTaskExecutor().getSpeed()) {
            lastFrameTime = currentTime;
            frameNumber++;
            if (sound != null && frameSound == frameNumber)
                ctx.getEffectsManager().playSound(RandomGenerator.getRandomString(sound));
            // Decided before the wrap-around check, and run only after the new frame number is set
            // on the sprite.
            boolean runFrameAction = (frameAction == frameNumber && frameRunnable != null);
            // While length is still 0, every advance counts as a wrap. With 8 frames and loopCount
            // 1, stepping from 7 to 8 drops loopCount to 0, holds frame 7 and stops. With -1, the
            // counter only goes further below zero and never reaches 0.
            if (frameNumber >= length) {
                loopCount--;
                if (loopCount == 0) {
                    frameNumber = length - 1;
                    stop = true;
                    if (endRunnable != null) endRunnable.run();
                } else {
                    // frameSound -1 means a sound at the start of each loop, which plays only on
                    // wrap-arounds and not on the first pass.
                    if (sound != null && frameSound == -1) {
                        ctx.getEffectsManager().playSound(RandomGenerator.getRandomString(sound));
                    }
                    frameNumber = 0;
                    // Moving lastFrameTime into the future delays the next frame by pauseTime plus
                    // the frame duration.
                    if (pauseTime > 0) lastFrameTime = currentTime + pauseTime;
                }
            }
            spriteModel.setTextureNumber(frameNumber);
            if (runFrameAction) frameRunnable.run();
        }
    }

    public void setSound(String sound, int frame) {
        this.sound = new HashMap<>();
        this.sound.put(sound, 10);
        frameSound = frame;
    }

    public void setSound(HashMap<String, Integer> sounds, int frame) {
        sound = sounds;
        frameSound = frame;
    }

    public void setNullSound() {
        sound = null;
    }

    public void setFrameDuration(int frameDuration) {
        // reset clears length so the frame count and the half and last markers are read again.
        // Markers already resolved stay as numbers.
        reset();
        this.frameDuration = frameDuration;
    }

    public void setFrameAction(int frame, Runnable runnable) {
        this.frameAction = frame;
        this.frameRunnable = runnable;
    }

    public void setEndAction(Runnable runnable) {
        this.endRunnable = runnable;
    }

    @Override
    public void setSpriteModel(SpriteModel spriteModel) {
        this.spriteModel = spriteModel;
    }

    public void setLoop(boolean loop) {
        reset();
        this.loopCount = loop ? -1 : 1;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /**
     * Calls setTextureNumber, so it needs a bound sprite model.
     */
    private void reset() {
        length = 0;
        stop = false;
        frameNumber = 0;
        lastFrameTime = System.currentTimeMillis();
        spriteModel.setTextureNumber(0);
    }

    public void stop() {
        stop = true;
    }

    public void setPauseTime(int time) {
        pauseTime = time;
    }

    public void end() {
        // Runs the end action without setting stop, so updates continue.
        if (endRunnable != null) endRunnable.run();
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void updateFrequency(int frequency) {
        this.frequency = frequency;
    }

}
