package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.JoystickEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.StandIn.play;
import static com.fenrivo.mmo.standin.StandIn.pump;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 15-29 against the stand-in: moving, fighting, zoom and HUD, the context menus, the
 * merchant's quest, the AFK check, resting, the round summary and death, each driven through the
 * client's Scenario and its controls. Every test plays its own hero on its own spot of the first
 * map, with its own wolf where it fights.
 */
class WorldJobsTest {
    private static final int TILE = 32;
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    /**
     * A hero on a spot of its own (0..7, a row of the first map's south-west) and, if asked, wolves
     * on the tiles east of it.
     */
    private static Account hero(String login, int spot, int life, int wolves) {
        return locked(() -> {
            World world = server.world;
            Account account = world.register(login, "pw", null, null);
            account.hero.position = new V2d(3 + 5 * spot, 3);
            account.hero.life = life;
            for (int i = 0; i < wolves; i++) {
                world.entities.add(new WorldEntity(world.newUniqueId(), World.WOLF, null, account.hero.mapName,
                        V2d.add(account.hero.position, new V2d(i % 2 == 0 ? 1 : 0, i == 0 ? 0 : i < 3 ? -1 : 1))));
            }
            return account;
        });
    }

    private static Playable find(Playable root, Predicate<Playable> match) {
        for (Playable p : root.getContainedPlayables()) {
            Playable found = match.test(p) ? p : find(p, match);
            if (found != null) return found;
        }
        return null;
    }

    private static Predicate<Playable> frame(CommonPack pack, int frame) {
        return p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == pack && p.getSpriteModel().getTextureInfo().getPosition() == frame;
    }

    private static Button button(Layer layer, CommonPack pack, int frame) {
        return (Button) find(layer, frame(pack, frame).and(p -> p instanceof Button));
    }

    private static boolean shows(Layer layer, String text) {
        return find(layer, p -> p instanceof TextLabel l && l.getText() != null && l.getText().contains(text)) != null;
    }

    private static EntityView view(StandIn.Game game, int uniqueId) {
        return (EntityView) find(game.ctx.getLayerManager().getUnitsLayer(), p -> p instanceof EntityView e && e.getUniqueId() == uniqueId);
    }

    private static WorldEntity wolfNextTo(Account account) {
        return locked(() -> server.world.entitiesOn(account.hero.mapName).stream().filter(e -> e.type == World.WOLF
                && Math.abs(e.position.getX() - account.hero.position.getX()) <= 1
                && Math.abs(e.position.getY() - account.hero.position.getY()) <= 1).findFirst().orElse(null));
    }

    /**
     * Taps an entity as the player does and waits for the menu the server sends: its commands.
     */
    private static List<Integer> menu(StandIn.Game game, EntityView view) throws InterruptedException {
        // a summary of a round that others ended is closed first
        if (!game.ctx.getLayerManager().getPopupLayer().getContainedPlayables().isEmpty()) {
            game.scenario.onEvent(new Event(GameEvent.KEY_BACK));
        }
        // the size its art would give it; no atlas is loaded here
        view.getSpriteModel().setRequestedSize(new V2d(TILE));
        game.scenario.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, new V2d(540, 960), view.getSpriteModel().getPosition().toV2d()));
        pump(game, 300);
        return view.getContextButtons().stream().map(b -> b.getSpriteModel().getTextureInfo().getPosition()).toList();
    }

    private static void choose(StandIn.Game game, EntityView view, int command) throws InterruptedException {
        assertTrue(menu(game, view).contains(command));
        view.getContextButtons().stream().filter(frame(CommonPack.CONTEXT_BUTTONS, command)::test).findFirst().get().trigger();
    }

    /**
     * Space strikes; the next strike waits for the server's cooldown.
     */
    private static void strike(StandIn.Game game) throws InterruptedException {
        game.scenario.keyTyped(' ');
        pump(game, CombatHandler.ATTACK_COOLDOWN + 50);
    }

    private static void tapTile(StandIn.Game game, V2d tile) {
        game.scenario.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, new V2d(540, 960),
                new V2d(tile.getX() * TILE + TILE / 2, tile.getY() * TILE + TILE / 2)));
    }

    @Test
    void keysJoystickAndTapsWalkTheHero() throws Exception {
        Account account = hero("walker", 0, WorldEntity.MAX_LIFE, 0);
        StandIn.Game game = play(account);
        V2d start = game.scenario.getHero().getPosition();
        // a held key or joystick direction walks until it is released (Direction.O)
        game.scenario.onEvent(new JoystickEvent(Direction.N));
        game.runUntil(() -> game.scenario.getHero().getPosition().getY() >= start.getY() + 2);
        game.scenario.onEvent(new JoystickEvent(Direction.O));
        Thread.sleep(2 * WorldEntity.SPEED);
        V2d stopped = locked(() -> new V2d(account.hero.position));
        game.runUntil(() -> game.scenario.getHero().getPosition().equals(stopped));
        assertEquals(start.getX(), stopped.getX());
        // a tap walks to the tapped tile
        V2d tile = V2d.add(stopped, new V2d(3, -1));
        tapTile(game, tile);
        game.runUntil(() -> game.scenario.getHero().getPosition().equals(tile));
        assertEquals(tile, locked(() -> account.hero.position));
        game.scenario.release();
    }

    @Test
    void fightingWoundsAndKillsTheWolfWhichBitesBack() throws Exception {
        Account account = hero("fighter", 1, WorldEntity.MAX_LIFE, 1);
        WorldEntity wolf = wolfNextTo(account);
        StandIn.Game game = play(account);
        EntityView wolfView = view(game, wolf.uniqueId);
        strike(game);
        game.runUntil(() -> wolfView.getLife() == WorldEntity.MAX_LIFE - CombatHandler.DAMAGE);
        // the wolf hunts its attacker while it stands next to it
        game.runUntil(() -> game.scenario.getHero().getLife() < WorldEntity.MAX_LIFE);
        for (int i = 0; i < 3 && view(game, wolf.uniqueId) != null; i++) {
            strike(game);
        }
        assertNull(view(game, wolf.uniqueId));
        assertEquals(1, locked(() -> account.kills));
        game.scenario.release();
    }

    @Test
    void zoomButtonsAndKeysAndTheHiddenHud() throws Exception {
        StandIn.Game game = play(hero("viewer", 2, WorldEntity.MAX_LIFE, 0));
        assertEquals(1920, game.scenario.getMaxZoomOut());
        game.scenario.keyTyped('+');
        assertArrayEquals(new Object[]{-50f}, game.called.get("zoom"));
        button(game.ctx.getLayerManager().getHudLayer(), CommonPack.UI_CONTROLLS, 9).trigger();
        assertArrayEquals(new Object[]{50f}, game.called.get("zoom"));
        // a long press on the close button hides the HUD but itself, another brings it back
        Layer hud = game.ctx.getLayerManager().getHudLayer();
        int shown = hud.getContainedPlayables().size();
        Button close = button(hud, CommonPack.MAIN_BUTTONS, 5);
        V2d at = close.getSpriteModel().getPosition().toV2d();
        game.scenario.onEvent(new UIEvent(GameEvent.LONG_CLICK, at, at));
        assertEquals(List.of(close), hud.getContainedPlayables());
        game.scenario.onEvent(new UIEvent(GameEvent.LONG_CLICK, at, at));
        assertEquals(shown, hud.getContainedPlayables().size());
        // Esc leaves the game; the server lets the session go
        game.scenario.onEvent(new Event(GameEvent.KEY_BACK));
        assertEquals(List.of("null"), game.ends);
        Thread.sleep(500);
        assertNull(locked(() -> server.sessionOf(server.world.accounts.get("viewer"))));
    }

    @Test
    void contextMenusInspectAPlayerAndShowAWolfsCard() throws Exception {
        Account other = hero("inspected", 3, WorldEntity.MAX_LIFE, 1);
        locked(() -> other.worn.set(0, 1));
        Account account = hero("inspector", 3, WorldEntity.MAX_LIFE, 0);
        locked(() -> account.hero.position = V2d.add(other.hero.position, new V2d(0, 2)));
        StandIn.Game game = play(account);
        Layer popup = game.ctx.getLayerManager().getPopupLayer();
        choose(game, view(game, other.hero.uniqueId), Category.INFO);
        game.runUntil(() -> find(popup, p -> p instanceof ItemView v && v.getItem().getId() == 1) != null);
        assertTrue(shows(popup, "Level 1"));
        game.scenario.onEvent(new Event(GameEvent.KEY_BACK));
        assertTrue(popup.getContainedPlayables().isEmpty());
        choose(game, view(game, wolfNextTo(other).uniqueId), Category.INFO);
        game.runUntil(() -> shows(popup, "Wolf"));
        game.scenario.release();
    }

    @Test
    void theMerchantsHuntIsDeclinedOrTakenThenHandedIn() throws Exception {
        Account account = hero("hunter", 4, WorldEntity.MAX_LIFE, 1);
        WorldEntity merchant = locked(() -> server.world.entities.stream().filter(e -> e.type == World.MERCHANT).findFirst().get());
        WorldEntity wolf = wolfNextTo(account);
        StandIn.Game game = play(account);
        Layer popup = game.ctx.getLayerManager().getPopupLayer();
        EntityView view = view(game, merchant.uniqueId);
        Predicate<Playable> toTake = frame(CommonPack.QUEST_ICONS, 1), toHandIn = frame(CommonPack.QUEST_ICONS, 0);
        assertTrue(view.getForeGroundPlayables().stream().anyMatch(toTake));
        choose(game, view, Category.CHAT);
        game.runUntil(() -> shows(popup, "Wolves keep attacking"));
        button(popup, CommonPack.UI_CONTROLLS, 1).trigger();
        choose(game, view, Category.CHAT);
        game.runUntil(() -> shows(popup, "Wolves keep attacking"));
        // OK through both sentences takes it
        button(popup, CommonPack.UI_CONTROLLS, 0).trigger();
        button(popup, CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> game.notes.contains("Quest taken: hunt a wolf"));
        assertTrue(view.getForeGroundPlayables().stream().noneMatch(toTake));
        for (int i = 0; i < 4 && view(game, wolf.uniqueId) != null; i++) {
            strike(game);
        }
        game.runUntil(() -> view.getForeGroundPlayables().stream().anyMatch(toHandIn));
        choose(game, view, Category.CHAT);
        game.runUntil(() -> shows(popup, "Take this"));
        button(popup, CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> game.notes.contains("Quest done: level 2"));
        assertEquals(2, locked(() -> account.level));
        game.scenario.release();
    }

    @Test
    void restingHealsUnlessItsStopButtonCancelsIt() throws Exception {
        Account account = hero("rester", 5, 3, 0);
        StandIn.Game game = play(account);
        Layer popup = game.ctx.getLayerManager().getPopupLayer();
        choose(game, (EntityView) game.scenario.getHero(), Category.WAIT);
        game.runUntil(() -> shows(popup, RestHandler.MESSAGE));
        button(popup, CommonPack.UI_CONTROLLS, 11).trigger();
        assertTrue(popup.getContainedPlayables().isEmpty());
        Thread.sleep(RestHandler.REST_SECONDS * 1000L + 200);
        assertEquals(3, locked(() -> account.hero.life));
        // a second tap on where the hero walks offers to rest there
        V2d tile = V2d.add(game.scenario.getHero().getPosition(), new V2d(0, 4));
        tapTile(game, tile);
        tapTile(game, tile);
        game.runUntil(() -> !game.scenario.getContextButtons().isEmpty());
        game.scenario.getContextButtons().get(0).trigger();
        game.runUntil(() -> shows(popup, RestHandler.MESSAGE));
        assertEquals(tile, game.scenario.getHero().getPosition());
        Thread.sleep(RestHandler.REST_SECONDS * 1000L);
        game.runUntil(() -> game.scenario.getHero().getLife() == WorldEntity.MAX_LIFE);
        // healed, there is nothing to rest for
        assertFalse(menu(game, (EntityView) game.scenario.getHero()).contains(Category.WAIT));
        game.scenario.release();
    }

    @Test
    void anAfkCheckIsAnsweredOrEndsTheSessionWithTheReconnectPrompt() throws Exception {
        long idle = AfkHandler.idleMillis, answer = AfkHandler.answerMillis;
        AfkHandler.idleMillis = 300;
        AfkHandler.answerMillis = 2000;
        try {
            StandIn.Game game = play(hero("idler", 6, WorldEntity.MAX_LIFE, 0));
            Layer popup = game.ctx.getLayerManager().getPopupLayer();
            game.runUntil(() -> shows(popup, "afk_check"));
            // OK is the only button, somewhere else each time
            assertNull(button(popup, CommonPack.UI_CONTROLLS, 1));
            button(popup, CommonPack.UI_CONTROLLS, 0).trigger();
            assertTrue(popup.getContainedPlayables().isEmpty());
            // answered: the next question comes after the idle time, not the end of the session
            game.runUntil(() -> shows(popup, "afk_check"));
            game.runUntil(() -> button(popup, CommonPack.DISCONNECTED, 0) != null);
            button(popup, CommonPack.DISCONNECTED, 0).trigger();
            assertEquals(List.of("null"), game.ends);
        } finally {
            AfkHandler.idleMillis = idle;
            AfkHandler.answerMillis = answer;
        }
    }

    @Test
    void theRoundsLastKillShowsTheSummaryAndDeathTheDefeat() throws Exception {
        Account account = hero("champion", 7, 2, 4);
        // three weak wolves die at the first strike: the round, which counts every player's kills,
        // ends with one of them at the latest
        locked(() -> {
            server.world.entities.stream().filter(e -> e.type == World.WOLF && e.uniqueId > account.hero.uniqueId)
                    .sorted((a, b) -> a.uniqueId - b.uniqueId).limit(3).forEach(w -> w.life = 2);
            return null;
        });
        StandIn.Game game = play(account);
        Layer popup = game.ctx.getLayerManager().getPopupLayer();
        for (int i = 0; i < 8 && !shows(popup, "champion"); i++) {
            strike(game);
        }
        assertTrue(shows(popup, "winners"));
        // the strong wolf, once struck, bites the wounded hero to death
        for (int i = 0; i < 3 && button(popup, CommonPack.DEFEATED, 0) == null; i++) {
            strike(game);
        }
        game.runUntil(() -> button(popup, CommonPack.DEFEATED, 0) != null);
        button(popup, CommonPack.DEFEATED, 0).trigger();
        assertEquals(List.of("null"), game.ends);
        locked(() -> {
            assertEquals(server.world.map(account.hero.mapName).spawn(), account.hero.position);
            assertEquals(WorldEntity.MAX_LIFE, account.hero.life);
            return null;
        });
    }
}
