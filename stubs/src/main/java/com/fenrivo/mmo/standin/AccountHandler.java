// Stand-in for the game server's login and account jobs, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.InitialNetwork.RegisterStatus;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The initial port: login (answered with the game server's address and the hero's map),
 * register, the races and looks to register with, delete account, change password and password
 * recovery.
 */
class AccountHandler {
    private final StandInServer server;
    private final World world;

    AccountHandler(StandInServer server) {
        this.server = server;
        this.world = server.world;
        server.on(StandInServer.Port.INITIAL, InitialNetwork.PacketInitialLoginV4.class, this::login);
        server.on(StandInServer.Port.INITIAL, InitialNetwork.PacketGetAvailableCharacters.class, this::characters);
        server.on(StandInServer.Port.INITIAL, InitialNetwork.PacketRegisterUserV3.class, this::register);
        server.on(StandInServer.Port.INITIAL, InitialNetwork.PacketDeleteUser.class, this::delete);
        server.on(StandInServer.Port.INITIAL, InitialNetwork.PacketChangePassword.class, this::changePassword);
        server.on(StandInServer.Port.INITIAL, InitialNetwork.PacketForgotPassword.class, this::forgotPassword);
    }

    private void login(Connection c, InitialNetwork.PacketInitialLoginV4 p) {
        String login = p.values.get("user");
        Account account = world.accounts.get(login);
        if (!server.protocolMatches(c)) {
            StandInServer.log(login + " refused: the client speaks another protocol");
            c.sendTCP(new InitialNetwork.PacketClientTooOld());
        } else if (account == null) {
            StandInServer.log(login + " refused: no such user");
            c.sendTCP(new InitialNetwork.PacketLoginError());
        } else if (!account.password.equals(p.values.get("pass"))) {
            StandInServer.log(login + " refused: bad password");
            c.sendTCP(new InitialNetwork.PacketLoginErrorV2("bad_password"));
        } else {
            StandInServer.log(account.login + " logs in from " + p.values.get("platform") + ", version " + p.values.get("version"));
            account.language = p.values.getOrDefault("lang", "");
            c.sendTCP(new InitialNetwork.PacketInitialLogged(server.gameAddress(), account.hero.mapName));
        }
    }

    private void characters(Connection c, InitialNetwork.PacketGetAvailableCharacters p) {
        HashMap<String, ArrayList<String>> characters = new HashMap<>();
        for (Map.Entry<String, List<String>> race : World.RACES.entrySet()) {
            characters.put(race.getKey(), new ArrayList<>(race.getValue()));
        }
        c.sendTCP(new InitialNetwork.PacketListAvailableCharacters(characters, world.availableRaces()));
    }

    /**
     * The FT and Omega screens send no race and look; the MMORTS screen sends one of the
     * offered looks of an open race.
     */
    private void register(Connection c, InitialNetwork.PacketRegisterUserV3 p) {
        RegisterStatus status;
        String login = p.login == null ? "" : p.login.trim();
        if (login.isEmpty() || login.contains(" ") || p.password == null || p.password.isEmpty()) {
            status = RegisterStatus.ERROR;
        } else if (world.accounts.containsKey(login)) {
            status = RegisterStatus.LOGIN_TAKEN;
        } else if (p.race != null && (!world.availableRaces().contains(p.race) || !World.RACES.get(p.race).contains(p.look))) {
            status = RegisterStatus.ERROR;
        } else {
            Account account = world.register(login, p.password, p.race, p.look);
            server.sendToMap(account.hero.mapName, account.hero.createPacket(), null);
            StandInServer.log("registered " + login);
            status = RegisterStatus.OK;
        }
        c.sendTCP(new InitialNetwork.PacketRegisterUserResponse(status));
    }

    private void delete(Connection c, InitialNetwork.PacketDeleteUser p) {
        Account account = checked(p.login, p.password);
        if (account != null) {
            Session session = server.sessionOf(account);
            if (session != null) {
                server.removeSession(session);
                session.connection.close();
            }
            world.delete(account);
            server.sendToMap(account.hero.mapName, new MMONetwork.PacketRemoveEntityV2(account.hero.uniqueId), null);
            StandInServer.log("deleted " + account.login);
        }
        c.sendTCP(new InitialNetwork.PacketRegisterUserResponse(account != null ? RegisterStatus.OK : RegisterStatus.BAD_PASSWORD));
    }

    private void changePassword(Connection c, InitialNetwork.PacketChangePassword p) {
        Account account = checked(p.login, p.oldPassword);
        boolean valid = account != null && p.newPassword != null && !p.newPassword.isEmpty();
        if (valid) {
            account.password = p.newPassword;
        }
        c.sendTCP(new InitialNetwork.PacketRegisterUserResponse(valid ? RegisterStatus.OK : RegisterStatus.BAD_PASSWORD));
    }

    /**
     * Only noted: the client expects no answer.
     */
    private void forgotPassword(Connection c, InitialNetwork.PacketForgotPassword p) {
        boolean known = world.accounts.containsKey(p.emailOrLogin);
        StandInServer.log("password recovery asked for " + p.emailOrLogin + (known ? "" : " (no such account)")
                + "; the stand-in sends no mail");
    }

    private Account checked(String login, String password) {
        Account account = login == null ? null : world.accounts.get(login.trim());
        return account != null && account.password.equals(password) ? account : null;
    }
}
