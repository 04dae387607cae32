package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.screens.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;

import static com.fenrivo.mmo.screens.Player.all;
import static com.fenrivo.mmo.screens.Player.button;
import static com.fenrivo.mmo.screens.Player.find;
import static com.fenrivo.mmo.screens.Player.frame;
import static com.fenrivo.mmo.screens.Player.server;
import static com.fenrivo.mmo.screens.Player.shows;
import static com.fenrivo.mmo.standin.StandIn.locked;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Pages of the Omega mode, client and stand-in both in it: the skills page of the perks tab and
 * the world map.
 */
@ExtendWith(Player.class)
class OmegaPagesJobsTest {
    private Player game;

    @BeforeAll
    static void omega() throws Exception {
        Player.mode(GAME.OMEGA);
    }

    private void play(String login) throws Exception {
        game = Player.play(locked(() -> server.world.register(login, "pw", null, null)));
    }

    @Test
    void theSkillsPageShowsEachSkillsBar() throws Exception {
        play("omeskills");
        game.type("i");
        // the perks tab, idle, and its last category: the skills
        game.tap(() -> find(game.window(), frame(OmegaPack.TAB_ICONS, 2 + 8)));
        game.until(() -> button(game.window(), OmegaPack.PERK_CATEGORIES, 3) != null);
        game.tap(() -> button(game.window(), OmegaPack.PERK_CATEGORIES, 3));
        game.until(() -> shows(game.window(), "Swordsmanship"));
        game.pump(300);
        assertEquals(6, game.on(() -> all(game.window(), p -> p instanceof SimpleProgressBar).size()));
        // levels that come again, after xp, are drawn in place of those shown
        locked(() -> {
            server.skills.train(server.world.accounts.get("omeskills"), SkillsHandler.MINING, 50);
            return null;
        });
        game.on(() -> {
            game.scenario().sendPacket(new MMONetwork.PacketGetSkills());
            return null;
        });
        game.until(() -> shows(game.window(), "XP: 50"));
        assertEquals(6, game.on(() -> all(game.window(), p -> p instanceof SimpleProgressBar).size()));
    }

    @Test
    void theWorldMapShowsTheLandAndTheHeroInsideItsPicture() throws Exception {
        play("omemapper");
        game.type("m");
        game.until(() -> shows(game.popup(), "omemapper"));
        // clouds, the hero's map and name, the merchant: placed from the middle of the picture
        assertEquals(List.of(), game.on(() -> {
            Playable map = find(game.popup(), frame(TexturePack.getTexture("worldmap"), 0));
            int size = map.getSpriteModel().getRequestedSize().getX();
            return map.getContainedPlayables().stream().map(p -> p.getSpriteModel().getPosition())
                    .filter(at -> Math.abs(at.getX()) * 2 > size || Math.abs(at.getY()) * 2 > size).toList();
        }));
    }
}
