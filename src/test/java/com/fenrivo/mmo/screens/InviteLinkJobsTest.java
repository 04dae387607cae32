/*
 * Checks that the login screen's share button shows an invite link that ends with the saved login.
 * The button is found by its style, taken from the skin. The test waits for a label that reads the
 * desktop share URL followed by the login.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.fenrivo.mmo.client.ClientGS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.fenrivo.mmo.screens.Player.find;

/**
 * The login screen's share button: the invite link names the player.
 */
@ExtendWith(Player.class)
class InviteLinkJobsTest {

    @Test
    void theInviteLinkCarriesTheSavedLogin() throws Exception {
        Player game = Player.first();
        game.on(() -> {
            // The saved login is what the link must carry.
            game.game.getFileManager().saveSetting("login", "inviter");
            return null;
        });
        game.click(game.button(game.game.getString("login_button")));
        game.until(() -> game.game.getScreen() instanceof LoginScreen);
        // The style is looked up once, so that the button can be matched by style identity below.
        ImageButton.ImageButtonStyle share = game.on(() -> game.game.getSkin().get("share_button", ImageButton.ImageButtonStyle.class));
        game.click(game.on(() -> find(ImageButton.class, game.game.getStage().getRoot()).stream().filter(b -> b.getStyle() == share).findFirst().orElseThrow()));
        // The expected text is the desktop share URL with the login appended.
        game.until(() -> game.has(ClientGS.settings.SHARE_URL.get("desktop") + "inviter"));
    }
}
