package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static com.fenrivo.mmo.standin.SkillsJobsTest.hasText;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.WorldJobsTest.choose;
import static com.fenrivo.mmo.standin.WorldJobsTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Jobs 55-60 in the game's window against the stand-in, from the clan tab of the back window and
 * the context menus of heroes and buildings. Each test has its own clans and heroes, on a free
 * row of the first map.
 */
@ExtendWith(Player.class)
class ClanJobsTest {
    private static final int CAP = 2, INFO = 1, BUILD = 2, ALLIES = 3;
    private static int spots;

    /**
     * A new hero of that level on a free spot, in the clan at that rank (no clan when null).
     */
    private static Account hero(String login, int level, Clan clan, int rank) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.level = level;
            account.hero.position = new V2d(8 + 5 * spots++, server.world.maps.get(0).size().getY() - 8);
            if (clan != null) {
                account.clan = clan;
                clan.members.add(login);
                clan.ranks.put(login, rank);
            }
            return account;
        });
    }

    private static String caption(Player game, String clan) {
        return game.game.getString("clan") + " [" + clan + "] ";
    }

    /**
     * The clan tab as the player opens it: the inventory key, then the tab's button; the tab shows
     * the last clan it knew until the server's answer comes.
     */
    private static Player clanTab(Player game, Account account) throws Exception {
        Clan clan = locked(() -> account.clan);
        game.type("i");
        game.tap(() -> SkillsJobsTest.tab(game, CommonPack.TAB_ICONS, 2));
        game.until(() -> clan == null ? find(game.window(), p -> p instanceof TextButton) != null
                : shows(game.window(), caption(game, clan.name) + clan.fullName));
        return game;
    }

    private static void tapTab(Player game, int tab) throws Exception {
        game.tap(() -> button(game.window(), CommonPack.CLAN_TABS, tab));
    }

    /**
     * The ranks the members view shows, in the members' order.
     */
    private static List<Integer> ranks(Player game) throws Exception {
        return all(game.window(), p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.RANKS)
                .stream().map(p -> p.getSpriteModel().getTextureInfo().getPosition()).toList();
    }

    static WorldEntity building(Account account) {
        return locked(() -> server.world.entitiesOn(account.hero.mapName).stream()
                .filter(e -> e.type == ClanHandler.STOREHOUSE
                        && Math.abs(e.position.getX() - account.hero.position.getX()) <= ClanHandler.BUILD_RANGE
                        && Math.abs(e.position.getY() - account.hero.position.getY()) <= ClanHandler.BUILD_RANGE)
                .findFirst().orElse(null));
    }

    @Test
    void aPlayerOfLevelEnoughCreatesAClanUnderAShortName() throws Exception {
        Account kitten = hero("kitten", 1, null, 0);
        Player game = clanTab(play(kitten), kitten);
        int level = server.world.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE;
        game.tap(() -> find(game.window(), p -> p instanceof TextButton));
        game.until(() -> game.toast(game.game.getString("create_clan_level_limit").replace("%1", "" + level)));
        game.menu();

        Account lynx = hero("lynx", level, null, 0);
        clanTab(game.login(lynx.login, "pw"), lynx);
        game.tap(() -> find(game.window(), p -> p instanceof TextButton));
        // a short name over 4 letters asks again
        game.enter("LYNXES");
        game.enter("LYNX");
        game.enter("Lynx Lodge");
        game.until(() -> shows(game.window(), caption(game, "LYNX") + "Lynx Lodge"));
        assertEquals(List.of(ClientGS.settings.CLAN_RANKS.size() - 1), game.on(() -> ranks(game)));
        assertEquals("LYNX", locked(() -> lynx.clan.name));
    }

    @Test
    void theLeaderTakesPlayersInAndChangesTheRanksOfOthers() throws Exception {
        Clan owls = new Clan("OWL", "Owl Nest");
        Account boss = hero("owlboss", 5, owls, 2);
        hero("owlet", 1, owls, 0);
        Account mouse = hero("mouse", 1, null, 0);
        locked(() -> mouse.hero.position = V2d.add(boss.hero.position, new V2d(1, 0)));
        Player game = play(boss);
        choose(game, game.on(() -> view(game, mouse.hero.uniqueId)), Category.ADD_TO_CLAN);
        game.until(() -> game.toast(game.game.getString("clan_member_added")));
        clanTab(game, boss);
        game.until(() -> ranks(game).equals(List.of(2, 0, 0)) && shows(game.window(), "mouse"));
        // the rank button moves a member to the next rank
        game.tap(() -> all(game.window(), p -> p instanceof Button && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.RANKS).get(1));
        game.until(() -> ranks(game).equals(List.of(2, 1, 0)));
        assertEquals(1, locked(() -> owls.rank("owlet")));
    }

    @Test
    void theInfoTabShowsGoldAndAnnouncementAndSendsClanMessages() throws Exception {
        Clan foxes = new Clan("FOX", "Fox Den");
        foxes.gold = 60;
        foxes.announcement = "Stay sly.";
        Account fox = hero("fox", 5, foxes, 1);
        Player game = clanTab(play(fox), fox);
        tapTab(game, INFO);
        game.until(() -> shows(game.window(), "Stay sly.") && hasText(game.window(), "60"));
        game.tap(() -> button(game.window(), CommonPack.UI_CONTROLLS, 20));
        game.enter("40");
        game.until(() -> hasText(game.window(), "100"));
        assertEquals(100, (long) locked(() -> foxes.gold));

        game.tap(() -> button(game.window(), CommonPack.UI_CONTROLLS, 21));
        game.enter("Hunt at night");
        game.until(() -> shows(game.window(), "Hunt at night"));
        game.tap(() -> button(game.window(), CommonPack.UI_CONTROLLS, 19));
        game.enter("hello den");
        game.until(() -> shows(game.hud(), "fox: [FOX] hello den"));
        game.menu();

        // a rank without "announce" has no announcement button
        Account cub = hero("cub", 1, foxes, 0);
        clanTab(game.login(cub.login, "pw"), cub);
        tapTab(game, INFO);
        game.until(() -> shows(game.window(), "Hunt at night"));
        assertNull(game.on(() -> button(game.window(), CommonPack.UI_CONTROLLS, 21)));
    }

    @Test
    void theLeaderAlliesWithTheClanOfAnotherPlayer() throws Exception {
        Clan hawks = new Clan("HAWK", "Hawk Eyrie");
        Account hawk = hero("hawk", 5, hawks, 2);
        Account bat = hero("bat", 5, new Clan("BAT", "Bat Cave"), 0);
        locked(() -> bat.hero.position = V2d.add(hawk.hero.position, new V2d(1, 0)));
        Player game = play(hawk);
        choose(game, game.on(() -> view(game, bat.hero.uniqueId)), Category.ALLY_CLAN);
        game.until(() -> game.toast(game.game.getString("clan_allied")));
        clanTab(game, hawk);
        tapTab(game, ALLIES);
        game.until(() -> shows(game.window(), "[BAT] Bat Cave"));
        assertEquals(List.of("BAT"), locked(() -> hawks.allies.stream().map(c -> c.name).toList()));
    }

    @Test
    void aBuildingIsPlacedNearTheHeroThenUpgradedAndKeepsItems() throws Exception {
        Clan beavers = new Clan("DAM", "Dam Builders");
        beavers.gold = 250;
        Account beaver = hero("beaver", 5, beavers, 2);
        // where the view is centred on the hero, with room around it
        locked(() -> beaver.hero.position = V2d.add(server.world.maps.get(0).spawn(), new V2d(0, 12)));
        Player game = clanTab(play(beaver), beaver);
        tapTab(game, BUILD);
        // the grid draws each building type with its entity's texture
        Predicate<Playable> buildButton = p -> p instanceof Button && p.getSpriteModel().getTextureInfo() != null
                && "clan_buildings".equals(p.getSpriteModel().getTextureInfo().getPack().getName());
        game.until(() -> all(game.window(), buildButton).size() == ClanHandler.TYPES.size());
        game.tap(() -> all(game.window(), buildButton).get(0));
        game.until(() -> shows(game.popup(), "Storehouse"));
        game.tap(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, 2));
        Layer foreground = game.on(() -> game.ctx().getLayerManager().getForegroundLayer());
        // the hero's own tile is taken: the field moves next to it and may be built on
        game.until(() -> button(foreground, CommonPack.UI_CONTROLLS, 0) != null);
        // a tap far from the hero is refused: the field offers only to cancel
        game.tapTile(V2d.add(beaver.hero.position, new V2d(0, -ClanHandler.BUILD_RANGE - 3)));
        game.until(() -> find(foreground, frame(CommonPack.BUILD_FIELD, 1)) != null && button(foreground, CommonPack.UI_CONTROLLS, 0) == null);
        game.tapTile(V2d.add(beaver.hero.position, new V2d(3, 0)));
        game.tap(() -> button(foreground, CommonPack.UI_CONTROLLS, 0));
        game.until(() -> building(beaver) != null && view(game, building(beaver).uniqueId) != null);
        assertEquals(150, (long) locked(() -> beavers.gold));

        // the upgrade to level 2 costs 100, and the storehouse keeps 8 items, here the cap a new
        // hero carries
        choose(game, game.on(() -> view(game, building(beaver).uniqueId)), Category.UPGRADE);
        game.tap(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, 2));
        game.until(() -> game.toast(game.game.getString("building_upgraded")));
        assertEquals(50, (long) locked(() -> beavers.gold));
        choose(game, game.on(() -> view(game, building(beaver).uniqueId)), Category.BUILDING_STORAGE);
        game.until(() -> shows(game.window(), "0/8"));
        Button take;
        Playable stored;
        // the server answers the store only once the stored cap's description is open
        synchronized (server.world) {
            game.tap(describe(game, RpgCategory.STORE_ITEM));
            take = describe(game, RpgCategory.TAKE_ITEM);
            stored = game.on(() -> cap(game));
        }
        // its answer draws the storage again; the description's button, where still shown, moves nothing
        game.until(() -> cap(game) != stored);
        if (game.on(() -> find(game.popup(), p -> p == take) != null))
            game.tap(take);
        game.until(() -> locked(() -> !beaver.backpack.contains(CAP)) && shows(game.window(), "1/8"));
        game.tap(describe(game, RpgCategory.TAKE_ITEM));
        game.until(() -> locked(() -> beaver.backpack.contains(CAP)) && shows(game.window(), "0/8"));
    }

    private static Playable cap(Player game) throws Exception {
        return find(game.window(), p -> p instanceof ItemView && ((ItemView) p).getItem().getId() == CAP);
    }

    /**
     * Taps the cap; the action button of the description the game shows for it.
     */
    private static Button describe(Player game, int action) throws Exception {
        game.tap(() -> cap(game));
        game.until(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, action) != null);
        return game.on(() -> button(game.popup(), CommonPack.ACTION_BUTTONS, action));
    }
}
