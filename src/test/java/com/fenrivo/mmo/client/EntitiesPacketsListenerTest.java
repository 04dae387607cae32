/*
 * Drives EntitiesPacketsListener through Proxy stubs of its collaborators. The listeners it
 * registers are recorded in routes, and packets are handed straight to them. GUI update calls and
 * minimap changes are logged in calls, and setHero arguments in heroes, so one scenario checks
 * definitions, creation, finding the hero by login, movement, life, death onto the graves layer
 * and removal.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntitiesPacketsListenerTest {
    /**
     * Packet class to the listener registered through registerPacketListener.
     */
    private final HashMap<Class<?>, PacketListener> routes = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final ArrayList<Unit> heroes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Hands a packet to the listener registered for its class, as Scenario does.
     */
    private void receive(Object packet) {
        // A packet class with no registered listener fails here with a NullPointerException.
        routes.get(packet.getClass()).onReceivePacket(packet);
    }

    @Test
    void packetsChangeTheEntitiesTheyName() throws InterruptedException {
        ClientGS.settings = new ClientSettings();
        ClientGS.settings.TILE_SIZE = 32;
        // The login "alice" is what marks the unit created with that label as the hero.
        FilesManager files = stub(FilesManager.class, (p, m, a) -> m.getName().equals("readSetting") && a[0].equals("login") ? "alice" : null);
        // Every GameListener method other than getFilesManager returns null.
        GameContext ctx = new GameContext(stub(GameListener.class, (p, m, a) -> m.getName().equals("getFilesManager") ? files : null));
        ctx.setTaskExecutor(new TaskExecutor());
        LayerManager layers = new LayerManager(ctx);
        MiniMap miniMap = new MiniMap(ctx, new TextureInfo(CommonPack.MAP_BORDER)) {
            @Override
            public void onEntityCreated(EntityView entityView, int point) {
                calls.add("point " + entityView.getUniqueId() + " " + point);
            }

            @Override
            public void onEntityRemoved(EntityView entityView) {
                calls.add("no point " + entityView.getUniqueId());
            }
        };
        GUI gui = stub(GUI.class, (p, m, a) -> {
            if (m.getName().equals("getMiniMap")) return miniMap;
            if (m.getName().startsWith("update")) calls.add(m.getName() + " " + List.of(a));
            return null;
        });
        EntityViewListener scenario = stub(EntityViewListener.class, (p, m, a) -> {
            if (m.getName().equals("registerPacketListener")) routes.put((Class<?>) a[0], (PacketListener) a[1]);
            if (m.getName().equals("setHero")) heroes.add((Unit) a[0]);
            return null;
        });
        ContextMenuListener menus = stub(ContextMenuListener.class, (p, m, a) -> false);
        // The constructor registers its packet listeners through the scenario stub, which fills
        // routes.
        new EntitiesPacketsListener(ctx, scenario, gui, new EffectsManager(ctx, 1), menus);

        // Definition strings give an id, a class, a name, states and optional params;
        // hide_on_minimap keeps the wolf off the minimap.
        receive(new MMONetwork.PacketEntityDefinition("1 Unit knight states:stop,walk,attack,death"));
        receive(new MMONetwork.PacketEntityDefinition("2 Unit wolf states:walk,attack,death param:hide_on_minimap"));
        receive(new MMONetwork.PacketCreateEntityV3(null, 1, new V2d(2, 3), 7, 200, "alice", 10));
        receive(new MMONetwork.PacketCreateEntityV3(10, 2, new V2d(5, 5), 7, 200, null, 11));
        // a type with no definition creates nothing
        receive(new MMONetwork.PacketCreateEntityV3(null, 9, new V2d(1, 1), 7, 200, "bob", 12));

        // the unit labelled with the login is the hero; the entity it owns is its follower
        assertEquals(1, heroes.size());
        Unit hero = heroes.get(0);
        assertEquals(10, hero.getUniqueId());
        // Tile (2, 3) with 32-pixel tiles lands on the tile centre: 2 × 32 + 16 = 80 and 3 × 32 +
        // 16 = 112.
        assertEquals(new V2f(80, 112).toString(), hero.getSpriteModel().getPosition().toString());
        EntityView wolf = layers.getUnitsLayer().getContainedPlayables().stream()
                .map(e -> (EntityView) e).filter(e -> e.getUniqueId() == 11).findFirst().orElseThrow();
        assertEquals(2, layers.getUnitsLayer().getContainedPlayables().size());
        // Only the hero gets a minimap point, because the wolf is hidden. The wolf, owned by 10,
        // fills follower slot 0 with its life of 7.
        assertEquals(List.of("point 10 0", "updateFollowerLife [0, 7]"), calls);

        receive(new MMONetwork.PacketMoveEntityV2(11, new V2d(6, 4)));
        assertEquals(new V2d(6, 4), wolf.getPosition());
        assertSame(UnitStateDefinitions.WALK, wolf.state);
        // From (5, 5) to (6, 4) is one step in x and minus one in y, which maps to SE.
        assertSame(Direction.SE, wolf.getDirection());
        receive(new MMONetwork.PacketStopEntityV2(11));
        assertSame(UnitStateDefinitions.STOP, wolf.state);
        // a walk of three tiles across and four up heads straight for its tile
        receive(new MMONetwork.PacketMoveEntityV2(10, new V2d(5, 7)));
        // The movement is interpolated over time, so a short wait lets updatePosition move the
        // sprite part of the way.
        Thread.sleep(50);
        hero.getSpriteModel().updatePosition();
        V2f walked = hero.getSpriteModel().getPosition();
        // The hero walks from tile (2, 3) to (5, 7), so the pixel slope is (7 − 3) / (5 − 2) =
        // 4/3.
        assertEquals(4 / 3f, (walked.getY() - 112) / (walked.getX() - 80), 0.01);

        calls.clear();
        receive(new MMONetwork.PacketChangeLifeV2(11, 3));
        receive(new MMONetwork.PacketChangeLifeV2(10, 2));
        assertEquals(3, wolf.getLife());
        // A follower's life goes to its slot, and the hero's to the player life.
        assertEquals(List.of("updateFollowerLife [0, 3]", "updatePlayerLife [2]"), calls);

        // the dead lie on the graves layer until the corpse time is over
        calls.clear();
        receive(new MMONetwork.PacketDeathEntityV2(11));
        assertSame(UnitStateDefinitions.DEATH, wolf.state);
        assertFalse(layers.getUnitsLayer().getContainedPlayables().contains(wolf));
        assertTrue(layers.getGravesLayer().getContainedPlayables().contains(wolf));
        // Death removes the minimap point and marks follower slot 0 with -1.
        assertEquals(List.of("no point 11", "updateFollowerLife [0, -1]"), calls);
        // Runs the scheduled task that takes the corpse off the graves layer.
        ctx.getTaskExecutor().execute();
        assertTrue(layers.getGravesLayer().getContainedPlayables().isEmpty());
        // packets naming an entity that is gone change nothing
        receive(new MMONetwork.PacketMoveEntityV2(11, new V2d(1, 1)));
        assertEquals(new V2d(6, 4), wolf.getPosition());

        // removing takes an entity away at once; the hero's death ends the game
        receive(new MMONetwork.PacketCreateList(new ArrayList<>(List.of(2)), new ArrayList<>(List.of(new V2d(7, 7))),
                new ArrayList<>(List.of(13))));
        receive(new MMONetwork.PacketRemoveEntityV2(13));
        assertEquals(List.of(hero), layers.getUnitsLayer().getContainedPlayables());
        receive(new MMONetwork.PacketDeathEntityV2(10));
        // The hero's death calls setHero a second time, with null.
        assertEquals(2, heroes.size());
        assertNull(heroes.get(1));
    }
}
