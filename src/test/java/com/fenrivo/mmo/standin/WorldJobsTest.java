package com.fenrivo.mmo.standin;

import com.badlogic.gdx.Input;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 15-29 in the game's window against the stand-in: moving, fighting, zoom and HUD, the
 * context menus, the merchant's quest, the AFK check, resting, the round summary and death. Every
 * test plays its own hero on its own spot of the first map, with its own wolf where it fights.
 */
@ExtendWith(Player.class)
class WorldJobsTest {

    /**
     * A hero on a spot of its own (0..7, a row of the first map's south-west) and, if asked, wolves
     * on the tiles east of it.
     */
    static Account hero(String login, int spot, int life, int wolves) {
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

    static EntityView view(Player game, int uniqueId) throws Exception {
        return (EntityView) find(game.units(), p -> p instanceof EntityView && ((EntityView) p).getUniqueId() == uniqueId);
    }

    private static WorldEntity wolfNextTo(Account account) {
        return locked(() -> server.world.entitiesOn(account.hero.mapName).stream().filter(e -> e.type == World.WOLF
                && Math.abs(e.position.getX() - account.hero.position.getX()) <= 1
                && Math.abs(e.position.getY() - account.hero.position.getY()) <= 1).findFirst().orElse(null));
    }

    /**
     * Taps an entity as the player does and waits for the menu the server sends: its commands.
     */
    static List<Integer> menu(Player game, EntityView view) throws Exception {
        game.tap(view);
        game.pump(500);
        return game.on(() -> view.getContextButtons().stream().map(b -> b.getSpriteModel().getTextureInfo().getPosition()).toList());
    }

    static void choose(Player game, EntityView view, int command) throws Exception {
        assertTrue(menu(game, view).contains(command));
        game.tapMenu(view, command);
    }

    /**
     * Space strikes; the next strike waits for the server's cooldown.
     */
    private static void strike(Player game) throws Exception {
        game.type(" ");
        game.pump(CombatHandler.ATTACK_COOLDOWN + 50);
    }

    private static V2d heroTile(Player game) throws Exception {
        return game.on(() -> game.scenario().getHero().getPosition());
    }

    @Test
    void keysAndTapsWalkTheHero() throws Exception {
        Account account = hero("walker", 0, WorldEntity.MAX_LIFE, 0);
        Player game = play(account);
        V2d start = heroTile(game);
        // a held key walks until it is released
        game.key(Input.Keys.W, true);
        game.until(() -> game.scenario().getHero().getPosition().getY() >= start.getY() + 2);
        game.key(Input.Keys.W, false);
        Thread.sleep(2 * WorldEntity.SPEED);
        V2d stopped = locked(() -> new V2d(account.hero.position));
        game.until(() -> game.scenario().getHero().getPosition().equals(stopped));
        assertEquals(start.getX(), stopped.getX());
        // a tap walks to the tapped tile
        V2d tile = V2d.add(stopped, new V2d(3, -1));
        game.tapTile(tile);
        game.until(() -> game.scenario().getHero().getPosition().equals(tile));
        assertEquals(tile, locked(() -> account.hero.position));
    }

    @Test
    void fightingWoundsAndKillsTheWolfWhichBitesBack() throws Exception {
        Account account = hero("fighter", 1, WorldEntity.MAX_LIFE, 1);
        WorldEntity wolf = wolfNextTo(account);
        Player game = play(account);
        EntityView wolfView = game.on(() -> view(game, wolf.uniqueId));
        strike(game);
        game.until(() -> wolfView.getLife() == WorldEntity.MAX_LIFE - CombatHandler.DAMAGE);
        // the wolf hunts its attacker while it stands next to it
        game.until(() -> game.scenario().getHero().getLife() < WorldEntity.MAX_LIFE);
        for (int i = 0; i < 3 && game.on(() -> view(game, wolf.uniqueId)) != null; i++) {
            strike(game);
        }
        assertNull(game.on(() -> view(game, wolf.uniqueId)));
        assertEquals(1, locked(() -> account.kills));
    }

    @Test
    void zoomButtonsAndKeysAndTheHiddenHud() throws Exception {
        Player game = play(hero("viewer", 2, WorldEntity.MAX_LIFE, 0));
        String size = game.on(() -> game.setting("screen_size"));
        game.type("+");
        game.until(() -> Integer.parseInt(game.setting("screen_size")) == Integer.parseInt(size) - 50);
        game.tap(() -> button(game.hud(), CommonPack.UI_CONTROLLS, 9));
        game.until(() -> game.setting("screen_size").equals(size));
        // a long press on the close button hides the HUD but itself, another brings it back
        int shown = game.on(() -> game.hud().getContainedPlayables().size());
        Button close = game.on(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 5));
        game.longPress(close);
        game.until(() -> game.hud().getContainedPlayables().equals(List.of(close)));
        game.longPress(close);
        game.until(() -> game.hud().getContainedPlayables().size() == shown);
        // Esc leaves the game; the server lets the session go
        game.key(Input.Keys.ESCAPE);
        game.until(() -> game.scenario() == null);
        Thread.sleep(500);
        assertNull(locked(() -> server.sessionOf(server.world.accounts.get("viewer"))));
    }

    @Test
    void contextMenusInspectAPlayerAndShowAWolfsCard() throws Exception {
        Account other = hero("inspected", 3, WorldEntity.MAX_LIFE, 1);
        locked(() -> other.worn.set(0, 1));
        Account account = hero("inspector", 3, WorldEntity.MAX_LIFE, 0);
        locked(() -> account.hero.position = V2d.add(other.hero.position, new V2d(0, 2)));
        Player game = play(account);
        choose(game, game.on(() -> view(game, other.hero.uniqueId)), Category.INFO);
        game.until(() -> find(game.popup(), p -> p instanceof ItemView && ((ItemView) p).getItem().getId() == 1) != null);
        assertTrue(game.on(() -> shows(game.popup(), "Level 1")));
        game.key(Input.Keys.ESCAPE);
        game.until(() -> game.popup().getContainedPlayables().isEmpty());
        choose(game, game.on(() -> view(game, wolfNextTo(other).uniqueId)), Category.INFO);
        game.until(() -> shows(game.popup(), "Wolf"));
    }

    @Test
    void theMerchantsHuntIsDeclinedOrTakenThenHandedIn() throws Exception {
        Account account = hero("hunter", 4, WorldEntity.MAX_LIFE, 1);
        WorldEntity merchant = locked(() -> server.world.entities.stream().filter(e -> e.type == World.MERCHANT).findFirst().get());
        WorldEntity wolf = wolfNextTo(account);
        // both where the player sees the merchant
        locked(() -> {
            account.hero.position = V2d.add(merchant.position, new V2d(-4, -3));
            return wolf.position = V2d.add(account.hero.position, new V2d(1, 0));
        });
        Player game = play(account);
        EntityView view = game.on(() -> view(game, merchant.uniqueId));
        Predicate<Playable> toTake = frame(CommonPack.QUEST_ICONS, 1), toHandIn = frame(CommonPack.QUEST_ICONS, 0);
        assertTrue(game.on(() -> view.getForegroundPlayables().stream().anyMatch(toTake)));
        choose(game, view, Category.CHAT);
        game.until(() -> shows(game.popup(), "Wolves keep attacking"));
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 1));
        choose(game, view, Category.CHAT);
        game.until(() -> shows(game.popup(), "Wolves keep attacking"));
        // OK through both sentences takes it
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 0));
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 0));
        game.until(() -> game.toast("Quest taken: hunt a wolf"));
        assertTrue(game.on(() -> view.getForegroundPlayables().stream().noneMatch(toTake)));
        for (int i = 0; i < 4 && game.on(() -> view(game, wolf.uniqueId)) != null; i++) {
            strike(game);
        }
        game.until(() -> view.getForegroundPlayables().stream().anyMatch(toHandIn));
        choose(game, view, Category.CHAT);
        game.until(() -> shows(game.popup(), "Take this"));
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 0));
        game.until(() -> game.toast("Quest done: level 2"));
        assertEquals(2, locked(() -> account.level));
    }

    @Test
    void restingHealsUnlessItsStopButtonCancelsIt() throws Exception {
        Account account = hero("rester", 5, 3, 0);
        Player game = play(account);
        choose(game, game.on(() -> (EntityView) game.scenario().getHero()), Category.WAIT);
        game.until(() -> shows(game.popup(), RestHandler.MESSAGE));
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 11));
        game.until(() -> game.popup().getContainedPlayables().isEmpty());
        Thread.sleep(RestHandler.REST_SECONDS * 1000L + 200);
        assertEquals(3, locked(() -> account.hero.life));
        // a second tap on where the hero walks offers to rest there
        V2d tile = V2d.add(heroTile(game), new V2d(0, 4));
        game.tapTile(tile);
        game.tapTile(tile);
        game.until(() -> !game.scenario().getContextButtons().isEmpty());
        game.tapTile(tile);
        game.until(() -> shows(game.popup(), RestHandler.MESSAGE));
        assertEquals(tile, heroTile(game));
        Thread.sleep(RestHandler.REST_SECONDS * 1000L);
        game.until(() -> game.scenario().getHero().getLife() == WorldEntity.MAX_LIFE);
        // healed, there is nothing to rest for
        assertFalse(menu(game, game.on(() -> (EntityView) game.scenario().getHero())).contains(Category.WAIT));
    }

    @Test
    void anAfkCheckIsAnsweredOrEndsTheSessionWithTheReconnectPrompt() throws Exception {
        long idle = AfkHandler.idleMillis, answer = AfkHandler.answerMillis;
        AfkHandler.idleMillis = 300;
        AfkHandler.answerMillis = 2000;
        try {
            Player game = play(hero("idler", 6, WorldEntity.MAX_LIFE, 0));
            game.until(() -> shows(game.popup(), game.game.getString("afk_check")));
            // OK is the only button, somewhere else each time
            assertNull(game.on(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 1)));
            game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 0));
            game.until(() -> game.popup().getContainedPlayables().isEmpty());
            // answered: the next question comes after the idle time, not the end of the session
            game.until(() -> shows(game.popup(), game.game.getString("afk_check")));
            game.until(() -> button(game.popup(), CommonPack.DISCONNECTED, 0) != null);
            game.tap(() -> button(game.popup(), CommonPack.DISCONNECTED, 0));
            game.until(() -> game.scenario() == null);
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
        Player game = play(account);
        for (int i = 0; i < 8 && !game.on(() -> shows(game.popup(), "champion")); i++) {
            strike(game);
        }
        assertTrue(game.on(() -> shows(game.popup(), game.game.getString("winners"))));
        // its close button closes it: Esc then leaves the game, and the player comes back
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 11));
        game.until(() -> game.popup().getContainedPlayables().isEmpty());
        game.key(Input.Keys.ESCAPE);
        game.until(() -> game.scenario() == null);
        game.menu();
        game.login("champion", "pw");
        // the strong wolf, once struck, bites the wounded hero to death
        for (int i = 0; i < 3 && game.on(() -> button(game.popup(), CommonPack.DEFEATED, 0)) == null; i++) {
            strike(game);
        }
        game.until(() -> button(game.popup(), CommonPack.DEFEATED, 0) != null);
        game.tap(() -> button(game.popup(), CommonPack.DEFEATED, 0));
        game.until(() -> game.scenario() == null);
        locked(() -> {
            assertEquals(server.world.map(account.hero.mapName).spawn(), account.hero.position);
            assertEquals(WorldEntity.MAX_LIFE, account.hero.life);
            return null;
        });
    }
}
