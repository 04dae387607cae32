/*
 * Builds a registration form where the player types a login, ticks two consent boxes and picks a
 * hero look, then registers over a short-lived KryoNet connection. show() lays out the widgets,
 * wires their listeners and, as its last step, calls requestAvailableCharacters(), whose reply
 * fills characters and racesAvailable on the render thread; until then, tapping the logo does
 * nothing. Picking a hero in the logo dialog sets race and look. The register button needs those
 * and both consent boxes before it generates a random password and calls registerNewUser(). An OK
 * reply to that call saves the credentials and opens GameScreen.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.RegisterUnitDrawable;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.PasswordGenerator;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class MMORTSRegisterScreen extends CustomSizeScreen {

    private final MMOGame game;

    /**
     * Maps each race key to its hero descriptors, as sent by the server; null until the reply is
     * applied, which keeps the picker dialog closed.
     */
    private HashMap<String, ArrayList<String>> characters;
    /**
     * Races that can be picked right now; a race that is in characters but not listed here is
     * drawn in red and its heroes refuse selection.
     */
    private ArrayList<String> racesAvailable;

    /**
     * The current pick; look holds the chosen hero button's name, which is its descriptor, and
     * stays null until a hero is picked, which blocks registration.
     */
    private String race = null;
    private String look = null;

    MMORTSRegisterScreen(MMOGame game) {
        this.game = game;
    }

    @Override
    public void render(float delta) {

    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
        // frameTable, with the "frame" background, holds the header, the login field and the
        // consent rows, while rootTable fills the stage behind it.
        final Skin skin = game.getSkin();
        final Table frameTable = new Table(skin);
        frameTable.setBackground("frame");

        final Table rootTable = new Table(skin);
        rootTable.setFillParent(true);
        rootTable.setBackground(getBackground());
        game.getStage().addActor(rootTable);

        // In vertical layout the larger placeholder image sits above the frame in rootTable; in
        // horizontal layout the small one is placed inside frameTable below the consent rows.
        final Drawable drawable;
        if (isVertical()) {
            drawable = skin.getDrawable("player_blank");
        } else {
            drawable = skin.getDrawable("player_blank_small");
        }
        final ImageButton logoButton = new ImageButton(drawable);

        if (isVertical()) {
            rootTable.add(logoButton).padTop(60);
            rootTable.row().pad(5, 0, 5, 0);
        }

        rootTable.add(frameTable).fillX();

        final ImageButton backButton = new ImageButton(skin);

        final TextField loginField = new TextField("", skin);
        // Logins are capped at 10 characters and trimmed when registering.
        loginField.setMaxLength(10);

        final Label usernameLabel = new Label(game.getString("username"), skin);

        final TextButton registerButton = new TextButton(game.getString("register_button"), skin, "button_0");

        final Label rulesLabel = new Label(game.getString("accept_rules_caption"), skin);

        final Table headerTable = new Table(skin);
        headerTable.add(usernameLabel).align(Align.bottomLeft).expand().pad(4);
        headerTable.add(backButton).align(Align.right);

        final ImageButton rulesHelpButton = new ImageButton(skin, "question");
        final ImageButton privacyHelpButton = new ImageButton(skin, "question");

        final Table rulesTable = new Table(skin);
        rulesTable.add(rulesLabel).align(Align.left).expand();
        rulesTable.row();

        final Table checkboxTable = new Table(skin);
        final CheckBox rulesCheckbox = new CheckBox(game.getString("game_rules"), skin);
        final CheckBox privacyCheckbox = new CheckBox(game.getString("privacy_policy"), skin, "b");
        rulesCheckbox.getLabel().setFontScale(0.8f);
        privacyCheckbox.getLabel().setFontScale(0.8f);
        checkboxTable.add(rulesCheckbox).align(Align.left).expand().pad(4);
        checkboxTable.add(rulesHelpButton);
        checkboxTable.row();
        checkboxTable.add(privacyCheckbox).align(Align.left).expand().pad(4);
        checkboxTable.add(privacyHelpButton);

        rulesTable.add(checkboxTable).growX();

        frameTable.add(headerTable).growX();
        frameTable.row().pad(2, 0, 2, 0);
        frameTable.add(loginField).fillX().uniformX();
        frameTable.row().pad(2, 0, 2, 0);

        // Opens the hero picker: for each race, a label row and then a nested table of hero
        // buttons built by addCharacter.
        logoButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (characters == null) {
                    return;
                }

                final Dialog dialog = new Dialog("", skin);
                ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();
                Table charactersTable = new Table();
                ScrollPane pane = new ScrollPane(charactersTable, skin);
                pane.setVariableSizeKnobs(false);
                pane.setScrollbarsVisible(true);
                pane.setFadeScrollBars(false);
                dialog.getContentTable().add(pane).height(400).prefWidth(450);

                // This loop variable shadows the race field, so the hero listener assigns the
                // field explicitly through MMORTSRegisterScreen.this.
                for (final String race : characters.keySet()) {

                    final Label raceLabel = new Label(game.getString("race_" + race), game.getSkin());
                    charactersTable.row();
                    charactersTable.add(raceLabel).align(Align.center);

                    if (!racesAvailable.contains(race)) {
                        raceLabel.setColor(Color.RED);
                    }

                    charactersTable.row();
                    final Table raceTable = new Table(game.getSkin());
                    charactersTable.add(raceTable);
                    // i counts heroes within this race only, and a row break follows every second
                    // one; for example, 5 heroes lay out as rows of 2, 2 and 1.
                    int i = 0;
                    for (final String heroName : characters.get(race)) {
                        ImageButton heroButton = addCharacter(heroName);
                        raceTable.add(heroButton);
                        heroButton.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                // Availability is checked again at click time, so heroes of a full
                                // race stay visible but only show a notification.
                                if (racesAvailable.contains(race)) {
                                    MMORTSRegisterScreen.this.race = race;
                                    MMORTSRegisterScreen.this.look = heroButton.getName();
                                    // A fresh button is built from the same descriptor just so its
                                    // style can be copied onto the logo, which then shows the
                                    // chosen hero.
                                    ImageButton selectedHeroButton = addCharacter(heroName);
                                    logoButton.setStyle(new ImageButton.ImageButtonStyle(selectedHeroButton.getStyle()));
                                    dialog.hide();
                                } else {
                                    game.getNotificationManager().showNotification(game.getStage(), "too_many_of_that_race");
                                }
                            }
                        });
                        i++;
                        if (i % 2 == 0) { // 2 in a row
                            raceTable.row();
                        }
                    }
                }

                // The close listener is attached after show(); this works because it only runs on
                // a later click.
                dialog.show(game.getStage());

                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });

            }
        });

        // Horizontal layout places the logo inside the frame under the consent rows; vertical
        // layout only adds bottom padding, since the logo is already above the frame.
        if (!isVertical()) {
            frameTable.add(rulesTable).fillX().uniformX();
            frameTable.row().pad(5, 0, 5, 0);
            frameTable.add(logoButton);
        } else {
            frameTable.add(rulesTable).fillX().uniformX().pad(0, 0, 12, 0);
        }

        rootTable.row().pad(10, 0, 0, 0);
        rootTable.add(registerButton).fillX();


        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Checks run in order: hero chosen, then both boxes ticked, then a non-empty
                // login; a blank or whitespace-only login does nothing and shows no message.
                if (look == null) {
                    game.getNotificationManager().showNotification(game.getStage(), "choose_class");
                    return;
                }

                if (!rulesCheckbox.isChecked() || !privacyCheckbox.isChecked()) {
                    game.getNotificationManager().showNotification(game.getStage(), "please_accept_rules");
                    return;
                }
                String login = loginField.getText().trim();
                // A new 8-character password of digits and lower- and upper-case letters is made
                // on each click; it is sent with the request and saved only if registration
                // succeeds.
                PasswordGenerator gen = new PasswordGenerator.PasswordGeneratorBuilder()
                        .useDigits(true)
                        .useLower(true)
                        .useUpper(true)
                        .build();
                String password = gen.generate(8);

                if (!login.isEmpty()) {
                    registerNewUser(login, password, race, look);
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
                // Both help buttons open addresses taken from ClientGS.settings instead of the
                // string table.
                Gdx.net.openURI(ClientGS.settings.GAME_RULES);
            }
        });

        privacyHelpButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI(ClientGS.settings.PRIVACY_POLICY);
            }
        });




        // The fetch starts after all widgets exist, so the reply only needs to fill the two
        // fields.
        requestAvailableCharacters();
    }

    /**
     * Splits the descriptor on "&" into layer names; each layer's TexturePack is looked up with
     * "_hat" removed, but atlas regions are found by the full name. For example, "a&b_hat" gives
     * packs "a" and "b" with regions "a" and "b_hat". The layers are drawn together by
     * RegisterUnitDrawable at a 160×160 minimum. The button's name is the descriptor, which the
     * picker reads back as look.
     */
    private ImageButton addCharacter(String descriptor) {
        TextureInfo hero = new TextureInfo();
        hero.initTexture(0);
        final String[] parts = descriptor.split("&");

        for (String part : parts) {
            TexturePack texture = TexturePack.getTexture(part.replace("_hat", ""));
            texture.setPrivateData(game.getObjectsAtlas().findRegions(part));
            hero.addTexture(texture);
        }

        Drawable drawable = new RegisterUnitDrawable(hero);
        drawable.setMinWidth(160);
        drawable.setMinHeight(160);
        ImageButton characterButton = new ImageButton(drawable);
        characterButton.setName(descriptor);

        return characterButton;
    }

    private void registerNewUser(final String login, final String password,
                                 final String race, final String look) {
        // The listener runs on the client's network thread, so all UI and screen work is passed to
        // the render thread with postRunnable; the connection is stopped after any register
        // response.
        final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
        clientInitial.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                    L.d("on register response");
                    InitialNetwork.PacketRegisterUserResponse response = (InitialNetwork.PacketRegisterUserResponse) object;
                    if (response.status == InitialNetwork.RegisterStatus.OK) {
                        L.d("registered!");
                        Gdx.app.postRunnable(() -> {
                            FilesManager fileManager = game.getFileManager();
                            // Login, password and look are stored before switching screens, and
                            // GameScreen receives the same credentials.
                            fileManager.saveSetting("login", login);
                            fileManager.saveSetting("password", password);
                            fileManager.saveSetting("look", look);
                            game.getNotificationManager().showNotification(game.getStage(), "registration_successful");
                            game.setScreen(new GameScreen(game, login, password));
                        });
                    } else {
                        Gdx.app.postRunnable(() ->
                                game.getNotificationManager().showNotification(game.getStage(), "registration_unsuccessful"));
                    }
                    clientInitial.stop();
                }
            }
        });
        // start() runs the client's update thread, which delivers the response to the listener
        // added above.
        clientInitial.start();
        // connect blocks for up to 4500 ms, so it runs on its own thread to keep the render thread
        // free; on IOException the client is stopped and a connection-problem notification is
        // posted.
        new Thread(() -> {
            try {
                clientInitial.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                L.d("send register " + login);
                clientInitial.sendTCP(new InitialNetwork.PacketRegisterUserV3(login, password, race, look));
            } catch (IOException e) {
                clientInitial.stop();
                Gdx.app.postRunnable(() ->
                        game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        }).start();
    }

    private void requestAvailableCharacters() {
        // Uses larger buffers than registration because the reply carries the whole character map
        // and race list.
        final Client clientInitial = new Client(32768, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes));
        clientInitial.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketListAvailableCharacters) {
                    InitialNetwork.PacketListAvailableCharacters response = (InitialNetwork.PacketListAvailableCharacters) object;
                    // set on the render thread, which reads racesAvailable once characters is set
                    Gdx.app.postRunnable(() -> {
                        characters = response.characters;
                        racesAvailable = response.racesAvailable;
                    });
                    // The connection is used for one request only and is stopped once the list
                    // arrives.
                    clientInitial.stop();
                }
            }
        });
        clientInitial.start();
        new Thread(() -> {
            try {
                clientInitial.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                clientInitial.sendTCP(new InitialNetwork.PacketGetAvailableCharacters());
            } catch (IOException e) {
                clientInitial.stop();
                Gdx.app.postRunnable(() ->
                        game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        }).start();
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
