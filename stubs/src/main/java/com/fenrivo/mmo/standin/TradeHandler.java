// Stand-in for the game server's trade between players, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.client.Category;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Trade between two players, started with the TRADE context command on another player's hero on
 * the same map. Each side sends its whole offer (items of its backpack and gold) on every change;
 * a change clears both accepts and starts the confirmation time again, and an accept counts only
 * once that time has passed since the last change. When both have accepted, the offers change
 * hands; a decline by either ends the trade.
 */
class TradeHandler {
    private final StandInServer server;
    private final World world;
    private final ItemsHandler items;
    /**
     * Login -> the trade it is in; both sides map to the same trade.
     */
    final HashMap<String, Trade> trades = new HashMap<>();

    static class Trade {
        final Side[] sides;
        /**
         * When the offers last changed, in ms.
         */
        long changedAt = System.currentTimeMillis();

        Trade(Account a, Account b) {
            sides = new Side[]{new Side(a), new Side(b)};
        }

        Side side(Account account) {
            return sides[0].account == account ? sides[0] : sides[1];
        }

        Side other(Side side) {
            return side == sides[0] ? sides[1] : sides[0];
        }
    }

    static class Side {
        final Account account;
        ArrayList<Integer> items = new ArrayList<>();
        long gold;
        boolean accepted;

        Side(Account account) {
            this.account = account;
        }

        boolean canGive() {
            return covers(account, items, gold);
        }
    }

    /**
     * The backpack holds every item of an offer, and there is its gold.
     */
    static boolean covers(Account account, ArrayList<Integer> items, long gold) {
        ArrayList<Integer> left = new ArrayList<>(account.backpack);
        for (Integer item : items) {
            if (!left.remove(item)) {
                return false;
            }
        }
        return gold >= 0 && gold <= account.gold;
    }

    TradeHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        this.items = server.items;
        server.contextCommand(Category.TRADE, (s, target) -> partner(s, target) != null, (s, target) -> start(s, partner(s, target)));
        server.on(StandInServer.Port.GAME, MMONetwork.PacketMultiTradeOffer.class, this::offer);
        server.on(StandInServer.Port.GAME, MMONetwork.PacketMultiTradeAccept.class, this::accept);
    }

    /**
     * The player of another hero, when it is logged in.
     */
    private Session partner(Session session, WorldEntity target) {
        Account account = target.type == World.HERO && target != session.account.hero ? world.accounts.get(target.label) : null;
        return account == null ? null : server.sessionOf(account);
    }

    private void start(Session session, Session partner) {
        end(session.account);
        end(partner.account);
        Trade trade = new Trade(session.account, partner.account);
        trades.put(session.account.login, trade);
        trades.put(partner.account.login, trade);
        StandInServer.log(session.account.login + " trades with " + partner.account.login);
        sendTrade(trade);
    }

    /**
     * Ends a trade the account is in, closing the other side's window.
     */
    private void end(Account account) {
        Trade trade = trades.get(account.login);
        if (trade != null) {
            for (Side side : trade.sides) {
                trades.remove(side.account.login);
            }
            Session other = server.sessionOf(trade.other(trade.side(account)).account);
            if (other != null) {
                other.send(new MMONetwork.PacketMultiTradeAccept(account.login, false));
            }
        }
    }

    /**
     * Each side sees the other's offer, its own, and what is left in its backpack besides its
     * offer; its gold is all it has, as an offer replaces the one before.
     */
    private void sendTrade(Trade trade) {
        for (Side side : trade.sides) {
            Session session = server.sessionOf(side.account);
            if (session == null) {
                continue;
            }
            Side other = trade.other(side);
            ArrayList<Integer> backpack = new ArrayList<>(side.account.backpack);
            for (Integer item : side.items) {
                backpack.remove(item);
            }
            session.send(new MMONetwork.PacketMultiTrade(other.account.login, new ArrayList<>(other.items), other.gold,
                    new ArrayList<>(side.items), side.gold, backpack, side.account.gold));
        }
    }

    /**
     * The trade of a session with the player it names, or null.
     */
    private Trade trade(Session session, String player) {
        Trade trade = session == null ? null : trades.get(session.account.login);
        if (trade == null || !trade.other(trade.side(session.account)).account.login.equals(player)) {
            return null;
        }
        if (server.sessionOf(trade.other(trade.side(session.account)).account) == null) {
            // the other player has gone
            end(session.account);
            session.send(new MMONetwork.PacketMultiTradeAccept(player, false));
            return null;
        }
        return trade;
    }

    /**
     * An offer the backpack and gold cannot cover is not taken; the side gets the trade as it
     * stands.
     */
    private void offer(Connection c, MMONetwork.PacketMultiTradeOffer p) {
        Session session = server.session(c);
        Trade trade = trade(session, p.player);
        if (trade == null) {
            return;
        }
        ArrayList<Integer> offered = new ArrayList<>();
        try {
            for (String item : (p.items == null ? "" : p.items).trim().split("\\s+")) {
                if (!item.isEmpty()) {
                    offered.add(Integer.parseInt(item));
                }
            }
        } catch (NumberFormatException e) {
            offered = null;
        }
        if (offered != null && covers(session.account, offered, p.gold)) {
            Side side = trade.side(session.account);
            side.items = offered;
            side.gold = p.gold;
            for (Side s : trade.sides) {
                s.accepted = false;
            }
            trade.changedAt = System.currentTimeMillis();
        }
        sendTrade(trade);
    }

    private void accept(Connection c, MMONetwork.PacketMultiTradeAccept p) {
        Session session = server.session(c);
        Trade trade = trade(session, p.player);
        if (trade == null) {
            return;
        }
        if (!p.accept) {
            end(session.account);
            return;
        }
        if (System.currentTimeMillis() - trade.changedAt < world.settings.TRADE_CONFIRMATION_TIME * 1000L) {
            return;
        }
        Side side = trade.side(session.account);
        Side other = trade.other(side);
        if (other.accepted && !exchangePossible(trade)) {
            end(session.account);
            session.send(new MMONetwork.PacketMultiTradeAccept(other.account.login, false));
            return;
        }
        side.accepted = true;
        // the accepting side sees its own name (its accept), the other side its partner's
        for (Side s : trade.sides) {
            Session to = server.sessionOf(s.account);
            if (to != null) {
                to.send(new MMONetwork.PacketMultiTradeAccept(session.account.login, true));
            }
        }
        if (other.accepted) {
            exchange(trade);
        }
    }

    /**
     * Both still have what they offer and room for what they get.
     */
    private static boolean exchangePossible(Trade trade) {
        for (Side side : trade.sides) {
            Side other = trade.other(side);
            if (!side.canGive() || side.account.backpack.size() - side.items.size() + other.items.size() > World.BACKPACK_CAPACITY) {
                return false;
            }
        }
        return true;
    }

    private void exchange(Trade trade) {
        for (Side side : trade.sides) {
            trades.remove(side.account.login);
            Session session = server.sessionOf(side.account);
            for (Integer item : side.items) {
                items.removeFromBackpack(session, side.account.backpack.indexOf(item));
            }
            side.account.gold -= side.gold;
        }
        for (Side side : trade.sides) {
            Side other = trade.other(side);
            Session session = server.sessionOf(side.account);
            for (Integer item : other.items) {
                items.addToBackpack(session, -1, item);
            }
            side.account.gold += other.gold;
            items.changed(session);
        }
        StandInServer.log(trade.sides[0].account.login + " and " + trade.sides[1].account.login + " traded");
    }
}
