package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.common.util.V2d;

/**
 * The game scenario as seen by entities, GUIs and windows: packet routing, the connection and the
 * hero.
 */
public interface EntityViewListener {

    /**
     * One listener per packet class: registering again replaces the earlier listener.
     */
    void registerPacketListener(Class clazz, PacketListener packetListener);

    /**
     * Drops every packet class the listener was registered for.
     */
    void unregisterPacketListener(PacketListener packetListener);

    void sendPacket(Object packet);

    /**
     * Null until the server has created the player's entity.
     */
    Unit getHero();

    /**
     * Null means the hero is gone (dead): the game ends.
     */
    void setHero(Unit hero);

    int getCapacity();

    int getLevel();

    void onChooseBuildingPosition(int buildEntityId);

    /**
     * Closes the top popup, GUI panel or window; false when nothing was open.
     */
    boolean closeForeground();

    void onChangeWeapon(int weaponIndex, int mainOrSecond);

    V2d getMapPixelSize();

    void openMessageInput(String text);
}
