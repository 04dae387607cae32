package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.StandIn.play;
import static com.fenrivo.mmo.standin.StandIn.popup;
import static com.fenrivo.mmo.standin.StandIn.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 55-60 against the stand-in, from the clan tab of the MMO interface's back window and the
 * context menus of heroes and buildings. Each test has its own clans and heroes, on a free row
 * of the first map.
 */
class ClanJobsTest {
    private static final int CAP = 2, INFO = 1, BUILD = 2, ALLIES = 3;
    private static StandInServer server;
    private static int spots;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    /**
     * A new hero of that level on a free spot, in the clan at that rank (no clan when null).
     */
    private static Account hero(String login, int level, Clan clan, int rank) {
        return locked(() -> {
            Account account = server.world.register(login, "pw", null, null);
            account.level = level;
            V2d size = server.world.maps.get(0).size();
            account.hero.position = new V2d(4 + 6 * spots++, size.getY() - 8);
            if (clan != null) {
                account.clan = clan;
                clan.members.add(login);
                clan.ranks.put(login, rank);
            }
            return account;
        });
    }

    private static void all(Playable root, Predicate<Playable> match, List<Playable> found) {
        for (Playable p : root.getContainedPlayables()) {
            if (match.test(p)) found.add(p);
            all(p, match, found);
        }
    }

    private static List<Playable> all(Playable root, Predicate<Playable> match) {
        ArrayList<Playable> found = new ArrayList<>();
        all(root, match, found);
        return found;
    }

    private static Predicate<Playable> frame(CommonPack pack, int frame) {
        return p -> p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == pack
                && (frame < 0 || p.getSpriteModel().getTextureInfo().getPosition() == frame);
    }

    private static Playable drawn(Playable root, CommonPack pack, int frame) {
        return all(root, frame(pack, frame)).stream().findFirst().orElse(null);
    }

    private static Button button(Layer layer, CommonPack pack, int frame) {
        Playable drawn = drawn(layer, pack, frame);
        return drawn instanceof Button b ? b : null;
    }

    private static boolean shows(Playable root, String text) {
        return !all(root, p -> p instanceof TextLabel l && text.equals(l.getText())).isEmpty();
    }

    /**
     * The clan tab as the player opens it: the inventory key, then the tab's button.
     */
    private static StandIn.Game clanTab(Account account) throws InterruptedException {
        StandIn.Game game = play(account);
        game.scenario.keyTyped('i');
        Playable tab = all(window(game), p -> p instanceof Button && !p.getContainedPlayables().isEmpty()
                && frame(CommonPack.TAB_ICONS, 2).test(p.getContainedPlayables().get(0))).get(0);
        ((Button) tab).trigger();
        Clan clan = locked(() -> account.clan);
        List<String> members = locked(() -> clan == null ? List.of() : List.copyOf(clan.members));
        // the tab shows the last clan it knew until the server's answer comes
        game.runUntil(() -> clan == null ? !all(window(game), p -> p instanceof TextButton).isEmpty()
                : shows(window(game), "clan [" + clan.name + "] " + clan.fullName) && members.stream().allMatch(m -> shows(window(game), m)));
        return game;
    }

    /**
     * The ranks the members view shows, in the members' order.
     */
    private static List<Integer> ranks(StandIn.Game game) {
        return all(window(game), frame(CommonPack.RANKS, -1)).stream().map(p -> p.getSpriteModel().getTextureInfo().getPosition()).toList();
    }

    private static EntityView view(StandIn.Game game, int uniqueId) {
        return (EntityView) all(game.ctx.getLayerManager().getUnitsLayer(), p -> p instanceof EntityView e && e.getUniqueId() == uniqueId)
                .stream().findFirst().orElse(null);
    }

    private static WorldEntity building(Account account) {
        return locked(() -> server.world.entitiesOn(account.hero.mapName).stream()
                .filter(e -> e.type == ClanHandler.STOREHOUSE
                        && Math.abs(e.position.getX() - account.hero.position.getX()) <= ClanHandler.BUILD_RANGE
                        && Math.abs(e.position.getY() - account.hero.position.getY()) <= ClanHandler.BUILD_RANGE)
                .findFirst().orElse(null));
    }

    /**
     * A tap on the middle of a tile of the map, at a place of the screen where no HUD control is.
     */
    private static void tapMap(StandIn.Game game, V2d tile) {
        int size = ClientGS.settings.TILE_SIZE;
        V2d at = V2d.add(V2d.mul(tile, size), size / 2);
        game.scenario.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, new V2d(540, 1100), at));
    }

    @Test
    void aPlayerOfLevelEnoughCreatesAClanUnderAFreeName() throws Exception {
        StandIn.Game low = clanTab(hero("kitten", 1, null, 0));
        ((Button) all(window(low), p -> p instanceof TextButton).get(0)).trigger();
        assertTrue(low.notes.contains("create_clan_level_limit"));
        low.scenario.release();

        Account lynx = hero("lynx", server.world.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE, null, 0);
        StandIn.Game game = clanTab(lynx);
        Button create = (Button) all(window(game), p -> p instanceof TextButton).get(0);
        // a short name over 4 letters asks again; a taken one is refused
        game.typed.addAll(List.of("LYNXES", "WLF", "Wolves"));
        create.trigger();
        game.runUntil(() -> game.notes.contains("clan_name_taken"));
        assertNull(locked(() -> lynx.clan));
        game.typed.addAll(List.of("LYNX", "Lynx Lodge"));
        create.trigger();
        game.runUntil(() -> shows(window(game), "clan [LYNX] Lynx Lodge"));
        assertEquals(List.of(server.world.settings.CLAN_RANKS.size() - 1), ranks(game));
        assertEquals("Lynx Lodge", locked(() -> lynx.clan.fullName));
        game.scenario.release();
    }

    @Test
    void theLeaderTakesPlayersInAndChangesTheRanksOfOthers() throws Exception {
        Clan owls = new Clan("OWL", "Owl Nest");
        Account boss = hero("owlboss", 5, owls, 2);
        hero("owlet", 1, owls, 0);
        Account mouse = hero("mouse", 1, null, 0);
        locked(() -> mouse.hero.position = V2d.add(boss.hero.position, new V2d(1, 0)));
        StandIn.Game game = clanTab(boss);
        assertEquals(List.of(2, 0), ranks(game));
        ShopJobsTest.command(game, mouse.hero, Category.ADD_TO_CLAN);
        game.runUntil(() -> ranks(game).equals(List.of(2, 0, 0)));
        assertTrue(shows(window(game), "mouse"));
        assertTrue(game.notes.contains("clan_member_added"));
        // the rank button moves a member to the next rank; the leader's own rank stays
        ((Button) all(window(game), frame(CommonPack.RANKS, -1)).get(1)).trigger();
        game.runUntil(() -> ranks(game).equals(List.of(2, 1, 0)));
        button(window(game), CommonPack.RANKS, 2).trigger();
        game.runUntil(() -> game.notes.contains("clan_no_right"));
        assertEquals(2, (int) locked(() -> owls.rank("owlboss")));
        game.scenario.release();

        // a member who does not lead may not either
        StandIn.Game owlet = clanTab(server.world.accounts.get("owlet"));
        button(window(owlet), CommonPack.RANKS, 0).trigger();
        owlet.runUntil(() -> owlet.notes.contains("clan_no_right"));
        assertEquals(0, (int) locked(() -> owls.rank("mouse")));
        owlet.scenario.release();
    }

    @Test
    void theInfoTabShowsGoldAndAnnouncementAndSendsClanMessages() throws Exception {
        Clan foxes = new Clan("FOX", "Fox Den");
        foxes.gold = 60;
        foxes.announcement = "Stay sly.";
        Account fox = hero("fox", 5, foxes, 1);
        StandIn.Game game = clanTab(fox);
        button(window(game), CommonPack.CLAN_TABS, INFO).trigger();
        game.runUntil(() -> shows(window(game), "Stay sly."));
        assertEquals("60", ShopJobsTest.goldShown(game));

        game.typed.add("40");
        button(window(game), CommonPack.UI_CONTROLLS, 20).trigger();
        game.runUntil(() -> ShopJobsTest.goldShown(game).equals("100"));
        assertEquals(60, (long) locked(() -> fox.gold));
        game.typed.add("1000");
        button(window(game), CommonPack.UI_CONTROLLS, 20).trigger();
        game.runUntil(() -> game.notes.contains("NOT_ENOUGH_MONEY"));
        assertEquals(100, (long) locked(() -> foxes.gold));

        game.typed.add("Hunt at night");
        button(window(game), CommonPack.UI_CONTROLLS, 21).trigger();
        game.runUntil(() -> shows(window(game), "Hunt at night"));
        game.typed.add("hello den");
        button(window(game), CommonPack.UI_CONTROLLS, 19).trigger();
        game.runUntil(() -> shows(game.ctx.getLayerManager().getHudLayer(), "fox: [FOX] hello den"));
        game.scenario.release();

        // a rank without "announce" has no announcement button, and the command is refused
        StandIn.Game cub = clanTab(hero("cub", 1, foxes, 0));
        button(window(cub), CommonPack.CLAN_TABS, INFO).trigger();
        cub.runUntil(() -> shows(window(cub), "Hunt at night"));
        assertNull(button(window(cub), CommonPack.UI_CONTROLLS, 21));
        cub.scenario.sendPacket(new MMONetwork.PacketChatMsg("/anno mine now"));
        cub.runUntil(() -> cub.notes.contains("clan_no_right"));
        assertEquals("Hunt at night", locked(() -> foxes.announcement));
        cub.scenario.release();
    }

    @Test
    void theLeaderAlliesWithTheClanOfAnotherPlayer() throws Exception {
        Clan hawks = new Clan("HAWK", "Hawk Eyrie");
        Clan bats = new Clan("BAT", "Bat Cave");
        Account hawk = hero("hawk", 5, hawks, 2);
        Account bat = hero("bat", 5, bats, 0);
        locked(() -> bat.hero.position = V2d.add(hawk.hero.position, new V2d(0, 1)));
        StandIn.Game game = clanTab(hawk);
        button(window(game), CommonPack.CLAN_TABS, ALLIES).trigger();
        game.runUntil(() -> shows(window(game), "clan [HAWK] Hawk Eyrie"));
        ShopJobsTest.command(game, bat.hero, Category.ALLY_CLAN);
        game.runUntil(() -> game.notes.contains("clan_allied"));
        button(window(game), CommonPack.CLAN_TABS, ALLIES).trigger();
        game.runUntil(() -> shows(window(game), "[BAT] Bat Cave"));
        // allied once, the menu no longer offers it
        EntityView batView = view(game, bat.hero.uniqueId);
        game.scenario.getContextMenu(batView);
        game.runUntil(() -> !batView.getContextButtons().isEmpty());
        assertTrue(batView.getContextButtons().stream().noneMatch(b -> b.getSpriteModel().getTextureInfo().getPosition() == Category.ALLY_CLAN));
        assertEquals(List.of(hawks), locked(() -> List.copyOf(bats.allies)));
        game.scenario.release();
    }

    @Test
    void aBuildingIsPlacedOnFreeGroundNearTheHeroThenUpgraded() throws Exception {
        Clan beavers = new Clan("DAM", "Dam Builders");
        beavers.gold = 250;
        Account beaver = hero("beaver", 5, beavers, 2);
        StandIn.Game game = clanTab(beaver);
        button(window(game), CommonPack.CLAN_TABS, BUILD).trigger();
        // the grid draws each building type with its entity's texture
        Predicate<Playable> buildButton = p -> p instanceof Button b && b.getSpriteModel().getTextureInfo() != null
                && "clan_buildings".equals(b.getSpriteModel().getTextureInfo().getPack().getName());
        game.runUntil(() -> all(window(game), buildButton).size() == ClanHandler.TYPES.size());
        ((Button) all(window(game), buildButton).get(0)).trigger();
        game.runUntil(() -> shows(popup(game), "Storehouse"));
        button(popup(game), CommonPack.ACTION_BUTTONS, 2).trigger();
        Layer foreground = game.ctx.getLayerManager().getForegroundLayer();
        // the hero's own tile is taken: the field moves next to it and may be built on
        game.runUntil(() -> button(foreground, CommonPack.UI_CONTROLLS, 0) != null);
        // a tap far from the hero is refused: the field offers only to cancel
        tapMap(game, V2d.add(beaver.hero.position, new V2d(0, -ClanHandler.BUILD_RANGE - 3)));
        game.runUntil(() -> drawn(foreground, CommonPack.BUILD_FIELD, 1) != null);
        assertNull(button(foreground, CommonPack.UI_CONTROLLS, 0));
        tapMap(game, V2d.add(beaver.hero.position, new V2d(3, 0)));
        game.runUntil(() -> button(foreground, CommonPack.UI_CONTROLLS, 0) != null);
        button(foreground, CommonPack.UI_CONTROLLS, 0).trigger();
        game.runUntil(() -> building(beaver) != null && view(game, building(beaver).uniqueId) != null);
        assertEquals(150, (long) locked(() -> beavers.gold));

        // the upgrade costs 100 for level 2; level 3 costs 200, more than the clan has left
        ShopJobsTest.command(game, building(beaver), Category.UPGRADE);
        game.runUntil(() -> button(popup(game), CommonPack.ACTION_BUTTONS, 2) != null);
        button(popup(game), CommonPack.ACTION_BUTTONS, 2).trigger();
        game.runUntil(() -> game.notes.contains("building_upgraded"));
        ShopJobsTest.command(game, building(beaver), Category.UPGRADE);
        game.runUntil(() -> shows(popup(game), "Storehouse(2)"));
        button(popup(game), CommonPack.ACTION_BUTTONS, 2).trigger();
        game.runUntil(() -> game.notes.contains("NOT_ENOUGH_MONEY"));
        assertEquals(50, (long) locked(() -> beavers.gold));
        game.scenario.release();

        // a rank without "build" sees the window without its button
        StandIn.Game kit = clanTab(hero("kit", 1, beavers, 1));
        kit.scenario.sendPacket(new MMONetwork.PacketNewClanBuildingInfo(ClanHandler.STOREHOUSE));
        kit.runUntil(() -> shows(popup(kit), "Storehouse"));
        assertNull(button(popup(kit), CommonPack.ACTION_BUTTONS, 2));
        kit.scenario.release();
    }

    @Test
    void theStorehouseKeepsItemsWhileTheHeroStaysBy() throws Exception {
        Clan moles = new Clan("MOLE", "Mole Hill");
        moles.gold = 100;
        Account mole = hero("mole", 5, moles, 2);
        locked(() -> {
            mole.backpack.clear();
            mole.backpack.add(CAP);
            return null;
        });
        StandIn.Game game = play(mole);
        V2d place = V2d.add(mole.hero.position, new V2d(1, 0));
        game.scenario.sendPacket(new MMONetwork.PacketClanBuild(ClanHandler.STOREHOUSE, place));
        game.runUntil(() -> building(mole) != null && view(game, building(mole).uniqueId) != null);
        ShopJobsTest.command(game, building(mole), Category.BUILDING_STORAGE);
        game.runUntil(() -> shows(window(game), "0/4"));
        ShopJobsTest.tapItem(game, (ItemView) all(window(game), p -> p instanceof ItemView v && v.getItem().getId() == CAP).get(0), RpgCategory.STORE_ITEM);
        game.runUntil(() -> locked(() -> !mole.backpack.contains(CAP)));
        assertTrue(shows(window(game), "1/4"));
        ShopJobsTest.tapItem(game, (ItemView) all(window(game), p -> p instanceof ItemView v && v.getItem().getId() == CAP).get(0), RpgCategory.TAKE_ITEM);
        game.runUntil(() -> locked(() -> mole.backpack.contains(CAP)) && shows(window(game), "0/4"));

        // once the hero has walked off, TAKE drops the item at its feet again
        locked(() -> mole.hero.position = V2d.add(mole.hero.position, new V2d(0, 1)));
        int index = locked(() -> mole.backpack.indexOf(CAP));
        game.scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), CAP, index, -1));
        game.runUntil(() -> locked(() -> !mole.backpack.contains(CAP)));
        assertTrue(locked(() -> server.items.hero(mole).loot.stream().anyMatch(l -> l.itemId() == CAP)));
        game.scenario.release();
    }
}
