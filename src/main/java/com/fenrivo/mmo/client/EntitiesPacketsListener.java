/*
 * Turns the server's entity packets into views on the client map. The constructor registers this
 * listener for each class in PACKETS; onReceivePacket handles definitions, creation, removal,
 * death, player life, effects, lights and targets itself, and passes every other packet to
 * onEntityPacket, which finds the entity by the unique id the packet carries. Definition lines
 * fill the prototypes map, and create() copies a prototype into the entities map, the units layer
 * and the minimap. Removal and death both go through forget(), which drops the light, follower bar
 * and target mark tied to the entity. clearEntities() keeps the definitions across a map change,
 * while release() empties everything.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.RemovePlayableEvent;
import com.fenrivo.mmo.client.view.layer.IsometricLayer;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps the entities of the map from the server's entity packets: the prototypes by type id (from
 * definition lines) and the live entities by unique id, on the units layer, the minimap and, once
 * dead, the graves layer.
 * The hero is the unit created by PacketCreateEntityV3 whose label is the login of the player. Its
 * followers are the entities created with entityId equal to the hero's unique id.
 */
class EntitiesPacketsListener implements PacketListener {
    /**
     * A class is registered only if it is in this list. A class added to onEntityPacket also needs
     * a line in uniqueIdOf, or its packets are looked up with id -1 and dropped.
     */
    private static final Class<?>[] PACKETS = {MMONetwork.PacketEntityDefinition.class,
            MMONetwork.PacketCreateEntityV3.class, MMONetwork.PacketCreateList.class, MMONetwork.PacketMoveEntityV2.class,
            MMONetwork.PacketStopEntityV2.class, MMONetwork.PacketAttackEntityV2.class, MMONetwork.PacketDeathEntityV2.class,
            MMONetwork.PacketRemoveEntityV2.class, MMONetwork.PacketChangeLifeV2.class, MMONetwork.PacketUpdatePlayerLife.class,
            MMONetwork.PacketLabelColorV3.class, MMONetwork.PacketSpecialCharactersEntityV2.class,
            MMONetwork.PacketChangeEntitySpeedV2.class, MMONetwork.PacketChangeTextureV3.class,
            MMONetwork.PacketShowStateIcon.class, MMONetwork.PacketCastingSpellV2.class, MMONetwork.PacketStopCastingSpell.class,
            MMONetwork.PacketLevelChangeV2.class, MMONetwork.PacketClanNameV2.class, MMONetwork.PacketOutfit.class,
            MMONetwork.PacketStartWorkingV2.class, MMONetwork.PacketEntitySetTargetV3.class, MMONetwork.PacketUnSelectPVPV2.class,
            MMONetwork.PacketContextMenu.class, MMONetwork.PacketEffect.class, MMONetwork.PacketEntityLight.class,
            MMONetwork.PacketSetAnimationFrequency.class, MMONetwork.PacketQuestReadyV2.class, MMONetwork.PacketQuestLevelV2.class};
    /**
     * quest_icons frames: a quest to take, a quest to hand in.
     */
    private static final int QUEST_AVAILABLE = 1;
    private static final int QUEST_READY = 0;
    /**
     * points frames on the minimap.
     */
    private static final int HERO_POINT = 0;
    private static final int OTHER_POINT = 1;

    private final GameContext ctx;
    private final EntityViewListener listener;
    private final GUI gui;
    private final EffectsManager effectsManager;
    private final ContextMenuListener contextMenuListener;
    /**
     * Prototypes keyed by the type id of their definition line; clearEntities() keeps them,
     * release() clears them.
     */
    private final HashMap<Integer, EntityView> prototypes = new HashMap<>();
    /**
     * Live entities keyed by the server's unique id, with one view per id, because create()
     * removes any view already stored under the id before adding the new one.
     */
    private final HashMap<Integer, EntityView> entities = new HashMap<>();
    /**
     * Lights keyed by the unique id of the entity they follow; setLight() removes the old light
     * first, so an entity has at most one.
     */
    private final HashMap<Integer, GameLight> lights = new HashMap<>();
    /**
     * Unique ids of the hero's followers; the index is the follower's life bar in the GUI.
     */
    private final ArrayList<Integer> followers = new ArrayList<>();
    /**
     * Set by create() when the label matches the saved login, and cleared by remove(), death(),
     * clearEntities() and release().
     */
    private EntityView hero;
    /**
     * The entity that currently shows the hero's target mark, so setTarget() can hide the mark
     * when the target changes.
     */
    private EntityView heroTarget;

    EntitiesPacketsListener(GameContext ctx, EntityViewListener listener, GUI gui, EffectsManager effectsManager,
                            ContextMenuListener contextMenuListener) {
        this.ctx = ctx;
        this.listener = listener;
        this.gui = gui;
        this.effectsManager = effectsManager;
        this.contextMenuListener = contextMenuListener;
        for (Class<?> packetClass : PACKETS) {
            listener.registerPacketListener(packetClass, this);
        }
    }

    /**
     * The prototype of a type: callers create() their own copy.
     */
    EntityView getEntityById(int id) {
        // Null for a type whose definition line has not arrived yet.
        return prototypes.get(id);
    }

    @Override
    public void onReceivePacket(Object p) {
        if (p instanceof MMONetwork.PacketEntityDefinition) {
            MMONetwork.PacketEntityDefinition packet = (MMONetwork.PacketEntityDefinition) p;
            UnitsViewLoader.parseLine(prototypes, packet.definition, ctx, contextMenuListener);
        } else if (p instanceof MMONetwork.PacketCreateEntityV3) {
            MMONetwork.PacketCreateEntityV3 packet = (MMONetwork.PacketCreateEntityV3) p;
            create(packet.type, packet.position, packet.uniqueId, packet.label, packet.life, packet.speed, packet.entityId);
        } else if (p instanceof MMONetwork.PacketCreateList) {
            MMONetwork.PacketCreateList packet = (MMONetwork.PacketCreateList) p;
            // The three lists are read in parallel by index, up to ids.size(). Entities made here
            // get no label, full life and no owner, so they are never the hero or a follower;
            // their speed of 0 is ignored by setSpeed(), so they keep DEFAULT_SPEED.
            for (int i = 0; i < packet.ids.size(); i++) {
                create(packet.ids.get(i), packet.positions.get(i), packet.uniqueIds.get(i), null, EntityView.MAX_LIFE, 0, null);
            }
        } else if (p instanceof MMONetwork.PacketRemoveEntityV2) {
            MMONetwork.PacketRemoveEntityV2 packet = (MMONetwork.PacketRemoveEntityV2) p;
            remove(packet.uniqueId);
        } else if (p instanceof MMONetwork.PacketDeathEntityV2) {
            MMONetwork.PacketDeathEntityV2 packet = (MMONetwork.PacketDeathEntityV2) p;
            death(packet.uniqueId);
        } else if (p instanceof MMONetwork.PacketUpdatePlayerLife) {
            MMONetwork.PacketUpdatePlayerLife packet = (MMONetwork.PacketUpdatePlayerLife) p;
            // The HUD bar is updated even when no hero view exists yet.
            if (hero != null) {
                hero.setLife(packet.life);
            }
            gui.updatePlayerLife(packet.life);
        } else if (p instanceof MMONetwork.PacketEffect) {
            MMONetwork.PacketEffect packet = (MMONetwork.PacketEffect) p;
            runEffect(packet);
        } else if (p instanceof MMONetwork.PacketEntityLight) {
            MMONetwork.PacketEntityLight packet = (MMONetwork.PacketEntityLight) p;
            setLight(packet);
        } else if (p instanceof MMONetwork.PacketEntitySetTargetV3) {
            MMONetwork.PacketEntitySetTargetV3 packet = (MMONetwork.PacketEntitySetTargetV3) p;
            setTarget(packet.uniqueId, packet.targetUniqueId, packet.missileType);
        } else {
            onEntityPacket(p);
        }
    }

    /**
     * Packets that change one live entity; those for unknown entities are dropped.
     */
    private void onEntityPacket(Object p) {
        // uniqueIdOf() gives -1 for a class it does not list, so such a packet matches an entity
        // only if one has unique id -1.
        int uniqueId = uniqueIdOf(p);
        EntityView view = entities.get(uniqueId);
        if (view == null) {
            return;
        }
        if (p instanceof MMONetwork.PacketMoveEntityV2) {
            MMONetwork.PacketMoveEntityV2 packet = (MMONetwork.PacketMoveEntityV2) p;
            view.moveTo(packet.position);
            // A move changes the depth order in an isometric layer, so the units are sorted again
            // and the minimap point is moved.
            sortUnits();
            gui.getMiniMap().onEntityPositionChanged(view);
        } else if (p instanceof MMONetwork.PacketStopEntityV2) {
            view.stop();
        } else if (p instanceof MMONetwork.PacketAttackEntityV2) {
            MMONetwork.PacketAttackEntityV2 packet = (MMONetwork.PacketAttackEntityV2) p;
            view.attack(packet.direction);
        } else if (p instanceof MMONetwork.PacketChangeLifeV2) {
            MMONetwork.PacketChangeLifeV2 packet = (MMONetwork.PacketChangeLifeV2) p;
            view.setLife(packet.life);
            // Life is read back from the view, so it is clamped to 0..MAX_LIFE: a packet life of
            // 12 shows as 7 on the HUD bar.
            if (view == hero) {
                gui.updatePlayerLife(view.getLife());
            } else if (followers.contains(uniqueId)) {
                // A follower's HUD bar is the index of its unique id in followers.
                gui.updateFollowerLife(followers.indexOf(uniqueId), view.getLife());
            }
        } else if (p instanceof MMONetwork.PacketLabelColorV3) {
            MMONetwork.PacketLabelColorV3 packet = (MMONetwork.PacketLabelColorV3) p;
            view.setLabelColor(packet.color, packet.borderColor);
        } else if (p instanceof MMONetwork.PacketSpecialCharactersEntityV2) {
            MMONetwork.PacketSpecialCharactersEntityV2 packet = (MMONetwork.PacketSpecialCharactersEntityV2) p;
            view.setSpecialCharacters(packet.specialCharacters);
        } else if (p instanceof MMONetwork.PacketChangeEntitySpeedV2) {
            MMONetwork.PacketChangeEntitySpeedV2 packet = (MMONetwork.PacketChangeEntitySpeedV2) p;
            view.setSpeed(packet.speed);
        } else if (p instanceof MMONetwork.PacketChangeTextureV3) {
            MMONetwork.PacketChangeTextureV3 packet = (MMONetwork.PacketChangeTextureV3) p;
            view.setTextureNumber(packet.textureNumber);
        } else if (p instanceof MMONetwork.PacketShowStateIcon) {
            MMONetwork.PacketShowStateIcon packet = (MMONetwork.PacketShowStateIcon) p;
            view.showStateIcon(packet.iconId, packet.showTime);
        } else if (p instanceof MMONetwork.PacketCastingSpellV2) {
            view.castingSpell(true);
        } else if (p instanceof MMONetwork.PacketStopCastingSpell) {
            view.castingSpell(false);
        } else if (p instanceof MMONetwork.PacketLevelChangeV2) {
            MMONetwork.PacketLevelChangeV2 packet = (MMONetwork.PacketLevelChangeV2) p;
            view.setLevel(packet.level);
        } else if (p instanceof MMONetwork.PacketClanNameV2) {
            MMONetwork.PacketClanNameV2 packet = (MMONetwork.PacketClanNameV2) p;
            view.setClanName(packet.name);
        } else if (p instanceof MMONetwork.PacketOutfit) {
            MMONetwork.PacketOutfit packet = (MMONetwork.PacketOutfit) p;
            // Outfits apply only to Unit views; for other entities the packet has no effect.
            if (view instanceof Unit) {
                setOutfit((Unit) view, packet.outfit);
            }
        } else if (p instanceof MMONetwork.PacketStartWorkingV2) {
            MMONetwork.PacketStartWorkingV2 packet = (MMONetwork.PacketStartWorkingV2) p;
            ArrayList<ClientWorkType> workTypes = ClientGS.settings.WORK_TYPES;
            // The work type is an index into WORK_TYPES. If the list is missing or the index is
            // out of range, null is passed and startWorking() shows STOP: with 3 work types,
            // workType 5 stops the unit.
            boolean known = workTypes != null && packet.workType >= 0 && packet.workType < workTypes.size();
            view.startWorking(known ? workTypes.get(packet.workType) : null, packet.direction);
        } else if (p instanceof MMONetwork.PacketUnSelectPVPV2) {
            view.showTargetIcon(false);
            // Clearing heroTarget here means a later setTarget() does not try to hide a mark that
            // is already gone.
            if (view == heroTarget) {
                heroTarget = null;
            }
        } else if (p instanceof MMONetwork.PacketContextMenu) {
            MMONetwork.PacketContextMenu packet = (MMONetwork.PacketContextMenu) p;
            view.showContextMenu(packet.menu);
        } else if (p instanceof MMONetwork.PacketSetAnimationFrequency) {
            MMONetwork.PacketSetAnimationFrequency packet = (MMONetwork.PacketSetAnimationFrequency) p;
            view.setAnimationFrequency(packet.frequency);
        } else if (p instanceof MMONetwork.PacketQuestReadyV2) {
            MMONetwork.PacketQuestReadyV2 packet = (MMONetwork.PacketQuestReadyV2) p;
            // ready shows frame QUEST_READY (0), while not ready passes -1, which removes the
            // quest icon.
            view.setQuestIcon(packet.ready ? QUEST_READY : -1);
        } else if (p instanceof MMONetwork.PacketQuestLevelV2) {
            // Every PacketQuestLevelV2 shows the available frame; nothing else in the packet is
            // read.
            view.setQuestIcon(QUEST_AVAILABLE);
        }
    }

    private static int uniqueIdOf(Object p) {
        if (p instanceof MMONetwork.PacketMoveEntityV2) return ((MMONetwork.PacketMoveEntityV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketStopEntityV2) return ((MMONetwork.PacketStopEntityV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketAttackEntityV2) return ((MMONetwork.PacketAttackEntityV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketChangeLifeV2) return ((MMONetwork.PacketChangeLifeV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketLabelColorV3) return ((MMONetwork.PacketLabelColorV3) p).uniqueId;
        if (p instanceof MMONetwork.PacketSpecialCharactersEntityV2) return ((MMONetwork.PacketSpecialCharactersEntityV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketChangeEntitySpeedV2) return ((MMONetwork.PacketChangeEntitySpeedV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketChangeTextureV3) return ((MMONetwork.PacketChangeTextureV3) p).uniqueId;
        if (p instanceof MMONetwork.PacketShowStateIcon) return ((MMONetwork.PacketShowStateIcon) p).uniqueId;
        if (p instanceof MMONetwork.PacketCastingSpellV2) return ((MMONetwork.PacketCastingSpellV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketStopCastingSpell) return ((MMONetwork.PacketStopCastingSpell) p).uniqueId;
        if (p instanceof MMONetwork.PacketLevelChangeV2) return ((MMONetwork.PacketLevelChangeV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketClanNameV2) return ((MMONetwork.PacketClanNameV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketOutfit) return ((MMONetwork.PacketOutfit) p).uniqueId;
        if (p instanceof MMONetwork.PacketStartWorkingV2) return ((MMONetwork.PacketStartWorkingV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketUnSelectPVPV2) return ((MMONetwork.PacketUnSelectPVPV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketContextMenu) return ((MMONetwork.PacketContextMenu) p).uniqueId;
        if (p instanceof MMONetwork.PacketSetAnimationFrequency) return ((MMONetwork.PacketSetAnimationFrequency) p).uniqueId;
        if (p instanceof MMONetwork.PacketQuestReadyV2) return ((MMONetwork.PacketQuestReadyV2) p).uniqueId;
        if (p instanceof MMONetwork.PacketQuestLevelV2) return ((MMONetwork.PacketQuestLevelV2) p).uniqueId;
        return -1;
    }

    private void create(int type, V2d position, int uniqueId, String label, int life, int speed, Integer ownerId) {
        // An unknown type is only logged and nothing is created, so later packets for that unique
        // id are dropped.
        EntityView prototype = prototypes.get(type);
        if (prototype == null) {
            L.d("no definition for entity type " + type);
            return;
        }
        // the server re-creates an entity it already sent, e.g. after a respawn
        remove(uniqueId);
        // The copy gets label, life, speed and position before init(), because init() builds the
        // sprite at the position, the label text and the life bar frame from these values.
        EntityView view = prototype.create();
        view.setUniqueId(uniqueId);
        view.setLabel(label);
        view.setLife(life);
        view.setSpeed(speed);
        view.setPosition(position);
        view.init(effectsManager);
        entities.put(uniqueId, view);
        unitsLayer().addPlayable(view);
        sortUnits();
        // Only a Unit whose label equals the stored login becomes the hero; a null label never
        // does.
        boolean isHero = view instanceof Unit && label != null && label.equals(ctx.getFilesManager().readSetting(ClientGS.LOGIN, null));
        if (view.isDisplayedOnMiniMap()) {
            gui.getMiniMap().onEntityCreated(view, isHero ? HERO_POINT : OTHER_POINT);
        }
        if (isHero) {
            hero = view;
            listener.setHero((Unit) view);
        } else if (ownerId != null && hero != null && ownerId == hero.getUniqueId()) {
            followers.add(uniqueId);
            gui.updateFollowerLife(followers.size() - 1, view.getLife());
        }
    }

    private void remove(int uniqueId) {
        // An id that is not stored gives null here, so a repeated remove packet does nothing.
        EntityView view = entities.remove(uniqueId);
        if (view == null) {
            return;
        }
        unitsLayer().remove(view);
        forget(view);
        // Only the field is cleared here; the listener is not called, unlike in death().
        if (view == hero) {
            hero = null;
        }
    }

    /**
     * The corpse lies on the graves layer for CORPSE_DISPLAY_TIME ms. The hero's death ends the
     * game.
     */
    private void death(int uniqueId) {
        // Taking the view out of entities drops any later packets for this id, while the view
        // itself stays drawn on the graves layer.
        EntityView view = entities.remove(uniqueId);
        if (view == null) {
            return;
        }
        view.die();
        unitsLayer().remove(view);
        forget(view);
        ctx.getLayerManager().getGravesLayer().addPlayable(view);
        // After CORPSE_DISPLAY_TIME ms the task removes the corpse from the graves layer through
        // removeCorpse().
        ctx.getTaskExecutor().addTask(this::removeCorpse, new RemovePlayableEvent(view), ClientGS.settings.CORPSE_DISPLAY_TIME);
        if (view == hero) {
            hero = null;
            listener.setHero(null);
        }
    }

    private boolean removeCorpse(Event event) {
        // If no layer manager exists when the task runs, the removal is skipped.
        if (ctx.getLayerManager() != null) {
            ctx.getLayerManager().getGravesLayer().remove(((RemovePlayableEvent) event).getPlayable());
        }
        return true;
    }

    /**
     * Drops what refers to an entity leaving the units layer: its minimap point, light, follower
     * bar and target mark.
     */
    private void forget(EntityView view) {
        view.clearContextMenu();
        gui.getMiniMap().onEntityRemoved(view);
        GameLight light = lights.remove(view.getUniqueId());
        if (light != null) {
            ctx.getGameListener().removeLight(light);
        }
        // Removing a follower shifts the later ones down by one. With followers [10, 20, 30],
        // forgetting 20 clears bar 1, and 30 then answers to index 1 in later life updates.
        int follower = followers.indexOf(view.getUniqueId());
        if (follower != -1) {
            followers.remove(follower);
            // a negative life removes the bar
            gui.updateFollowerLife(follower, -1);
        }
        if (view == heroTarget) {
            heroTarget = null;
        }
    }

    /**
     * "a$b$c" is the layer list of a unit; no outfit gives it back its own look.
     */
    private void setOutfit(Unit unit, String outfit) {
        // A null or empty outfit clears both compositions and redraws the unit with its own
        // textures. Otherwise the text is split on '$', so "a$b$c" gives [a, b, c].
        if (outfit == null || outfit.isEmpty()) {
            unit.composition = null;
            unit.alternateComposition = null;
            unit.refreshUnitState();
        } else {
            unit.setComposition(new ArrayList<>(Arrays.asList(outfit.split("\\$"))));
        }
    }

    /**
     * The shooter's attacks fire the missile effect at its target. When the hero chooses a target,
     * the target gets the target mark.
     */
    private void setTarget(int uniqueId, int targetUniqueId, int missileType) {
        // An unknown target gives null, which clears the missile and, for the hero, the mark.
        EntityView view = entities.get(uniqueId);
        EntityView target = entities.get(targetUniqueId);
        if (view == null) {
            return;
        }
        if (target != null && missileType > 0) {
            // spritePosition(target) is evaluated inside the lambda, so each attack aims at the
            // target's position at that moment. The missile has no follow-up effect and its own
            // time.
            view.setRunOnAttack(() -> effectsManager.runEffect(missileType, view, null, spritePosition(target), -1, 0));
        } else {
            view.setRunOnAttack(null);
        }
        if (view == hero) {
            // The old mark is hidden before the new one is shown, so this path leaves at most one
            // entity marked as the hero's target.
            if (heroTarget != null) {
                heroTarget.showTargetIcon(false);
            }
            heroTarget = target;
            if (target != null) {
                target.showTargetIcon(true);
            }
        }
    }

    /**
     * effects holds three 16-bit parts: the effect id (high), the effect that follows at the end
     * point (middle, 0 for none) and the time in seconds (low, 0 for the effect's own). The start
     * and end are tile positions, or an entity when y is negative: x is then its unique id. The
     * effect runs repeat times (at least once), one second apart.
     */
    private void runEffect(MMONetwork.PacketEffect packet) {
        // The id is taken from the bits above 32 and the follow-up and time from the 16-bit fields
        // below it. For example, (5L << 32) | (7 << 16) | 3 gives effect 5, follow-up 7 and time
        // 3.
        int effectId = (int) (packet.effects >>> 32);
        int nextEffect = (int) ((packet.effects >>> 16) & 0xFFFF);
        int time = (int) (packet.effects & 0xFFFF);
        EntityView startEntity = packet.startPositionOrEntity != null && packet.startPositionOrEntity.getY() < 0
                ? entities.get(packet.startPositionOrEntity.getX()) : null;
        V2d start = startEntity == null && packet.startPositionOrEntity != null
                ? SpriteModel.toSpriteModelPosition(packet.startPositionOrEntity) : null;
        V2d end = null;
        if (packet.endPositionOrEntity != null) {
            if (packet.endPositionOrEntity.getY() < 0) {
                EntityView endEntity = entities.get(packet.endPositionOrEntity.getX());
                // An end entity that is not known leaves end null.
                end = endEntity != null ? spritePosition(endEntity) : null;
            } else {
                end = SpriteModel.toSpriteModelPosition(packet.endPositionOrEntity);
            }
        }
        // The copies are effectively final, so the scheduled lambdas can capture them. The
        // positions are fixed when the packet arrives, so repeats do not follow moving entities.
        V2d from = start;
        V2d to = end;
        // A repeat of 0 or less still runs once. A repeat of 3 runs at once, then after 1000 ms
        // and after 2000 ms, the later runs as tasks carrying a TICK event.
        for (int i = 0; i < Math.max(1, packet.repeat); i++) {
            if (i == 0) {
                // A follow-up of 0 is passed as -1.
                effectsManager.runEffect(effectId, startEntity, from, to, nextEffect > 0 ? nextEffect : -1, time);
            } else {
                ctx.getTaskExecutor().addTask(event -> {
                    effectsManager.runEffect(effectId, startEntity, from, to, nextEffect > 0 ? nextEffect : -1, time);
                    return true;
                }, new Event(GameEvent.TICK), i * 1000L);
            }
        }
    }

    /**
     * The light follows the entity. No colour switches it off.
     */
    private void setLight(MMONetwork.PacketEntityLight packet) {
        // The old light is removed first, so a packet with a null colour, or for an entity that is
        // not known, only switches the light off.
        GameLight old = lights.remove(packet.uniqueId);
        if (old != null) {
            ctx.getGameListener().removeLight(old);
        }
        EntityView view = entities.get(packet.uniqueId);
        if (packet.color != null && view != null) {
            GameLight light = new GameLight(view.getSpriteModel().getPosition(), packet.distance, packet.color);
            lights.put(packet.uniqueId, light);
            ctx.getGameListener().addLight(light);
        }
    }

    private static V2d spritePosition(EntityView view) {
        // The type's center offset is added to the sprite position: a sprite at (100, 50) with
        // center (0, 20) gives (100, 70).
        V2d position = view.getSpriteModel().getPosition().toV2d();
        if (view.getCenter() != null) {
            position.add(view.getCenter());
        }
        return position;
    }

    private Layer unitsLayer() {
        return ctx.getLayerManager().getUnitsLayer();
    }

    private void sortUnits() {
        // Only an isometric layer sorts; other layers are left as they are.
        if (unitsLayer() instanceof IsometricLayer) {
            ((IsometricLayer) unitsLayer()).setNeedSorting();
        }
    }

    /**
     * A new map: every entity goes, the definitions stay.
     */
    void clearEntities() {
        // The loop runs over a copy because remove() changes entities, and iterating the HashMap
        // directly would throw ConcurrentModificationException.
        for (EntityView view : new ArrayList<>(entities.values())) {
            remove(view.getUniqueId());
        }
        ctx.getLayerManager().getGravesLayer().clear();
        followers.clear();
        hero = null;
        heroTarget = null;
    }

    /**
     * Unlike clearEntities(), this removes nothing from the layers, the minimap or the game
     * listener's lights; it forgets the prototypes as well.
     */
    void release() {
        entities.clear();
        prototypes.clear();
        lights.clear();
        followers.clear();
        hero = null;
        heroTarget = null;
    }
}
