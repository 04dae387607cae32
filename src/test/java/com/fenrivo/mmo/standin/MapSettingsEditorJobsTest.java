package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static com.fenrivo.mmo.standin.StandIn.all;
import static com.fenrivo.mmo.standin.StandIn.play;
import static com.fenrivo.mmo.standin.StandIn.pump;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 61 and 62 against the stand-in, through the client's Scenario: the world map and its
 * swipe, the settings the client applies and reports, a changed password, and what a moderator
 * edits (map, names, colours, texts) while other players are refused.
 */
class MapSettingsEditorJobsTest {
    private static final String MATRIX = "0.5,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0";
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    /**
     * An account whose hero stands on a tile of its own in the first map's north-east.
     */
    private static Account account(String login, int x, boolean moderator) {
        synchronized (server.world) {
            Account account = server.world.register(login, "pw", null, null);
            account.hero.position = new V2d(x, 60);
            account.moderator = moderator;
            return account;
        }
    }

    private static Predicate<Playable> drawn(Object pack) {
        return p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && (p.getSpriteModel().getTextureInfo().getPack() == pack || p.getSpriteModel().getTextureInfo().getPack()
                instanceof TexturePack t && t.getName().equals(pack));
    }

    /**
     * The world map's land (its frame of "worldmap"), its clouds and its names, or null while closed.
     */
    private record Shown(int land, int clouds, List<String> names) {
        static Shown of(StandIn.Game game) {
            Playable popup = game.ctx.getLayerManager().getPopupLayer();
            List<Playable> map = all(popup, drawn("worldmap"));
            return map.isEmpty() ? null : new Shown(map.get(0).getSpriteModel().getTextureInfo().getPosition(),
                    all(popup, drawn(CommonPack.CLOUD)).size(),
                    all(popup, p -> p instanceof TextLabel).stream().map(l -> ((TextLabel) l).getText()).toList());
        }
    }

    private static TextLabel label(StandIn.Game game, String text) {
        return (TextLabel) all(game.ctx.getLayerManager().getPopupLayer(), p -> p instanceof TextLabel l && text.equals(l.getText()))
                .stream().findFirst().orElse(null);
    }

    @Test
    void theWorldMapShowsTheHerosLandAndASwipeTheNext() throws Exception {
        StandIn.Game game = play(account("mapper", 50, false));
        game.scenario.keyTyped('m');
        game.runUntil(() -> Shown.of(game) != null && Shown.of(game).names().contains("mapper"));
        // the first land: 0.0 is entered, 1.0, 0.1 and 1.1 lie under clouds; the own name is
        // black, the merchant an icon
        assertEquals(List.of(0, 3), List.of(Shown.of(game).land(), Shown.of(game).clouds()));
        assertEquals(0xFF000000, label(game, "mapper").getColor());
        assertTrue(all(game.ctx.getLayerManager().getPopupLayer(), drawn(CommonPack.UI_ICONS)).stream()
                .anyMatch(p -> p.getSpriteModel().getTextureInfo().getPosition() == MapHandler.SHOP - 1));
        game.scenario.onEvent(new UIEvent(GameEvent.FLING, new V2d(-3000, 0), new V2d(540, 960)));
        game.runUntil(() -> new Shown(1, 6, List.of()).equals(Shown.of(game)));
        // and the one after the last is the first again
        game.scenario.onEvent(new UIEvent(GameEvent.FLING, new V2d(-3000, 0), new V2d(540, 960)));
        game.runUntil(() -> Shown.of(game) != null && Shown.of(game).land() == 0);
        game.scenario.release();
    }

    @Test
    void otherPlayersShowByNameAndUnenteredMapsStayClouded() throws Exception {
        StandIn.Game near = play(account("neighbour", 51, false));
        Account far = account("wanderer", 52, false);
        synchronized (server.world) {
            World.GameMap second = server.world.maps.get(1);
            far.hero.mapName = second.name();
            far.hero.position = second.spawn();
        }
        StandIn.Game game = play(far);
        game.scenario.keyTyped('m');
        // a map outside every land shows the first, without the own name, and 0.0 is not entered
        game.runUntil(() -> Shown.of(game) != null && Shown.of(game).names().contains("neighbour"));
        assertEquals(List.of(0, 4), List.of(Shown.of(game).land(), Shown.of(game).clouds()));
        assertNull(label(game, "wanderer"));
        assertEquals(0xFFFFFFFF, label(game, "neighbour").getColor());
        near.scenario.release();
        game.scenario.release();
    }

    @Test
    void changedSettingsAreAppliedAndReachTheServer() throws Exception {
        Account account = account("settler", 53, false);
        StandIn.Game game = play(account);
        // the settings window saves a change and has the scenario apply it
        StandIn.saved.put("effects", "0.25");
        StandIn.saved.put("tap_to_move", "false");
        try {
            game.scenario.updateSettings();
            // without tap to move a tap on the map walks nowhere
            game.scenario.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, new V2d(540, 960), new V2d(55 * 32, 59 * 32)));
            pump(game, 600);
            assertEquals(new V2d(53, 60), game.scenario.getHero().getPosition());
        } finally {
            StandIn.saved.remove("effects");
            StandIn.saved.remove("tap_to_move");
        }
        game.scenario.release();
    }

    /**
     * What the settings window's change password sends, on a connection of its own.
     */
    private static Object changePassword(String login, String old, String now) throws Exception {
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);
        Client client = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                answers.add(object);
            }
        });
        client.start();
        try {
            client.connect(4500, StandIn.HOST, StandIn.ports[0]);
            client.sendTCP(new InitialNetwork.PacketChangePassword(login, old, now));
            return answers.poll(1, TimeUnit.SECONDS);
        } finally {
            client.stop();
        }
    }

    @Test
    void aChangedPasswordLogsInOnTheNextMap() throws Exception {
        Account account = account("keyholder", 0, false);
        StandIn.Game game = play(account);
        Object answer = changePassword("keyholder", "pw", "new-pw");
        assertEquals(InitialNetwork.RegisterStatus.OK, ((InitialNetwork.PacketRegisterUserResponse) answer).status);
        // GameScreen hands the new password on; the map change logs in again with it
        game.scenario.setUserPass("new-pw");
        game.scenario.sendPacket(new MMONetwork.PacketMoveHero(Direction.W));
        game.runUntil(() -> game.maps.size() == 2 && game.scenario.getHero() != null);
        assertEquals(List.of(), game.ends);
        game.scenario.release();
    }

    private static void say(StandIn.Game game, String line) {
        game.scenario.sendPacket(new MMONetwork.PacketChatMsg(line));
    }

    private static EntityView view(StandIn.Game game, int uniqueId) {
        return (EntityView) all(game.ctx.getLayerManager().getUnitsLayer(), p -> p instanceof EntityView e && e.getUniqueId() == uniqueId)
                .stream().findFirst().orElse(null);
    }

    @Test
    void theModeratorsEditButtonOpensTheEditorAndOthersSeeTheChanges() throws Exception {
        StandIn.Game game = play(account("editor", 54, true));
        // PacketClientSettings[6] == 1 put the edit button on the HUD
        Button edit = (Button) all(game.ctx.getLayerManager().getHudLayer(), drawn(CommonPack.MAIN_BUTTONS)
                .and(p -> p.getSpriteModel().getTextureInfo().getPosition() == 6)).get(0);
        edit.trigger();
        game.runUntil(() -> game.called.containsKey("openEditMode"));
        @SuppressWarnings("unchecked")
        HashMap<String, ArrayList<Integer>> types = (HashMap<String, ArrayList<Integer>>) game.called.get("openEditMode")[0];
        assertTrue(types.get("Unit").contains(World.WOLF));
        assertTrue(types.values().stream().noneMatch(t -> t.contains(World.HERO)));
        // Place, then a tap in the units mode (/inspect) and the parameter dialog rename the wolf
        say(game, "/place " + World.WOLF + " 56.61");
        say(game, "/inspect 56.61");
        game.runUntil(() -> game.called.containsKey("editParameter"));
        Object[] inspected = game.called.get("editParameter");
        assertEquals(List.of(new V2d(1, 1), ""), List.of(inspected[1], inspected[2]));
        game.scenario.sendPacket(new MMONetwork.PacketEditEntity((int) inspected[0], new V2d(1, 1), "Grey Wolf"));
        game.runUntil(() -> view(game, (int) inspected[0]) != null && view(game, (int) inspected[0]).getLabel().equals("Grey Wolf"));
        // a dropped tile reaches the players on the map and those who come later
        StandIn.Game onlooker = play(account("onlooker", 55, false));
        ArrayList<Tile> tiles = new ArrayList<>(List.of(new Tile(new V2d(1, 2), (byte) 1, 3, (byte) 0)));
        game.scenario.sendPacket(new MMONetwork.PacketUpdateTails(new V2d(1024, 1536), tiles));
        onlooker.runUntil(() -> onlooker.maps.get(0).getBigTile(2, 3).getTiles().size() == 1);
        StandIn.Game later = play(account("latecomer", 57, false));
        Tile got = later.maps.get(0).getBigTile(2, 3).getTiles().get(0);
        assertEquals(List.of(new V2d(1, 2), (byte) 1, 3), List.of(got.getPosition(), got.getTerrain(), got.getSubtype()));
        for (StandIn.Game g : List.of(game, onlooker, later)) g.scenario.release();
    }

    @Test
    void colourAndTextEditorsOpenForModeratorsOnlyAndTheirResultsReachThePlayers() throws Exception {
        StandIn.Game player = play(account("bystander", 58, false));
        say(player, "/colors");
        say(player, "/e");
        say(player, "/recolor_name bystander");
        pump(player, 300);
        assertFalse(player.called.containsKey("editColorMatrix") || player.called.containsKey("openEditMode")
                || player.called.containsKey("editNameColors"));

        Account painter = account("painter", 59, true);
        StandIn.Game game = play(painter);
        String item1 = server.world.items.get(1), item2 = server.world.items.get(2);
        try {
            say(game, "/colors");
            game.runUntil(() -> game.called.containsKey("editColorMatrix"));
            say(game, "/recolor_name bystander");
            game.runUntil(() -> game.called.containsKey("editNameColors"));
            assertArrayEquals(new Object[]{"bystander"}, game.called.get("editNameColors"));
            say(game, "/recolor_name FFFF0000 FF00FF00 bystander");
            int bystander = player.scenario.getHero().getUniqueId();
            player.runUntil(() -> view(player, bystander).getNameLabel().getColor() == 0xFFFF0000);
            // unknown ids are left out; the editor's Apply gives the item its MATRIX everywhere
            say(game, "/recolor_item 1 999999");
            game.runUntil(() -> game.called.containsKey("editItemColors"));
            assertEquals(List.of(1), game.called.get("editItemColors")[0]);
            say(game, "/recolor_item 1 " + MATRIX);
            player.runUntil(() -> player.scenario.getItemManager().createItemById(1).hasParam(CommonItemParam.MATRIX)
                    && player.scenario.getItemManager().createItemById(1).getParamValue(CommonItemParam.MATRIX).getMatrix()[0] == 0.5f);
            say(game, "/translate_item 2");
            game.runUntil(() -> game.called.containsKey("translateItem"));
            assertEquals(List.of(0, 2), Arrays.asList(game.called.get("translateItem")).subList(0, 2));
            game.scenario.sendPacket(new MMONetwork.PacketTranslate(0, 2, "Wool cap", "Warm."));
            player.runUntil(() -> player.scenario.getItemManager().createItemById(2).getName().equals("Wool cap"));
        } finally {
            synchronized (server.world) {
                server.world.items.put(1, item1);
                server.world.items.put(2, item2);
            }
        }
        game.scenario.release();
        player.scenario.release();
    }
}
