package com.fenrivo.mmo.common.network;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The initial server protocol: login (answered with the game server's address), registration,
 * character list, user deletion, password recovery and change.
 */
public class InitialNetwork {
    /**
     * Kryo registration order; the server must use the same array. Besides the packets it holds
     * what their fields carry, and MMONetwork.PacketProtocolVersion, which the login connection
     * sends first.
     */
    public static Class[] packetTypes = { MMONetwork.PacketProtocolVersion.class, HashMap.class, ArrayList.class,
            ServerAddress.class, RegisterStatus.class, PacketInitialLoginV4.class, PacketInitialLogged.class,
            PacketLoginError.class, PacketLoginErrorV2.class, PacketClientTooOld.class, PacketRegisterUserV3.class,
            PacketRegisterUserResponse.class, PacketGetAvailableCharacters.class, PacketListAvailableCharacters.class,
            PacketDeleteUser.class, PacketForgotPassword.class, PacketChangePassword.class };

    /**
     * Result of register (LOGIN_TAKEN), delete user and change password (BAD_PASSWORD). Anything
     * but OK is a failure.
     */
    public enum RegisterStatus {
        OK, LOGIN_TAKEN, BAD_PASSWORD, ERROR
    }

    /**
     * values holds user, lang, uid, platform, pass, vpn, accessibility, emulator, version and
     * optionally recommendation and token.
     */
    public static class PacketInitialLoginV4 {
        public HashMap<String, String> values;

        public PacketInitialLoginV4() {
        }

        public PacketInitialLoginV4(HashMap<String, String> values) {
            this.values = values;
        }
    }

    /**
     * Login accepted: the client goes on to the game server at serverAddress.
     */
    public static class PacketInitialLogged {
        public ServerAddress serverAddress;
        public String mapName;

        public PacketInitialLogged() {
        }

        public PacketInitialLogged(ServerAddress serverAddress, String mapName) {
            this.serverAddress = serverAddress;
            this.mapName = mapName;
        }
    }

    /**
     * No such user.
     */
    public static class PacketLoginError {
        public PacketLoginError() {
        }
    }

    /**
     * Login refused; message is a text key.
     */
    public static class PacketLoginErrorV2 {
        public String message;

        public PacketLoginErrorV2() {
        }

        public PacketLoginErrorV2(String message) {
            this.message = message;
        }
    }

    public static class PacketClientTooOld {
        public PacketClientTooOld() {
        }
    }

    public static class PacketRegisterUserV3 {
        public String login;
        public String password;
        public String race;
        public String look;

        public PacketRegisterUserV3() {
        }

        public PacketRegisterUserV3(String login, String password, String race, String look) {
            this.login = login;
            this.password = password;
            this.race = race;
            this.look = look;
        }
    }

    public static class PacketRegisterUserResponse {
        public RegisterStatus status;

        public PacketRegisterUserResponse() {
        }

        public PacketRegisterUserResponse(RegisterStatus status) {
            this.status = status;
        }
    }

    public static class PacketGetAvailableCharacters {
        public PacketGetAvailableCharacters() {
        }
    }

    /**
     * characters maps a race to its hero looks.
     */
    public static class PacketListAvailableCharacters {
        public HashMap<String, ArrayList<String>> characters;
        public ArrayList<String> racesAvailable;

        public PacketListAvailableCharacters() {
        }

        public PacketListAvailableCharacters(HashMap<String, ArrayList<String>> characters, ArrayList<String> racesAvailable) {
            this.characters = characters;
            this.racesAvailable = racesAvailable;
        }
    }

    public static class PacketDeleteUser {
        public String login;
        public String password;

        public PacketDeleteUser() {
        }

        public PacketDeleteUser(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    public static class PacketForgotPassword {
        public String emailOrLogin;
        public String language;

        public PacketForgotPassword() {
        }

        public PacketForgotPassword(String emailOrLogin, String language) {
            this.emailOrLogin = emailOrLogin;
            this.language = language;
        }
    }

    public static class PacketChangePassword {
        public String login;
        public String oldPassword;
        public String newPassword;

        public PacketChangePassword() {
        }

        public PacketChangePassword(String login, String oldPassword, String newPassword) {
            this.login = login;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }
}
