/*
 * Unit is an EntityView that builds its drawable TextureInfo from a unit state, a facing, the
 * unit's params and an ordered list of layer paths called the composition. In MMORTS mode each
 * composition part becomes a "common/<part>/<state>" layer, with an alternate layer order for
 * mirrored or ranged frames. Otherwise it uses per-direction texture packs, or in Omega mode
 * stacks "units/" layers for the base spec and each part. setComposition and setColorMatrix store
 * new look data and, once a sprite model exists, reset it to texture 0 and push a freshly built
 * TextureInfo. castingSpell loops a spell animation while the unit stands, and when the spell ends
 * lets one more loop finish before returning to STOP.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.EffectsManager;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SoundDefinitions;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UnitState;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.RandomGenerator;
import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Unit extends EntityView {
    /**
     * Ordered layer paths, drawn first to last. An entry may carry a colour matrix after a colon
     * as "path:matrix", which TextUtil.parseMatrix reads.
     */
    public ArrayList<String> composition;
    public ArrayList<String> alternateComposition;

    public Unit(GameContext ctx) {
        super(ctx);
        // This single TextureInfo is reused: every getTextureInfo call mutates and returns this
        // same object, so callers holding it see later rebuilds.
        textureInfo = new TextureInfo();
    }
    @Override
    public TextureInfo getTextureInfo(UnitState state) {
        return getTextureInfo(state,getDirection());
    }



    public TextureInfo getTextureInfo(UnitState state, Direction direction) {
        // O is treated like a missing facing and falls back to N so a direction name and id always
        // exist below.
        if(direction==null || direction.equals(Direction.O)) direction = Direction.N;
        UnitStateDefinitions unitState = (UnitStateDefinitions) state;
        if(GS.isMMORTS()) {
            String stateText = "stop";
            boolean has2anim = false;
            String attackSound = "punch";
            // Death frames skip back, offhand and weapon layers. With a null composition
            // textureInfo is left as it was.
            if(state.equals(UnitStateDefinitions.DEATH)) {
                if(composition!=null) {
                    boolean set = false;

                    for(String part:composition) {
                        if(part.contains("/back/")) continue;
                        if(part.contains("/offhand/")) continue;
                        if(part.contains("/weapon/")) continue;
                        if(!set) {
                            // initTexture runs once, before the first kept layer, so an empty or
                            // fully skipped composition leaves the old frames in place.
                            textureInfo.initTexture(0);
                            set = true;
                        }
                        textureInfo.addTexture(TexturePack.getTexture("common/" + part + "/death"));

                    }
                }
            } else {
                if (state.equals(UnitStateDefinitions.WALK)) {
                    stateText = "walk";
                    // WALK2 in params means the walk has two variants, chosen below by the _a/_b
                    // suffix.
                    has2anim = params.states.contains(UnitStateDefinitions.WALK2);
                } else if (state.equals(UnitStateDefinitions.ATTACK)) {
                    stateText = "attack";
                    has2anim = params.states.contains(UnitStateDefinitions.ATTACK2);
                } else if (params.states.contains(UnitStateDefinitions.STOP)) {
                    stateText = "stop";
                } else if (params.states.contains(UnitStateDefinitions.ATTACK) || params.states.contains(UnitStateDefinitions.ATTACK2)) {
                    stateText = "attack";
                    has2anim = params.states.contains(UnitStateDefinitions.ATTACK2);
                } else {
                    stateText = "walk";
                    has2anim = params.states.contains(UnitStateDefinitions.WALK2);
                }


                boolean rangeAttack = false;
                // A ranged attack (runOnAttack set) or mowing work uses single "shot" or "mow"
                // frames, never the _a/_b variants.
                if(state.equals(UnitStateDefinitions.ATTACK) && runOnAttack!=null) {
                    stateText = "shot";
                    rangeAttack = true;
                } else if(currentWorkType!=null && currentWorkType.name.equals("mowing")) {
                    stateText = "mow";
                    rangeAttack = true;
                }
                // flip covers ids from E to SW inclusive and picks the alternate layer order and
                // the _a suffix. Sprite mirroring at the next line applies to ids at or above SW.
                boolean flip = direction.getDirectionId() >= Direction.E.getDirectionId() && direction.getDirectionId() <= Direction.SW.getDirectionId();
                textureInfo.setFlip(direction.getDirectionId()>=Direction.SW.getDirectionId());


                if (composition != null) {
                    ArrayList<String> compos = composition;
                    // Mirrored or ranged frames draw layers in the alternate order from
                    // setComposition. Without alternateComposition the normal order is used.
                    if (alternateComposition != null && (flip || rangeAttack)) {
                        compos = alternateComposition;
                    }
                    boolean set = false;
                    for (String part : compos) {
                        // Example: part "gear/body:m" while walking with flip set and WALK2
                        // present gives name "common/gear/body/walk_a" tinted by parseMatrix("m").
                        String[] p = part.split(":");
                        String name = "common/" +p[0]+"/"+ stateText;
                        if (has2anim && !rangeAttack) {
                            name += "_" + (flip ? "a" : "b");
                        }
                        if (!set) {
                            textureInfo.initTexture(0);
                            set = true;
                        }
                        if(p.length>1) {
                            textureInfo.addTexture(TexturePack.getTexture(name, TextUtil.parseMatrix(p[1])));
                        } else
                            textureInfo.addTexture(TexturePack.getTexture(name));
                    }
                }

            }
            // Runs for every MMORTS state, death included, replacing the attack sound table with
            // currentAttackSound or the "punch" default.
            params.sounds.put("attack", TextUtil.getSoundsAndChances(currentAttackSound!=null?currentAttackSound:attackSound));
            return textureInfo;
        }
        // Texture lookup for STOP also plays a random stop sound, but only when params has a
        // "stop" table and the unit is near the hero.
        if(state== UnitStateDefinitions.STOP) {
            HashMap<String,Integer> sounds = params.sounds.get("stop");
            if(sounds!=null && isNearHero(position)) {
                ctx.getEffectsManager().playSound(RandomGenerator.getRandomString(sounds));
            }
        }
        // Units without stop frames idle on their attack or walk pack for the current direction,
        // shown from texture 0.
        if(state==UnitStateDefinitions.STOP && !params.states.contains(UnitStateDefinitions.STOP)) {

            TexturePack texturePack;
            if(params.states.contains(UnitStateDefinitions.ATTACK)) texturePack = TexturePack.getTexture("attack_"+direction.getDirectionName(),getColorMatrix(),getSpec());
            else texturePack = TexturePack.getTexture("walk_"+direction.getDirectionName(),getColorMatrix(),getSpec());
            textureInfo.setTexture(texturePack,0);
        } else if(params.states.contains(unitState)) {
            String anim = unitState.getName();
            String d = direction.getDirectionName();
            if(state==UnitStateDefinitions.STOP && params.states.contains(UnitStateDefinitions.STOP)) {
                if(GS.isOmega()) {
                    // idle frames are not split by direction; the direction selects the texture index
                    textureInfo.initTexture(direction.getDirectionId());
                    textureInfo.addTexture(TexturePack.getTexture("units/"+params.spec+"/"+anim,getColorMatrix()));

                    if(composition!=null) {
                        for(int i=0; i<composition.size(); i++) {
                            // Idle layers skip "punch" and "blank/" parts, and each part's matrix
                            // after a colon is applied.
                            if(composition.get(i).contains("punch")) continue;
                            if(composition.get(i).contains("blank/")) continue;
                            if(composition.get(i).contains(":")) {
                                String[] parts = composition.get(i).split(":");
                                textureInfo.addTexture(TexturePack.getTexture("units/"+parts[0]+"_"+
                                        anim,TextUtil.parseMatrix(parts[1])));
                            } else {
                                textureInfo.addTexture(TexturePack.getTexture("units/" + composition.get(i) +
                                        "_" + anim));
                            }
                        }
                    }
                    return textureInfo;
                }
                TexturePack texturePack = TexturePack.getTexture(anim + "_" + d,getColorMatrix(),getSpec());
                textureInfo.setTexture(texturePack,0);
            } else {
                String atkAnim = anim;
                // Example: last part "attack/gun/x" splits into [attack, gun, x], so atkAnim
                // becomes "gun". An empty composition attacks with "punch", and a null one keeps
                // the state name.
                if(composition!=null && unitState.equals(UnitStateDefinitions.ATTACK)) {
                    if(!composition.isEmpty()) {
                        String last = composition.get(composition.size() - 1);
                        if (last.startsWith("attack")) {

                            String[] path = last.split("/");
                            atkAnim = path[path.length - 2];

                        }
                    } else atkAnim = "punch";
                }
                if(GS.isOmega()) {
                    // If there is no currentAttackSound and atkAnim is neither "punch" nor "gun",
                    // an empty map is stored, replacing any earlier attack sounds.
                    HashMap<String, Integer> map = new HashMap<>();
                    if(currentAttackSound!=null) {
                        map.put(currentAttackSound, 10);
                        L.d("attackSound put="+currentAttackSound);
                    } else
                    if(atkAnim.equals("punch")) {
                        map.put(SoundDefinitions.PUNCH.getName(), 10);
                        L.d("attackSound punch");
                    } else if(atkAnim.equals("gun")) {
                        L.d("attackSound gun");
                        map.put(SoundDefinitions.SHOT1.getName(), 10);
                    }
                    params.sounds.put("attack", map);
                }
                if(unitState.equals(UnitStateDefinitions.DEATH) && GS.isOmega()) {
                    // Omega death frames exist for two facings only: ids up to 3 use NE, higher
                    // ids use SW.
                    if(direction.getDirectionId()<=3) d=Direction.NE.getDirectionName();
                    else d=Direction.SW.getDirectionName();
                }
                if(GS.isOmega()) {
                    textureInfo.initTexture(0);
                    textureInfo.addTexture(TexturePack.getTexture("units/"+params.spec+"/"+
                            atkAnim+"_"+d,getColorMatrix()));

                    if(composition!=null) {
                        for(int i=0; i<composition.size(); i++) {
                            // Layers starting with "attack" are drawn outside attacks only when
                            // params.walkWithWeapon is set.
                            if(!unitState.equals(UnitStateDefinitions.ATTACK) && composition.get(i).startsWith("attack") && !params.walkWithWeapon) continue;
                            if(composition.get(i).contains("blank/")) continue;
                            if(composition.get(i).contains(":")) {
                                String[] parts = composition.get(i).split(":");
                                textureInfo.addTexture(TexturePack.getTexture("units/"+parts[0]+"_"+
                                        atkAnim+"_"+d,TextUtil.parseMatrix(parts[1])));
                            } else {
                                textureInfo.addTexture(TexturePack.getTexture("units/" + composition.get(i) +
                                        "_" + atkAnim + "_" + d));
                            }
                        }
                    }
                    return textureInfo;
                }
                TexturePack texturePack = TexturePack.getTexture(atkAnim + "_" + d,getColorMatrix(),getSpec());
                textureInfo.setTexture(texturePack,0);
            }
        }
        return textureInfo;
    }

    @Override
    public void castingSpell(boolean castingSpell) {
        L.d("casting spell "+castingSpell);
        // Spell animation changes apply only while the unit is in STOP; in other states the call
        // only logs.
        if(state==UnitStateDefinitions.STOP) {
            if(!castingSpell) {
                // Ending a spell doesn't cut the animation. Loop count 1 lets the current cycle
                // finish, then the end action clears itself, removes the modifier and forces STOP
                // to redraw the idle frames.
                AnimationModifier animationModifier = (AnimationModifier) spriteModel.getAnimationModifier();
                if(animationModifier!=null) {
                    animationModifier.setEndAction(()->{
                        animationModifier.setFrameNumber(0);
                        animationModifier.setEndAction(null);
                        spriteModel.setAnimateModifier(null);
                        forceUnitState(UnitStateDefinitions.STOP,getDirection());
                    });
                    animationModifier.setLoopCount(1);
                }
            } else {
                // An animation already running is not restarted.
                if(this.spriteModel.getAnimationModifier()!=null) return;
                if (params.states.contains(UnitStateDefinitions.SPELL)) {
                    TexturePack texturePack = TexturePack.getTexture("spell_" + getDirection().getDirectionName(), getColorMatrix(), getSpec());
                    textureInfo.setTexture(texturePack, 0);
                    spriteModel.setTextureInfo(textureInfo);
                    AnimationModifier animationModifier = new AnimationModifier(ctx, 100, true);
                    spriteModel.setAnimateModifier(animationModifier);
                } else if (params.stateReplaces.containsKey(UnitStateDefinitions.SPELL)) {
                    TexturePack texturePack = TexturePack.getTexture(params.stateReplaces.get(UnitStateDefinitions.SPELL).state.getName() + "_" + getDirection().getDirectionName(), getColorMatrix(), getSpec());
                    textureInfo.setTexture(texturePack, 0);
                    spriteModel.setTextureInfo(textureInfo);
                    int len = params.stateReplaces.get(UnitStateDefinitions.SPELL).length;
                    if (len != -1) textureInfo.setLength(len);
                    AnimationModifier animationModifier = new AnimationModifier(ctx, 150, true);
                    spriteModel.setAnimateModifier(animationModifier);
                } else if (params.states.contains(UnitStateDefinitions.DEATH)) {
                    // As a last resort the first two death frames serve as the spell pose.
                    TexturePack texturePack = TexturePack.getTexture("death_" + getDirection().getDirectionName(), getColorMatrix(), getSpec());
                    textureInfo.setTexture(texturePack, 0);
                    spriteModel.setTextureInfo(textureInfo);
                    textureInfo.setLength(2);
                    AnimationModifier animationModifier = new AnimationModifier(ctx, 150, true);
                    spriteModel.setAnimateModifier(animationModifier);
                }
            }
        }
    }

    @Override
    public void init(EffectsManager effectsManager) {
        super.init(effectsManager);
        // Only a non-null params composition is applied; otherwise the current composition is
        // kept.
        if(params.composition!=null) {
            setComposition(params.composition);
        }
    }

    @Override
    public boolean isWoman() {
        return params.woman;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list affect drawing.
     */
    public void setComposition(ArrayList<String> composition) {
        this.composition = composition;
        this.alternateComposition = null;
        // In MMORTS mode the list must be non-empty, since get(size - 1) on an empty list throws
        // IndexOutOfBoundsException.
        if(GS.isMMORTS()) {
            // The last entry decides the alternate order. A trailing "/back/" part is moved to the
            // front of alternateComposition only. A trailing "/offhand/" part leaves alternateComposition in the
            // original order and moves the part to the front of this.composition, which is the
            // caller's list, so the caller sees that reorder too.
            if (composition.get(composition.size() - 1).contains("/back/")) {
                // Example: [a, b, x/back/c] gives alternateComposition [x/back/c, a, b] and
                // composition unchanged.
                alternateComposition = new ArrayList<>(composition);
                alternateComposition.add(0, alternateComposition.remove(alternateComposition.size() - 1));
            } else if (composition.get(composition.size() - 1).contains("/offhand/")) {
                alternateComposition = new ArrayList<>(composition);
                // Example: [a, s/offhand/t] keeps alternateComposition [a, s/offhand/t] and turns
                // composition into [s/offhand/t, a].
                this.composition.add(0, composition.remove(composition.size() - 1));
            }
        }
        if (spriteModel != null) {
            // Resets to texture 0 before the rebuild so the sprite does not point past the new
            // frame list.
            spriteModel.setTextureNumber(0);
            spriteModel.setTextureInfo(getTextureInfo(state));
        }
    }

    public ArrayList<String> getComposition() {
        return composition;
    }

    private float[] uniqueColorMatrix;

    private float[] getColorMatrix() {
        // A per-unit matrix is ignored while the unit has a work type; params.colorMatrix is used
        // then.
        if(uniqueColorMatrix!=null && currentWorkType==null) return uniqueColorMatrix;
        return params.colorMatrix;
    }

    public void setColorMatrix(float[] matrix) {
        this.uniqueColorMatrix = matrix;
        // The redraw is skipped during work, since getColorMatrix would ignore the new matrix
        // until the work type clears.
        if(spriteModel != null && currentWorkType==null) {
            spriteModel.setTextureNumber(0);
            spriteModel.setTextureInfo(getTextureInfo(state));
        }
    }
}
