package com.fenrivo.mmo.standin;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.play;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static com.fenrivo.mmo.standin.WorldJobsTest.choose;
import static com.fenrivo.mmo.standin.WorldJobsTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 30-36 in the game's window: the chat (lines and local commands, expanding it, translating,
 * ignoring and reporting a line, unread messages) and the back panel's friends, quest log and info
 * tabs, with the quest markers. A second player plays in the second window.
 */
@ExtendWith(Player.class)
class SocialJobsTest {

    private static Account register(String login) {
        return locked(() -> server.world.register(login, "pw", null, null));
    }

    /**
     * The chat lines shown, top down; read on the render thread.
     */
    private static List<String> chat(Player game) throws Exception {
        // Any label holding ": " counts as a line, player or system; labels with null text are
        // skipped before contains is called.
        return all(game.hud(), p -> p instanceof TextLabel l && l.getText() != null && l.getText().contains(": "))
                .stream().map(p -> ((TextLabel) p).getText()).toList();
    }

    /**
     * The chat button, then the text typed into the input it opens.
     */
    private static void say(Player game, String text) throws Exception {
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 1));
        game.type(text);
        game.key(Input.Keys.ENTER);
    }

    /**
     * The key pressed while Control is held, as the window's input reports a held key.
     */
    private static void control(Player game, int keycode) throws Exception {
        // The private pressedKeys array of libGDX's AbstractInput is set through reflection, so
        // the window's input reports Control as held.
        Field pressed = AbstractInput.class.getDeclaredField("pressedKeys");
        pressed.setAccessible(true);
        // Control is raised on the render thread just before the key and lowered just after. Left
        // raised, later keys would be read as Control shortcuts.
        game.on(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.CONTROL_LEFT] = true);
        game.key(keycode);
        game.on(() -> ((boolean[]) pressed.get(Gdx.input))[Input.Keys.CONTROL_LEFT] = false);
    }

    /**
     * The inventory key opens the back panel, then the tab's icon.
     */
    private static void tab(Player game, int tab) throws Exception {
        // The inventory key also closes the panel, as the friends test uses it, so it is pressed
        // only while no window is open.
        if (game.on(() -> game.window().getContainedPlayables().isEmpty()))
            game.type("i");
        game.tap(() -> find(game.window(), frame(CommonPack.TAB_ICONS, tab)));
    }

    @Test
    void chatLinesReachTheMapWhileLocalCommandsStayLocal() throws Exception {
        Account talker = register("talker");
        Player game = play(talker), other = play(register("hearer"));
        say(game, "hello all");
        // The line has to reach the other window before the sender's own echo is checked.
        other.until(() -> chat(other).contains("talker: hello all"));
        game.until(() -> chat(game).contains("talker: hello all"));
        // /disconnect closes the connection and the server never hears it
        say(game, "/disconnect");
        // No session left for the account shows that the connection was closed.
        game.until(() -> locked(() -> server.sessionOf(talker)) == null);
    }

    @Test
    void pastingIntoTheChatTakesTheClipboardUnderTheTypingRules() throws Exception {
        Player game = play(register("paster"));
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 1));
        game.type("lost");
        // nothing was copied yet, so the clipboard is empty: the paste empties the input
        control(game, Input.Keys.V);
        game.type("kept");
        game.key(Input.Keys.ENTER);
        game.until(() -> chat(game).contains("paster: kept"));
        // a text copied elsewhere is cut to the length that typing allows; copying gives it back
        String copied = "x".repeat(200);
        // The clipboard is set on the render thread; null is returned only to satisfy on().
        game.on(() -> {
            Gdx.app.getClipboard().setContents(copied);
            return null;
        });
        game.tap(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 1));
        control(game, Input.Keys.V);
        control(game, Input.Keys.C);
        assertEquals(copied.substring(0, ClientGS.settings.TEXT_INPUT_MAX_LENGTH), game.on(() -> Gdx.app.getClipboard().getContents()));
    }

    @Test
    void aLongPressOnTheChatButtonExpandsTheChatAndAnotherFoldsIt() throws Exception {
        Player game = play(register("reader")), other = play(register("writer"));
        for (int i = 1; i <= 6; i++)
            say(other, "line " + i);
        game.until(() -> chat(game).contains("writer: line 6"));
        // Folded, the chat shows the four newest of six lines, 3 to 6, oldest first.
        List<String> four = List.of("writer: line 3", "writer: line 4", "writer: line 5", "writer: line 6");
        assertEquals(four, game.on(() -> chat(game)));
        game.longPress(game.on(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 1)));
        game.until(() -> chat(game).size() == 6 && chat(game).get(0).equals("writer: line 1"));
        game.longPress(game.on(() -> button(game.hud(), CommonPack.MAIN_BUTTONS, 1)));
        game.until(() -> chat(game).equals(four));
    }

    @Test
    void aLineIsTranslatedIgnoredAndReported() throws Exception {
        Player game = play(register("critic")), other = play(register("shouter"));
        String line = "shouter: Hallo freund, wo ist Bob";
        say(other, "Hallo freund, wo ist Bob");
        game.until(() -> chat(game).contains(line));
        // word by word into the player's language; words the glossary lacks stay
        game.lineMenu(line, "translate");
        game.until(() -> chat(game).contains("shouter: Hello friend, where is Bob"));
        game.lineMenu(line, "report");
        game.until(() -> chat(game).contains("*: Your report about shouter was sent."));
        // Reports are stored as "reporter about author: original text", untranslated.
        assertTrue(locked(() -> server.chat.reports.contains("critic about shouter: Hallo freund, wo ist Bob")));
        game.lineMenu(line, "ignore");
        game.until(() -> chat(game).contains("*: You no longer see what shouter writes."));
        say(other, "anyone?");
        other.until(() -> chat(other).contains("shouter: anyone?"));
        // The window runs for a while, so the ignored line would have shown had it been delivered.
        game.pump(200);
        assertFalse(game.on(() -> chat(game).contains("shouter: anyone?")));
    }

    @Test
    void messagesForAnAbsentPlayerWaitAndTheNotifyButtonReadsThemOneATap() throws Exception {
        Account absent = register("absent");
        Player game = play(register("sender"));
        say(game, "/w absent see you");
        say(game, "/w absent bring wood");
        // the line is wrapped at the window's width
        game.until(() -> chat(game).contains("*: absent is away; the message waits for the"));
        Player other = play(absent);
        Predicate<Playable> notify = frame(CommonPack.MAIN_BUTTONS, 4);
        // The button counts the two waiting messages; each tap shows the oldest one left, and
        // after the last tap the button is gone.
        other.until(() -> find(other.hud(), notify) instanceof CountButton b && b.getCount() == 2);
        other.tap(() -> find(other.hud(), notify));
        other.until(() -> chat(other).contains("sender: see you"));
        other.tap(() -> find(other.hud(), notify));
        other.until(() -> chat(other).contains("sender: bring wood") && find(other.hud(), notify) == null);
    }

    @Test
    void friendsAreAddedAndRemovedFromTheMenuAndListedInTheirTab() throws Exception {
        Account first = register("pal1"), second = register("pal2");
        Player game = play(register("social"));
        choose(game, game.on(() -> view(game, first.hero.uniqueId)), Category.ADD_FRIEND);
        game.until(() -> chat(game).contains("*: pal1 is your friend now."));
        choose(game, game.on(() -> view(game, second.hero.uniqueId)), Category.ADD_FRIEND);
        game.until(() -> chat(game).contains("*: pal2 is your friend now."));
        tab(game, 1);
        game.until(() -> shows(game.window(), "pal1") && shows(game.window(), "pal2"));
        // The panel is closed so that the other hero's view can be tapped in the world.
        game.type("i");
        // removing asks first
        choose(game, game.on(() -> view(game, first.hero.uniqueId)), Category.REMOVE_FRIEND);
        // Removing a friend opens a confirmation popup, whose control 0 is waited for and then
        // tapped.
        game.until(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 0) != null);
        game.tap(() -> button(game.popup(), CommonPack.UI_CONTROLLS, 0));
        game.until(() -> chat(game).contains("*: pal1 is no longer your friend."));
        tab(game, 1);
        game.until(() -> shows(game.window(), "pal2") && !shows(game.window(), "pal1"));
    }

    @Test
    void theQuestLogListsTheQuestsAndMarkersStayOnTheirTargets() throws Exception {
        Account seeker = register("seeker"), prey = register("prey");
        // The test owns this list and changes it only under the lock, while the server's supplier
        // hands out a copy on each call.
        ArrayList<StandInServer.Quest> quests = new ArrayList<>();
        locked(() -> {
            // Only the seeker gets quests; every other account gets an empty list.
            server.quests(account -> account == seeker ? List.copyOf(quests) : List.of());
            return null;
        });
        Player game = play(seeker);
        tab(game, 5);
        game.until(() -> shows(game.window(), "You have no quests."));
        locked(() -> quests.add(new StandInServer.Quest("Find prey and bring img:item_1 back.", prey.hero)));
        V2d at = locked(() -> prey.hero.position);
        Predicate<Playable> marker = frame(CommonPack.QUEST_ICONS, SocialHandler.MARKER);
        // one tile above the target's tile centre
        game.until(() -> all(game.ctx().getLayerManager().getForegroundLayer(), marker).stream().map(p -> p.getSpriteModel().getPosition().toV2d())
                .toList().equals(List.of(new V2d(at.getX() * 32 + 16, at.getY() * 32 + 48))));
        tab(game, 5);
        game.until(() -> shows(game.window(), "Find prey and bring"));
        assertEquals(1, game.on(() -> all(game.window(), p -> p instanceof ItemView v && v.getItem().getId() == 1).size()));
        // the marker follows its target and goes with the quest
        locked(() -> prey.hero.position = V2d.add(at, new V2d(0, 3)));
        game.until(() -> all(game.ctx().getLayerManager().getForegroundLayer(), marker).stream().map(p -> p.getSpriteModel().getPosition().toV2d())
                .toList().equals(List.of(new V2d(at.getX() * 32 + 16, at.getY() * 32 + 144))));
        locked(() -> {
            quests.clear();
            return null;
        });
        // Once the list is cleared the next quest list has nothing, and the marker has to leave
        // the foreground layer.
        game.until(() -> all(game.ctx().getLayerManager().getForegroundLayer(), marker).isEmpty());
    }

    @Test
    void theInfoTabShowsThePlayersState() throws Exception {
        Account account = register("infoer");
        // The level is set before login, so the info tab shows 3.
        locked(() -> account.level = 3);
        Player game = play(account);
        tab(game, 4);
        game.until(() -> shows(game.window(), "Name: infoer\nLevel: 3\n") && shows(game.window(), "Online"));
    }
}
