// Stand-in for the game server's chat, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * The chat: a line goes to the players on the sender's map who do not ignore the sender; a line
 * starting with "/" runs a command of the registry, which other areas add to with chatCommand.
 * Its own commands: /w (a private message, kept unread while the other player is away),
 * /ignore, /report and /translate. Unread messages are counted on the client's notify button and
 * read one a click (PacketMessageNotification).
 */
public class ChatHandler {
    /**
     * The sender id of the stand-in's own lines; no login takes it (logins have no spaces).
     */
    public static final String SYSTEM = "*";
    public static final int SYSTEM_COLOR = 0xffffd040, PRIVATE_COLOR = 0xffff90ff, TRANSLATED_COLOR = 0xff90ff90;
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private final StandInServer server;
    private final World world;
    private final HashMap<String, BiConsumer<Session, String>> commands = new HashMap<>();
    /**
     * Login -> the logins whose lines it does not see.
     */
    final HashMap<String, HashSet<String>> ignored = new HashMap<>();
    /**
     * Login -> unread messages, {from, text}, oldest first.
     */
    final HashMap<String, ArrayDeque<String[]>> inbox = new HashMap<>();
    /**
     * "reporter about: line", for the moderators of a real server.
     */
    final ArrayList<String> reports = new ArrayList<>();
    /**
     * The language codes of standin/translations.txt, and each word's row of translations.
     */
    private final List<String> languages;
    private final HashMap<String, String[]> glossary = new HashMap<>();

    ChatHandler(StandInServer server) throws IOException {
        this.server = server;
        this.world = server.world;
        List<String> lines = World.readLines("standin/translations.txt");
        languages = Arrays.asList(lines.get(0).split("\t"));
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split("\t");
            for (String word : row) {
                glossary.put(word.toLowerCase(Locale.ROOT), row);
            }
        }
        server.on(StandInServer.Port.GAME, MMONetwork.PacketChatMsg.class, this::chat);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketMessageNotification.class, this::readMessage);
        chatCommand("w", this::whisper);
        chatCommand("ignore", this::ignore);
        chatCommand("report", this::report);
        chatCommand("translate", this::translate);
        // a player who comes in learns how many messages wait
        server.onEnter(session -> {
            int count = inbox.getOrDefault(session.account.login, new ArrayDeque<>()).size();
            if (count > 0) {
                session.send(new MMONetwork.PacketMessageNotification(count));
            }
        });
    }

    /**
     * Registers what "/name args" does; it gets the sender and args ("" without any).
     */
    public void chatCommand(String name, BiConsumer<Session, String> command) {
        commands.put(name, command);
    }

    /**
     * A line from the stand-in to one player.
     */
    public static void tell(Session session, String text) {
        session.send(new MMONetwork.PacketChatMsgColored(SYSTEM, text, SYSTEM_COLOR));
    }

    /**
     * Keeps a message for the account and shows the new unread count if its player is on.
     */
    public void message(Account to, String from, String text) {
        ArrayDeque<String[]> messages = inbox.computeIfAbsent(to.login, k -> new ArrayDeque<>());
        messages.add(new String[]{from, text});
        Session session = server.sessionOf(to);
        if (session != null) {
            session.send(new MMONetwork.PacketMessageNotification(messages.size()));
        }
    }

    private void chat(Connection c, MMONetwork.PacketChatMsg p) {
        Session session = server.session(c);
        String text = p.msg == null ? "" : p.msg.trim();
        if (session == null || text.isEmpty()) {
            return;
        }
        if (text.startsWith("/")) {
            String[] parts = text.substring(1).split("\\s+", 2);
            BiConsumer<Session, String> command = commands.get(parts[0]);
            if (command == null) {
                tell(session, "Unknown command /" + parts[0]);
            } else {
                command.accept(session, parts.length > 1 ? parts[1] : "");
            }
            return;
        }
        String login = session.account.login;
        for (Session other : server.sessions()) {
            if (other.account.hero.mapName.equals(session.account.hero.mapName) && !ignores(other.account, login)) {
                other.send(new MMONetwork.PacketChatMsg(login, text));
            }
        }
    }

    boolean ignores(Account account, String login) {
        return ignored.getOrDefault(account.login, new HashSet<>()).contains(login);
    }

    /**
     * "/w player text"; the client writes spaces in the name as '+'.
     */
    private void whisper(Session session, String args) {
        String[] parts = args.split("\\s+", 2);
        String login = session.account.login;
        Account to = world.accounts.get(parts[0].replace('+', ' '));
        if (parts.length < 2 || parts[1].isBlank()) {
            tell(session, "Write /w name text");
        } else if (to == null) {
            tell(session, "No player is called " + parts[0]);
        } else {
            // the sender does not learn that it is ignored
            boolean heard = !ignores(to, login);
            Session toSession = server.sessionOf(to);
            if (toSession != null) {
                if (heard) {
                    toSession.send(new MMONetwork.PacketChatMsgColored(login, parts[1], PRIVATE_COLOR));
                }
                session.send(new MMONetwork.PacketChatMsgColored(login, "(" + to.login + ") " + parts[1], PRIVATE_COLOR));
            } else {
                if (heard) {
                    message(to, login, parts[1]);
                }
                tell(session, to.login + " is away; the message waits for them.");
            }
        }
    }

    /**
     * "/ignore id" hides the player's lines and messages; again shows them.
     */
    private void ignore(Session session, String args) {
        String login = args.trim();
        if (login.isEmpty() || login.equals(session.account.login)) {
            return;
        }
        HashSet<String> logins = ignored.computeIfAbsent(session.account.login, k -> new HashSet<>());
        if (logins.add(login)) {
            tell(session, "You no longer see what " + login + " writes.");
        } else {
            logins.remove(login);
            tell(session, "You see what " + login + " writes again.");
        }
    }

    /**
     * "/report id line"; the id has '+' for spaces.
     */
    private void report(Session session, String args) {
        String[] parts = args.split("\\s+", 2);
        String about = parts[0].replace('+', ' ');
        if (about.isEmpty()) {
            return;
        }
        reports.add(session.account.login + " about " + about + ": " + (parts.length > 1 ? parts[1] : ""));
        StandInServer.log(session.account.login + " reports " + about);
        tell(session, "Your report about " + about + " was sent.");
    }

    /**
     * "/translate id line": the line again under the same id, in the asking player's language.
     */
    private void translate(Session session, String args) {
        String[] parts = args.split("\\s+", 2);
        if (parts.length > 1) {
            session.send(new MMONetwork.PacketChatMsgColored(parts[0].replace('+', ' '),
                    translate(parts[1], session.account.language), TRANSLATED_COLOR));
        }
    }

    /**
     * Word by word through the glossary; words it lacks stay as they are. An unknown language
     * is the first column's.
     */
    String translate(String text, String language) {
        int column = Math.max(0, languages.indexOf(language));
        return WORD.matcher(text).replaceAll(m -> {
            String[] row = glossary.get(m.group().toLowerCase(Locale.ROOT));
            if (row == null) {
                return m.group();
            }
            String word = row[column];
            // a capital the glossary does not give starts a sentence
            boolean capital = Arrays.stream(row).noneMatch(w -> w.equals(m.group())) && Character.isUpperCase(m.group().charAt(0));
            return capital ? word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1) : word;
        });
    }

    /**
     * A notify button click reads the oldest unread message into the chat.
     */
    private void readMessage(Connection c, MMONetwork.PacketMessageNotification p) {
        Session session = server.session(c);
        if (session == null) {
            return;
        }
        ArrayDeque<String[]> messages = inbox.getOrDefault(session.account.login, new ArrayDeque<>());
        String[] message = messages.poll();
        if (message != null) {
            session.send(new MMONetwork.PacketChatMsgColored(message[0], message[1], PRIVATE_COLOR));
        }
        session.send(new MMONetwork.PacketMessageNotification(messages.size()));
    }
}
