// Stand-in for the game server's entities, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

/**
 * A hero, NPC or monster on a map. type is a definition id (World.HERO ...); position is in
 * tiles.
 */
public class WorldEntity {
    /**
     * Life in the client's steps, 0 to 7.
     */
    public static final int MAX_LIFE = 7;
    /**
     * Milliseconds a step to the next tile takes.
     */
    public static final int SPEED = 250;

    public final int uniqueId;
    /**
     * A pet's type changes with the skin its player chooses.
     */
    public int type;
    /**
     * A moderator may rename an NPC (EditorHandler).
     */
    public String label;
    public String mapName;
    public V2d position;
    public int life = MAX_LIFE;
    /**
     * The unique id of the hero whose follower (pet) this is, or null.
     */
    public Integer owner;

    public WorldEntity(int uniqueId, int type, String label, String mapName, V2d position) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.label = label;
        this.mapName = mapName;
        this.position = position;
    }

    public MMONetwork.PacketCreateEntityV3 createPacket() {
        return new MMONetwork.PacketCreateEntityV3(owner, type, new V2d(position), life, SPEED, label, uniqueId);
    }
}
