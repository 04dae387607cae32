// Stand-in for the game server's record of client settings, which is not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.network.MMONetwork;

/**
 * The settings a client reports with PacketServerSettings ("effects:LEVEL[;tap_to_move]
 * [;auto_translations]") after PacketClientSettings and after each change in its settings
 * window, printed to the log. The client expects no answer.
 */
class SettingsHandler {
    /**
     * What the client runs with: the effects level (0 to 1) and the two switches.
     */
    record Options(float effects, boolean tapToMove, boolean autoTranslations) {
        static Options parse(String settings) {
            float effects = 1;
            boolean tapToMove = false, autoTranslations = false;
            for (String setting : settings.split(";")) {
                if (setting.startsWith("effects:")) {
                    effects = Float.parseFloat(setting.substring("effects:".length()));
                } else if (setting.equals("tap_to_move")) {
                    tapToMove = true;
                } else if (setting.equals("auto_translations")) {
                    autoTranslations = true;
                }
            }
            return new Options(effects, tapToMove, autoTranslations);
        }
    }

    private final StandInServer server;

    SettingsHandler(StandInServer server) {
        this.server = server;
        server.on(StandInServer.Port.GAME, MMONetwork.PacketServerSettings.class, this::settings);
    }

    private void settings(Connection c, MMONetwork.PacketServerSettings p) {
        Session session = server.session(c);
        if (session == null || p.settings == null) {
            return;
        }
        StandInServer.log(session.account.login + " plays with " + Options.parse(p.settings));
    }
}
