package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.function.Predicate;

import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.standin.StandIn.locked;

/**
 * The settings window, which the info tab of the back window opens in the MMO and Omega modes.
 */
@ExtendWith(Player.class)
class SettingsWindowJobsTest {

    @Test
    void theInfoTabOpensTheSettingsInMmoAndOmega() throws Exception {
        Predicate<Playable> settings = p -> p instanceof TextLabel l && "Settings".equals(l.getText());
        for (GAME mode : List.of(GAME.MMO, GAME.OMEGA)) {
            Player.mode(mode);
            // The mode is appended to the login, so the two passes register different accounts.
            Player game = Player.play(locked(() -> server.world.register("settler" + mode, "pw", null, null)));
            game.type("i");
            // The info tab's icon comes from a different sheet and frame in each mode.
            game.tap(() -> find(game.window(), mode == GAME.OMEGA ? frame(OmegaPack.TAB_ICONS, 7 + 8) : frame(CommonPack.TAB_ICONS, 4)));
            // The label is waited for before it is tapped, because the tab fills in only after the
            // tap.
            game.until(() -> find(game.window(), settings) != null);
            game.tap(() -> find(game.window(), settings));
            game.button(game.game.getString("change_password"));
            game.menu();
        }
    }
}
