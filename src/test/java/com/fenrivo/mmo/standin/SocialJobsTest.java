package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.standin.StandIn.all;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.StandIn.play;
import static com.fenrivo.mmo.standin.StandIn.hud;
import static com.fenrivo.mmo.standin.StandIn.popup;
import static com.fenrivo.mmo.standin.StandIn.pump;
import static com.fenrivo.mmo.standin.StandIn.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 30-36: the chat (lines and local commands, expanding it, translating, ignoring and
 * reporting a line, unread messages) and the back panel's friends, quest log and info tabs, with
 * the quest markers, driven through the FT HUD.
 */
class SocialJobsTest {
    private static StandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = StandIn.start();
    }

    private static Account register(String login) {
        return locked(() -> server.world.register(login, "pw", null, null));
    }

    private static boolean shows(Playable p, CommonPack pack, int frame) {
        return p.getSpriteModel() != null && p.getSpriteModel().getTextureInfo() != null
                && p.getSpriteModel().getTextureInfo().getPack() == pack && p.getSpriteModel().getTextureInfo().getPosition() == frame;
    }

    private static Playable drawn(Layer layer, CommonPack pack, int frame) {
        return all(layer, p -> shows(p, pack, frame)).stream().findFirst().orElse(null);
    }

    private static List<String> texts(Playable root) {
        return all(root, p -> p instanceof TextLabel l && l.getText() != null).stream().map(p -> ((TextLabel) p).getText()).toList();
    }

    /**
     * The chat lines shown, top down.
     */
    private static List<String> chat(StandIn.Game game) {
        return texts(hud(game)).stream().filter(t -> t.contains(": ")).toList();
    }

    private static Button chatButton(StandIn.Game game) {
        return (Button) drawn(hud(game), CommonPack.MAIN_BUTTONS, 1);
    }

    /**
     * The chat button, then the text typed into the input it opens.
     */
    private static void say(StandIn.Game game, String text) {
        game.typed.add(text);
        chatButton(game).trigger();
    }

    /**
     * Taps a chat line, then the button of the menu it opens; ignore and report ask first.
     */
    private static void lineMenu(StandIn.Game game, String line, String button) {
        TextLabel label = (TextLabel) all(hud(game), p -> p instanceof TextLabel l && line.equals(l.getText())).get(0);
        // the size the text is drawn at; nothing is drawn here
        label.getSpriteModel().setRequestedSize(new V2d(600, 40));
        label.onEvent(new UIEvent(GameEvent.SINGLE_CLICK, V2d.add(label.getSpriteModel().getPosition().toV2d(), new V2d(10, -20)), null));
        ((Button) all(popup(game), p -> p instanceof TextButton && texts(p).contains(button)).get(0)).trigger();
        if (!button.equals("translate")) {
            ((Button) drawn(popup(game), CommonPack.UI_CONTROLLS, 0)).trigger();
        }
    }

    /**
     * Taps the entity, then the command in the menu the server sends.
     */
    private static void command(StandIn.Game game, WorldEntity entity, int command) throws InterruptedException {
        EntityView view = (EntityView) all(game.ctx.getLayerManager().getUnitsLayer(),
                p -> p instanceof EntityView e && e.getUniqueId() == entity.uniqueId).get(0);
        game.scenario.getContextMenu(view);
        Predicate<Button> wanted = b -> b.getSpriteModel().getTextureInfo().getPosition() == command;
        game.runUntil(() -> view.getContextButtons().stream().anyMatch(wanted));
        view.getContextButtons().stream().filter(wanted).findFirst().get().trigger();
    }

    /**
     * The inventory key opens the back panel, then the tab's button.
     */
    private static void tab(StandIn.Game game, int tab) {
        if (window(game).getContainedPlayables().isEmpty()) {
            game.scenario.keyTyped('i');
        }
        ((Button) all(window(game), p -> p instanceof Button && !p.getContainedPlayables().isEmpty()
                && shows(p.getContainedPlayables().get(0), CommonPack.TAB_ICONS, tab)).get(0)).trigger();
    }

    @Test
    void chatLinesReachTheMapWhileLocalCommandsStayLocal() throws Exception {
        Account talker = register("talker");
        StandIn.Game game = play(talker), other = play(register("hearer"));
        say(game, "hello all");
        other.runUntil(() -> chat(other).contains("talker: hello all"));
        game.runUntil(() -> chat(game).contains("talker: hello all"));
        say(game, "/dance");
        game.runUntil(() -> chat(game).contains("*: Unknown command /dance"));
        // /disconnect closes the connection and the server never hears it
        say(game, "/disconnect");
        game.runUntil(() -> locked(() -> server.sessionOf(talker)) == null);
        pump(other, 200);
        assertEquals(List.of("talker: hello all"), chat(other));
        other.scenario.release();
        game.scenario.release();
    }

    @Test
    void aLongPressOnTheChatButtonExpandsTheChatAndAnotherFoldsIt() throws Exception {
        StandIn.Game game = play(register("reader")), other = play(register("writer"));
        for (int i = 1; i <= 6; i++) {
            say(other, "line " + i);
        }
        game.runUntil(() -> chat(game).contains("writer: line 6"));
        assertEquals(List.of("writer: line 3", "writer: line 4", "writer: line 5", "writer: line 6"), chat(game));
        Button button = chatButton(game);
        UIEvent longPress = new UIEvent(GameEvent.LONG_CLICK, button.getSpriteModel().getPosition().toV2d(), null);
        button.onEvent(longPress);
        assertEquals(6, chat(game).size());
        assertEquals("writer: line 1", chat(game).get(0));
        button.onEvent(longPress);
        assertEquals(List.of("writer: line 3", "writer: line 4", "writer: line 5", "writer: line 6"), chat(game));
        other.scenario.release();
        game.scenario.release();
    }

    @Test
    void aLineIsTranslatedIgnoredAndReported() throws Exception {
        StandIn.Game game = play(register("critic")), other = play(register("shouter"));
        say(other, "Hallo freund, wo ist Bob");
        game.runUntil(() -> chat(game).contains("shouter: Hallo freund, wo ist Bob"));
        // word by word into the player's language; words the glossary lacks stay
        lineMenu(game, "shouter: Hallo freund, wo ist Bob", "translate");
        game.runUntil(() -> chat(game).contains("shouter: Hello friend, where is Bob"));

        lineMenu(game, "shouter: Hallo freund, wo ist Bob", "report");
        game.runUntil(() -> chat(game).contains("*: Your report about shouter was sent."));
        assertTrue(locked(() -> server.chat.reports.contains("critic about shouter: Hallo freund, wo ist Bob")));

        lineMenu(game, "shouter: Hallo freund, wo ist Bob", "ignore");
        game.runUntil(() -> chat(game).contains("*: You no longer see what shouter writes."));
        say(other, "anyone?");
        say(other, "/w critic psst");
        other.runUntil(() -> chat(other).contains("shouter: (critic) psst"));
        pump(game, 200);
        assertFalse(chat(game).stream().anyMatch(l -> l.contains("anyone?") || l.contains("psst")));
        // ignoring again undoes it
        say(game, "/ignore shouter");
        game.runUntil(() -> chat(game).contains("*: You see what shouter writes again."));
        say(other, "back");
        game.runUntil(() -> chat(game).contains("shouter: back"));
        other.scenario.release();
        game.scenario.release();
    }

    @Test
    void messagesForAnAbsentPlayerWaitAndTheNotifyButtonReadsThemOneAClick() throws Exception {
        Account absent = register("absent");
        StandIn.Game game = play(register("sender"));
        say(game, "/w nobody hi");
        game.runUntil(() -> chat(game).contains("*: No player is called nobody"));
        say(game, "/w absent");
        game.runUntil(() -> chat(game).contains("*: Write /w name text"));
        say(game, "/w absent see you");
        say(game, "/w absent bring wood");
        game.runUntil(() -> chat(game).contains("*: absent is away; the message waits for them."));

        StandIn.Game other = play(absent);
        other.runUntil(() -> drawn(hud(other), CommonPack.MAIN_BUTTONS, 4) instanceof CountButton b && b.getCount() == 2);
        CountButton notify = (CountButton) drawn(hud(other), CommonPack.MAIN_BUTTONS, 4);
        notify.trigger();
        other.runUntil(() -> chat(other).contains("sender: see you"));
        notify.trigger();
        other.runUntil(() -> chat(other).contains("sender: bring wood"));
        assertNull(drawn(hud(other), CommonPack.MAIN_BUTTONS, 4));
        // a player who is on hears at once
        say(game, "/w absent thanks");
        other.runUntil(() -> chat(other).contains("sender: thanks"));
        game.runUntil(() -> chat(game).contains("sender: (absent) thanks"));
        other.scenario.release();
        game.scenario.release();
    }

    @Test
    void friendsAreAddedAndRemovedFromTheMenuAndListedInTheirTab() throws Exception {
        Account first = register("pal1"), second = register("pal2");
        StandIn.Game game = play(register("social"));
        command(game, first.hero, Category.ADD_FRIEND);
        game.runUntil(() -> chat(game).contains("*: pal1 is your friend now."));
        command(game, second.hero, Category.ADD_FRIEND);
        game.runUntil(() -> chat(game).contains("*: pal2 is your friend now."));
        // the friend hears of it
        assertEquals(1, locked(() -> server.chat.inbox.get("pal1").size()));
        tab(game, 1);
        game.runUntil(() -> texts(window(game)).containsAll(List.of("pal1", "pal2")));
        game.scenario.closeForeground();

        // removing asks first
        command(game, first.hero, Category.REMOVE_FRIEND);
        ((Button) drawn(popup(game), CommonPack.UI_CONTROLLS, 0)).trigger();
        game.runUntil(() -> chat(game).contains("*: pal1 is no longer your friend."));
        tab(game, 1);
        game.runUntil(() -> texts(window(game)).contains("pal2") && !texts(window(game)).contains("pal1"));
        game.scenario.release();
    }

    @Test
    void theQuestLogListsTheQuestsAndMarkersStayOnTheirTargets() throws Exception {
        Account seeker = register("seeker"), prey = register("prey");
        ArrayList<StandInServer.Quest> quests = new ArrayList<>();
        locked(() -> {
            server.quests(account -> account == seeker ? List.copyOf(quests) : List.of());
            return null;
        });
        StandIn.Game game = play(seeker);
        tab(game, 5);
        game.runUntil(() -> texts(window(game)).contains("You have no quests."));

        locked(() -> quests.add(new StandInServer.Quest("Find prey and bring img:item_1 back.", prey.hero)));
        V2d at = locked(() -> prey.hero.position);
        Layer foreground = game.ctx.getLayerManager().getForegroundLayer();
        Predicate<Playable> marker = p -> p instanceof Icon && shows(p, CommonPack.QUEST_ICONS, SocialHandler.MARKER);
        game.runUntil(() -> all(foreground, marker).size() == 1);
        // one tile above the target's tile centre
        assertEquals(new V2d(at.getX() * 32 + 16, at.getY() * 32 + 48), all(foreground, marker).get(0).getSpriteModel().getPosition().toV2d());
        tab(game, 5);
        game.runUntil(() -> texts(window(game)).stream().anyMatch(t -> t.startsWith("Find prey and bring")));
        assertEquals(1, all(window(game), p -> p instanceof ItemView v && v.getItem().getId() == 1).size());

        // the marker follows its target and goes with the quest
        locked(() -> prey.hero.position = V2d.add(at, new V2d(0, 3)));
        game.runUntil(() -> all(foreground, marker).size() == 1
                && all(foreground, marker).get(0).getSpriteModel().getPosition().getY() == at.getY() * 32 + 48 + 96);
        locked(() -> {
            quests.clear();
            return null;
        });
        game.runUntil(() -> all(foreground, marker).isEmpty());
        game.scenario.release();
    }

    @Test
    void theInfoTabShowsThePlayersState() throws Exception {
        Account account = register("infoer");
        locked(() -> account.level = 3);
        StandIn.Game game = play(account);
        tab(game, 4);
        game.runUntil(() -> texts(window(game)).stream().anyMatch(t -> t.startsWith("Name: infoer\nLevel: 3\n")
                && t.contains("\nFriends: 0\n") && t.endsWith("\nOnline")));
        game.scenario.release();
    }
}
