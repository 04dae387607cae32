/*
 * Lays out a full-screen form on the shared stage with a login field, masked password and
 * confirmation fields, and two policy checkboxes whose help buttons open the configured URIs. The
 * register button trims the fields and passes them to checkInput. Only a null result starts
 * registerNewUser, which connects a KryoNet client from a background thread and brings every UI
 * change back to the render thread with postRunnable. On success the credentials are saved and a
 * GameScreen replaces this one; the back button returns to MainMenuScreen. None of the lifecycle
 * methods here take the form table off the stage.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;

/**
 * Registration for the FT and Omega games: the player types a login and a password twice and
 * accepts both policies. There is no hero to pick, so race and look are sent as null.
 */
class RegisterScreen extends CustomSizeScreen {

    /**
     * The source of the skin, stage, localized strings, the settings file manager and screen
     * switching.
     */
    private final MMOGame game;

    RegisterScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        final Skin skin = game.getSkin();
        final Table table = new Table(skin);
        table.setBackground(getBackground());
        table.setFillParent(true);
        game.getStage().addActor(table);

        final ImageButton backButton = new ImageButton(skin);
        final TextField loginField = new TextField("", skin);
        final TextField passwordField = new TextField("", skin);
        final TextField confirmationField = new TextField("", skin);
        // Only the two password fields are masked; the login shows as typed.
        for (TextField field : new TextField[]{passwordField, confirmationField}) {
            field.setPasswordCharacter('*');
            field.setPasswordMode(true);
        }

        Table headerTable = new Table(skin);
        headerTable.add(new Label(game.getString("username"), skin)).align(Align.bottomLeft).expand();
        headerTable.add(backButton).align(Align.right);
        // Every column cell uses uniformX, so the 300 minimum set on the login field widens every
        // row to match.
        table.add(headerTable).fillX().uniformX();
        table.row().pad(2, 0, 2, 0);
        table.add(loginField).fillX().uniformX().minWidth(300);
        table.row().pad(10, 0, 2, 0);
        table.add(new Label(game.getString("password"), skin)).align(Align.left);
        table.row().pad(2, 0, 2, 0);
        table.add(passwordField).fillX().uniformX();
        table.row().pad(10, 0, 2, 0);
        table.add(new Label(game.getString("password_confirm"), skin)).align(Align.left);
        table.row().pad(2, 0, 2, 0);
        table.add(confirmationField).fillX().uniformX();
        table.row().pad(10, 0, 2, 0);

        final CheckBox rulesCheckbox = new CheckBox(game.getString("game_rules"), skin);
        final CheckBox privacyCheckbox = new CheckBox(game.getString("privacy_policy"), skin);
        // Under Omega the help buttons use the skin style "question2", otherwise "question".
        final ImageButton rulesHelpButton = new ImageButton(skin, GS.isOmega() ? "question2" : "question");
        final ImageButton privacyHelpButton = new ImageButton(skin, GS.isOmega() ? "question2" : "question");
        Table rulesTable = new Table(skin);
        rulesTable.add(new Label(game.getString("accept_rules_caption"), skin)).align(Align.left).colspan(2);
        rulesTable.row();
        rulesTable.add(rulesCheckbox).align(Align.left).expandX().pad(4);
        rulesTable.add(rulesHelpButton);
        rulesTable.row();
        rulesTable.add(privacyCheckbox).align(Align.left).expandX().pad(4);
        rulesTable.add(privacyHelpButton);
        table.add(rulesTable).fillX().uniformX();
        table.row().pad(10, 0, 10, 0);

        final TextButton registerButton = new TextButton(game.getString("register_button"), skin);
        table.add(registerButton).fillX().uniformX();

        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Trimmed like LoginScreen trims them, so the saved pair is the one a login sends.
                String login = loginField.getText().trim();
                String password = passwordField.getText().trim();
                // Both checkboxes must be ticked; checkInput gets a single flag for both.
                String refusal = checkInput(login, password, confirmationField.getText().trim(),
                        rulesCheckbox.isChecked() && privacyCheckbox.isChecked());
                // Null means send. A non-empty key is shown as a notification, and an empty string
                // does nothing at all.
                if (refusal == null) {
                    registerNewUser(login, password);
                } else if (!refusal.isEmpty()) {
                    game.getNotificationManager().showNotification(game.getStage(), refusal);
                }
            }
        });
        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new MainMenuScreen(game));
            }
        });
        rulesHelpButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.GAME_RULES);
            }
        });
        privacyHelpButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.PRIVACY_POLICY);
            }
        });
    }

    /**
     * Checks the trimmed form. Returns the notification key that refuses it, an empty string when
     * the login or the password is empty (refused without a message, as the other account screens
     * do), or null when the registration may be sent.
     */
    static String checkInput(String login, String password, String confirmation, boolean rulesAccepted) {
        // Checked first, so unticked boxes refuse even an empty form. For example, ("", "", "",
        // false) gives "please_accept_rules", ("bob", "x", "y", true) gives
        // "passwords_dont_match", and ("bob", "x", "x", true) gives null.
        if (!rulesAccepted) {
            return "please_accept_rules";
        }
        if (login.isEmpty() || password.isEmpty()) {
            return "";
        }
        // An exact, case-sensitive comparison of the already trimmed strings.
        if (!password.equals(confirmation)) {
            return "passwords_dont_match";
        }
        return null;
    }

    /**
     * Same exchange as MMORTSRegisterScreen: one short connection to the initial server per
     * attempt. OK saves the credentials and enters the game.
     */
    private void registerNewUser(final String login, final String password) {
        // The serialization knows only the InitialNetwork packet types, and the buffers are 8192
        // bytes for writing and 2048 for a single object.
        final Client client = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
        // KryoNet calls this on its update thread, not the render thread, so each branch posts its
        // stage work with postRunnable.
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                    InitialNetwork.PacketRegisterUserResponse response = (InitialNetwork.PacketRegisterUserResponse) object;
                    // Every status other than OK gets the same generic refusal.
                    if (response.status == InitialNetwork.RegisterStatus.OK) {
                        L.d("registered!");
                        Gdx.app.postRunnable(() -> {
                            FilesManager fileManager = game.getFileManager();
                            // Saved before the game screen starts, so the next launch can log in
                            // with the same pair.
                            fileManager.saveSetting("login", login);
                            fileManager.saveSetting("password", password);
                            game.getNotificationManager().showNotification(game.getStage(), "registration_successful");
                            game.setScreen(new GameScreen(game, login, password));
                        });
                    } else {
                        Gdx.app.postRunnable(() ->
                                game.getNotificationManager().showNotification(game.getStage(), "registration_unsuccessful"));
                    }
                    // Only a register response closes the connection; any other received object is
                    // ignored and the client stays connected.
                    client.stop();
                }
            }
        });
        // Starts KryoNet's update thread, which reads the server's reply and calls the listener
        // above.
        client.start();
        // connect blocks for up to 4500 ms, so the render thread must not make it.
        new Thread(() -> {
            try {
                client.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                L.d("send register " + login);
                // Race and look are sent as null because this form has no hero choice.
                client.sendTCP(new InitialNetwork.PacketRegisterUserV3(login, password, null, null));
            } catch (IOException e) {
                client.stop();
                Gdx.app.postRunnable(() ->
                        game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        }).start();
    }

    @Override
    public void render(float delta) {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }
}
