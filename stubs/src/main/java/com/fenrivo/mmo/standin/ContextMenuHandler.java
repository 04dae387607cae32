// Stand-in for the game server's context menus, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.Map;

/**
 * The context menus: an entity's menu lists the commands (server.contextCommand) offered on it,
 * a map point's menu those offered there (server.pointCommand); a chosen command runs only if it
 * is still offered. INFO shows another player's equipment or a monster's card.
 */
class ContextMenuHandler {
    private final StandInServer server;
    private final World world;

    ContextMenuHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.on(StandInServer.Port.GAME, MMONetwork.PacketGetContextMenu.class, this::menu);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketFollowerCommandV2.class, this::command);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketFollowerCommand.class, this::pointCommand);
        server.contextCommand(Category.INFO, (s, target) -> target != null && target != s.account.hero
                && (player(target) != null || target.type == World.WOLF), this::info);
    }

    /**
     * The entity of that unique id on the map of the session's hero, or null.
     */
    private WorldEntity target(Session session, int uniqueId) {
        for (WorldEntity entity : world.entitiesOn(session.account.hero.mapName)) {
            if (entity.uniqueId == uniqueId) {
                return entity;
            }
        }
        return null;
    }

    private Account player(WorldEntity entity) {
        return entity.type == World.HERO ? world.accounts.get(entity.label) : null;
    }

    private void menu(Connection c, MMONetwork.PacketGetContextMenu p) {
        Session session = server.session(c);
        WorldEntity target = session == null ? null : target(session, p.uniqueId);
        if (target == null) {
            return;
        }
        ArrayList<Integer> menu = new ArrayList<>();
        for (Map.Entry<Integer, StandInServer.ContextCommand> command : server.contextCommands.entrySet()) {
            if (command.getValue().offeredOn().test(session, target)) {
                menu.add(command.getKey());
            }
        }
        session.send(new MMONetwork.PacketContextMenu(target.uniqueId, menu));
    }

    private void command(Connection c, MMONetwork.PacketFollowerCommandV2 p) {
        Session session = server.session(c);
        WorldEntity target = session == null ? null : target(session, p.uniqueId);
        StandInServer.ContextCommand command = server.contextCommands.get(p.command);
        if (target != null && command != null && command.offeredOn().test(session, target)) {
            command.run().accept(session, target);
        }
    }

    private void pointCommand(Connection c, MMONetwork.PacketFollowerCommand p) {
        Session session = server.session(c);
        StandInServer.PointCommand command = server.pointCommands.get(p.command);
        if (session != null && p.position != null && command != null && command.offeredAt().test(session, p.position)) {
            command.run().accept(session, p.position);
        }
    }

    /**
     * A player's worn items (-1 for an empty slot) with a line about them; a monster's card.
     */
    private void info(Session session, WorldEntity target) {
        Account player = player(target);
        if (player != null) {
            String info = "Level " + player.level + (player.clan != null ? ", clan " + player.clan.fullName : "");
            session.send(new MMONetwork.PacketPlayerItemsAndInfo(new ArrayList<>(player.worn), info));
        } else {
            session.send(new MMONetwork.PacketEntityInfoV2(target.type, "Wolf",
                    "A grey wolf of the woods.\nIt bites back when hunted.", "animal,physical"));
        }
    }
}
