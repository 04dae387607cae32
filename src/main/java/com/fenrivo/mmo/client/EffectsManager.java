/*
 * Loads effect definitions from an asset list chosen by a quality level and plays them on request.
 * load parses each line into an EffectSpec stored in two maps, one keyed by numeric id and one by
 * name. runEffect looks up an id, sends particle effects to the game listener and image or
 * animation effects to runAnimation, then runs any attached effect with the same arguments.
 * runAnimation builds an icon and places it on the foreground layer or on an entity view. It
 * removes the icon after a delay, at the end of a move toward a target, or on the last animation
 * frame, and a moving effect can start a next effect where it lands. createAnimation builds
 * animation icons, or starts particles, by effect name.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.SpellEndEvent;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.model.modifiers.PositionModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class EffectsManager {
    private final HashMap<Integer, EffectSpec> effects = new HashMap<>();
    private final HashMap<String, EffectSpec> effectsByName = new HashMap<>();
    /**
     * Starts at -1 so the constructor's first load call differs from it and reads the list, unless
     * -1 itself is passed.
     */
    private float effectsLevel = -1;
    private final GameContext ctx;

    public EffectsManager(final GameContext ctx, final float effectsLevel) {
        this.ctx = ctx;
        load(effectsLevel);
    }

    public EffectSpec getEffect(int id) {
        return effects.get(id);
    }

    /**
     * An unknown id does nothing, and no attached effect runs either.
     */
    public void runEffect(int id, EntityView entityView, V2d from, V2d to, int nextEffect, int time) {
        final EffectSpec effect = getEffect(id);
        if (effect != null) {
            switch (effect.getType()) {
                case particles -> runParticles(effect, entityView, from, to, nextEffect, time);
                case animation, direction8_animation, image, direction16 -> runAnimation(effect, entityView, from, to, nextEffect, time);
            }
            if (effect.attachedEffect != -1) {
                runEffect(effect.attachedEffect, entityView, from, to, nextEffect, time);
            }
        }
    }

    /**
     * When an entity view is given, the passed from point is replaced by the entity's sprite
     * position plus its center, so the caller's value only matters for effects without an entity.
     */
    private void runAnimation(EffectSpec spec, EntityView entityView, V2d from, V2d to, int nextEffect, int time) {
        if (entityView != null) {
            from = entityView.getSpriteModel().getPosition().toV2d();
            if (entityView.getCenter() != null) {
                from.add(entityView.getCenter());
            }
        }
        final TextureInfo textureInfo;
        if (spec.getType() == EffectType.direction16) {
            // Directional effects need a target; without one the method returns before anything is
            // shown or any sound is played.
            if (to == null) {
                return;
            }
            // 16 sectors of 22.5 degrees; a full turn wraps back to frame 0
            final int angle = (int) Math.round(Calculator.calcAngle(from, to) / 22.5);
            // Example: an angle of 350 gives 350 / 22.5 = 15.56, which rounds to 16 and becomes
            // frame 0, the same frame as an angle near 0.
            final int frameIndex = angle == 16 ? 0 : angle;
            textureInfo = new TextureInfo(TexturePack.getTexture(
                    ((spec.getPath() != null) ? spec.getPath() : "throw") + "/" + spec.getFile()), frameIndex);
        } else if (spec.getType() == EffectType.direction8_animation) {
            if (to == null) {
                return;
            }
            // The direction from source to target selects a separate texture whose name ends with
            // that direction's name, always starting at frame 0.
            final Direction dir = Direction.getDirection(from, to);
            textureInfo = new TextureInfo(TexturePack.getTexture(((spec.getPath() != null) ? spec.getPath() : "throw") + "/" +
                    spec.getFile() + "_" + dir.getDirectionName()), 0);
        } else {
            // Plain animations default to the "animations" folder, while every other image type
            // defaults to "throw".
            if (spec.getType() == EffectType.animation) {
                textureInfo = new TextureInfo(TexturePack.getTexture(((spec.getPath() == null) ? "animations" : spec.getPath()) + "/" +
                        spec.getFile()));
            } else {
                textureInfo = new TextureInfo(TexturePack.getTexture(((spec.getPath() != null) ? spec.getPath() : "throw") + "/" +
                        spec.getFile()));
            }
        }
        final Icon animationIcon;
        // A stationary effect on an entity gets a position relative to that entity (center plus
        // spec offset); otherwise the icon gets an absolute position at from plus the offset.
        if (entityView != null && to == null) {
            V2d pos = new V2d();
            if (entityView.getCenter() != null) {
                pos.add(entityView.getCenter());
            }
            if (spec.getPosition() != null) {
                pos.add(spec.getPosition());
            }
            animationIcon = new Icon(ctx, textureInfo, pos);
        } else {
            V2d pos = new V2d(from);
            if (spec.getPosition() != null) {
                pos.add(spec.getPosition());
            }
            animationIcon = new Icon(ctx, textureInfo, pos);
        }
        // A non-positive time falls back to the spec's value, which is 0 when the list line had no
        // time_or_speed key.
        if (time <= 0) {
            time = spec.getTimeOrSpeed();
        }
        // Only animated types get an AnimationModifier, so image and direction16 icons have none,
        // which decides the removal path below.
        if (spec.getType() == EffectType.animation || spec.getType() == EffectType.direction8_animation) {
            animationIcon.getSpriteModel().setAnimateModifier(new AnimationModifier(
                    ctx,
                    spec.getFrameTime(), time > 0));
        }
        if (spec.getSound() != null) {
            ctx.getEffectsManager().playSound(spec.getSound());
        }
        // A moving effect always goes on the foreground layer. PositionModifier moves it to the
        // target over time, and its callback removes it and, if nextEffect is positive, runs that
        // effect at the target with no entity, no target, no further chain and time 0, so the
        // spec's own time is used.
        if (to != null) {
            ctx.getLayerManager().getForegroundLayer().addPlayable(animationIcon);
            animationIcon.getSpriteModel().setPositionModifier(new PositionModifier(ctx, to, time, (e) -> {
                ctx.getLayerManager().getForegroundLayer().remove(animationIcon);
                if (nextEffect > 0) {
                    runEffect(nextEffect, null, to, null, -1, 0);
                }
                return true;
            }));
        } else {
            if (entityView == null) {
                ctx.getLayerManager().getForegroundLayer().addPlayable(animationIcon);
            } else {
                // Background effects go into the entity's contained playables, the rest into its
                // foreground, and each removal task below uses the same choice.
                if (spec.isBackground()) {
                    entityView.getContainedPlayables().add(animationIcon);
                } else {
                    entityView.addForeground(animationIcon);
                }
            }
            // An icon without animation has no last frame to wait for: with no time it goes at once.
            if (time > 0 || animationIcon.getSpriteModel().getAnimationModifier() == null) {
                // The delay is time * 1000 computed as a long, so a large time cannot overflow
                // int; for example a time of 3 schedules removal at 3000.
                if (entityView == null) {
                    ctx.getTaskExecutor().addTask(e -> {
                        ctx.getLayerManager().getForegroundLayer().remove(animationIcon);
                        return true;
                    }, new SpellEndEvent(animationIcon), time * 1000L);
                } else {
                    ctx.getTaskExecutor().addTask(e -> {
                        if (spec.isBackground()) {
                            entityView.getContainedPlayables().remove(animationIcon);
                        } else {
                            entityView.getForegroundPlayables().remove(animationIcon);
                        }
                        return true;
                    }, new SpellEndEvent(animationIcon), time * 1000L);
                }
            } else {
                // no duration: remove the icon once the animation reaches its last frame
                ((AnimationModifier) animationIcon.getSpriteModel().getAnimationModifier()).setFrameAction(Integer.MAX_VALUE, () -> {
                    // Runs once the animation reaches its last frame, undoing the placement made
                    // above.
                    if (entityView == null) {
                        ctx.getLayerManager().getForegroundLayer().remove(animationIcon);
                    } else {
                        if (spec.isBackground()) {
                            entityView.getContainedPlayables().remove(animationIcon);
                        } else {
                            entityView.getForegroundPlayables().remove(animationIcon);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike runAnimation, from and the entity are passed on unchanged. The target is converted to
     * V2f, and time falls back to the spec value. The chained effect runs at the target through
     * the callback, so with a null target it runs with a null start point.
     */
    private void runParticles(EffectSpec spec, EntityView entityView, V2d from, V2d to, int nextEffect, int time) {
        ctx.getGameListener().addParticleEffect(
                spec.getFile(),
                spec.getId(),
                entityView,
                from,
                to != null ? new V2f(to) : null,
                time > 0 ? time : spec.getTimeOrSpeed(),
                spec.isBackground(),
                nextEffect > 0 ? () -> runEffect(nextEffect, null, to, null, -1, 0) : null);
    }

    public void load(final float effectsLevel) {
        // Reloading happens only when the level changes.
        if (this.effectsLevel == effectsLevel) return;
        // The level is stored before reading, so a list that fails to load is not retried for the
        // same level.
        this.effectsLevel = effectsLevel;
        BufferedReader bufferedReader = null;
        try {
            final String effectsListName;
            // A level of exactly 0.5 selects the low list.
            if (effectsLevel > 0.5) {
                effectsListName = "effects.list";
            } else {
                effectsListName = "effects_low.list";
            }
            bufferedReader = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream(effectsListName)));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    // Line format is id, file and type separated by single spaces, followed by
                    // optional key:value tokens. Any parse error, such as a non-numeric id, an
                    // unknown type or a token without a colon, is logged and skips only that line.
                    final String[] split = line.split(" ");
                    final int id = Integer.parseInt(split[0]);
                    final String file = split[1];
                    final EffectType type = EffectType.valueOf(split[2]);
                    // The name defaults to the file name, so effects without a name key are found
                    // by file in createAnimation.
                    String name = file;
                    V2d position = null;
                    int frameTime = 0;
                    String sound = null;
                    int timeOrSpeed = 0;
                    boolean background = false;
                    String path = null;
                    // -1 means no attached effect, matching the check in runEffect.
                    int attachedEffect = -1;
                    float[] matrix = null;
                    for (int i = 3; i < split.length; i++) {
                        final String[] parts = split[i].split(":");
                        final String key = parts[0];
                        // Only the text between the first and second colon is kept, so a value
                        // containing a colon is cut short.
                        final String value = parts[1];
                        // Unknown keys are ignored without error.
                        switch (key) {
                            case "name" -> name = value;
                            case "pos" -> position = V2d.fromString(value);
                            case "frame_time" -> frameTime = Integer.parseInt(value);
                            case "sound" -> sound = value;
                            case "time_or_speed" -> timeOrSpeed = Integer.parseInt(value);
                            case "background" -> background = Boolean.parseBoolean(value);
                            case "path" -> path = value;
                            case "attached_effect" -> attachedEffect = Integer.parseInt(value);
                            case "matrix" -> matrix = TextUtil.parseMatrix(value);
                        }
                    }
                    final EffectSpec spec = new EffectSpec(id, file, name, type, position, frameTime, sound, timeOrSpeed, background, path, attachedEffect, matrix);
                    effects.put(id, spec);
                    // A later line with the same id or name replaces the earlier spec in that map.
                    effectsByName.put(name, spec);
                } catch (Exception e) {
                    L.error("Wrong line " + line, e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A failure to open or read the list leaves the maps as they were and is only logged.
            L.error("Error loading effects", e);
            e.printStackTrace();
        } finally {
            // Runs whether reading succeeded or not; the reader is still null if opening the asset
            // threw.
            IOUtil.closeQuietly(bufferedReader);
        }
    }

    public Icon createAnimation(String animationName, EntityView entityView) {
        // Uses the origin as the default position, which only the particles branch reads.
        return createAnimation(animationName, entityView, new V2d());
    }

    /**
     * Returns an icon only for animation effects. Particles are started only when an entity view
     * is given, with the spec position or else the passed position, and null is returned. Unknown
     * names and other types also return null. No removal is scheduled here; the icon stays until
     * the caller or entity removes it.
     */
    public Icon createAnimation(String animationName, EntityView entityView, V2d position) {
        final EffectSpec spec = effectsByName.get(animationName);
        if (spec != null) {
            if (spec.getType() == EffectType.animation) {
                final TextureInfo textureInfo = new TextureInfo(
                        TexturePack.getTexture(((spec.getPath() == null) ? "animations" : spec.getPath()) + "/" + spec.getFile(),
                                spec.getMatrix()));
                final Icon icon = new Icon(ctx, textureInfo, spec.getPosition() != null ? new V2d(spec.getPosition()) : new V2d());
                icon.getSpriteModel().setContainsRelativePositioning(true);
                // The modifier flag is whether the spec's time_or_speed is non-zero, unlike
                // runAnimation, which uses the resolved time.
                final AnimationModifier animationModifier = new AnimationModifier(ctx, spec.getFrameTime(), spec.getTimeOrSpeed() != 0);
                if (spec.getSound() != null) {
                    animationModifier.setSound(spec.getSound(), -1);
                }
                icon.getSpriteModel().setAnimateModifier(animationModifier);
                if (entityView != null) {
                    if (spec.isBackground()) {
                        // Background icons use entityView.add here, while runAnimation adds them
                        // to the contained playables directly.
                        entityView.add(icon);
                    } else {
                        entityView.addForeground(icon);
                    }
                }
                return icon;
            } else if (spec.getType() == EffectType.particles && entityView != null) {
                ctx.getGameListener().addParticleEffect(spec.getFile(), spec.getId(), entityView,
                        spec.getPosition() != null ? new V2d(spec.getPosition()) : position, null, 0, spec.isBackground(),
                        null);
            }
        } else {
            L.d("wrong animation=" + animationName);
        }
        return null;
    }
}
