/*
 * Builds the login screen's UI in show(): a form with login and password fields filled from saved
 * settings, and a login button that fades the stage out and then switches to GameScreen with the
 * trimmed credentials. Around the form sit a menu button, link buttons, an optional share dialog
 * and a server picker dialog. Layout depends on GS.isMMORTS(): in that mode the form goes inside a
 * full-screen root table, which shows a character preview in vertical orientation; otherwise the
 * form table fills the stage itself. The server picker saves the chosen server and rebuilds this
 * screen, and it also offers account deletion, which counts down presses in the shared
 * deleteConfirmation field before a KryoNet client sends the delete packet. A message given to the
 * constructor is shown by the first resize() after construction and then cleared.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.fenrivo.mmo.RegisterUnitDrawable;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class LoginScreen extends CustomSizeScreen {

    /**
     * Number of presses on the accept button needed before the delete request is sent; the counter
     * returns to this value after the request and when the dialog is closed.
     */
    private static final int STEPS_TO_DELETE = 5;
    private final MMOGame game;
    private TextField login;
    private TextField password;
    /**
     * Passed to the notification manager as-is, or used to pick the recovery dialog; null means
     * nothing to show, and showMessage() sets it back to null after use.
     */
    private String message;
    /**
     * Belongs to the screen instance rather than to one dialog, so a new confirmation dialog
     * starts its label from whatever value the field holds.
     */
    private int deleteConfirmation = STEPS_TO_DELETE;

    /**
     * The message may be null; the server picker passes null when it rebuilds this screen.
     */
    public LoginScreen(MMOGame game, String message) {
        this.game = game;
        this.message = message;
    }

    @Override
    public void show() {
        L.d("show");
        Skin skin = game.getSkin();
        Table table = new Table(skin);
        FilesManager fileManager = game.getFileManager();
        Table root;
        // MMORTS layout: the form table gets the "frame" background and sits inside a root table
        // that fills the stage and carries the screen background.
        if (GS.isMMORTS()) {
            table.setBackground("frame");
            root = new Table(skin);
            root.setFillParent(true);
            root.setBackground(getBackground());
            game.getStage().addActor(root);
            // A character preview is added only in vertical orientation: with no saved "look" it
            // is the "knight" drawable at 400x400, otherwise a RegisterUnitDrawable built from the
            // saved look at 160x160.
            if (isVertical()) {
                TextureInfo ti = new TextureInfo();
                ti.initTexture(0);
                String look = fileManager.readSetting("look", "");
                if (look.isEmpty()) {
                    Drawable drawableKnight = skin.getDrawable("knight");
                    drawableKnight.setMinWidth(400);
                    drawableKnight.setMinHeight(400);
                    root.add(new ImageButton(drawableKnight));
                } else {
                    // Each "&"-separated part adds one texture pack; for example "a&b_hat" loads
                    // pack "a" with regions from "common/a/attack_a" and pack "b" with regions
                    // from "common/b_hat/attack_a".
                    String[] split = look.split("&");
                    for (String s : split) {
                        String fullPath = "common/" + s + "/attack_a";
                        // The "_hat" suffix is removed only for the pack lookup, while the atlas
                        // path above keeps the full part name.
                        TexturePack pack = TexturePack.getTexture(s.replace("_hat", ""));
                        pack.setPrivateData(game.getObjectsAtlas().findRegions(fullPath));
                        ti.addTexture(pack);
                    }
                    Drawable d = new RegisterUnitDrawable(ti);
                    d.setMinWidth(160);
                    d.setMinHeight(160);
                    root.add(new ImageButton(d)).padBottom(80).padTop(130);
                }
                // Starts a new row so the form table goes below the preview.
                root.row().pad(5, 0, 5, 0);
            }
            root.add(table).fillX();
        } else {
            // Non-MMORTS layout: the form table fills the stage and root stays null, so root is
            // only used inside GS.isMMORTS() branches.
            table.setBackground(getBackground());
            table.setFillParent(true);
            game.getStage().addActor(table);
            root = null;
        }
        ImageButton menuButton = new ImageButton(skin);
        login = new TextField("", skin);
        password = new TextField("", skin);
        // Input starts masked with '*'; the question button flips this mode.
        password.setPasswordCharacter('*');
        password.setPasswordMode(true);
        Label loginLabel = new Label(game.getString("username"), skin);
        Label passwordLabel = new Label(game.getString("password"), skin);
        TextButton loginButton = new TextButton(game.getString("login_button"),
                skin, GS.isMMORTS() ? "button_0" : "default");
        ImageButton shareButton = new ImageButton(skin, "share_button");
        // Created with the "share_button" style, then given a style whose six drawables are all
        // serverDrawable, so it looks the same in every state.
        ImageButton serverButton = new ImageButton(skin, "share_button");
        final Drawable serverDrawable = game.getSkin().getDrawable(GS.isOmega() ? "server" : "units_button");
        serverButton.setStyle(new ImageButton.ImageButtonStyle(serverDrawable, serverDrawable,
                serverDrawable, serverDrawable, serverDrawable, serverDrawable));

        Table loginLabelTable = new Table(skin);
        // The label cell expands, which pushes the menu button to the right edge of the row.
        loginLabelTable.add(loginLabel).align(Align.bottomLeft).expand().pad(GS.isMMORTS() ? 4 : 0);
        if (GS.isMMORTS()) {
            login.setAlignment(Align.center);
            password.setAlignment(Align.center);
            loginLabelTable.add(menuButton).minSize(32);
        } else {
            loginLabelTable.add(menuButton).align(Align.right);
        }
        ImageButton social = new ImageButton(skin, GS.isOmega() ? "twitter" : "discord");
        ImageButton question = new ImageButton(skin, GS.isOmega() ? "question2" : "question");
        // The question button does not open help; it toggles password masking on and off.
        question.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                password.setPasswordMode(!password.isPasswordMode());
            }
        });
        // In the non-MMORTS layout uniformX gives the label tables, fields, buttons and links one
        // width, and the 300 minimum on the login field sets the lower bound.
        table.add(loginLabelTable).fillX().uniformX();
        table.row().pad(2, 0, 2, 0);
        if (GS.isMMORTS()) {
            table.add(login).growX();
        } else {
            table.add(login).fillX().uniformX().minWidth(300);
        }
        // The gap above the password label is 2 in MMORTS mode and 10 otherwise.
        table.row().pad(GS.isMMORTS() ? 2 : 10, 0, 2, 0);
        Table passwordLabelTable = new Table();
        passwordLabelTable.add(passwordLabel).align(Align.left).expand().pad(GS.isMMORTS() ? 4 : 0);
        passwordLabelTable.add(question).align(Align.right);
        table.add(passwordLabelTable).fillX().uniformX();
        table.row().pad(2, 0, 2, 0);
        if (GS.isMMORTS()) {
            table.add(password).growX();
        } else {
            table.add(password).fillX().uniformX();
        }
        table.row().pad(10, 0, 10, 0);
        // In MMORTS mode only the login button is placed, below the form inside root; the share
        // and server buttons get no cell in this layout.
        if (GS.isMMORTS()) {
            root.row().pad(10, 0, 0, 0);
            root.add(loginButton).fillX();
        } else {
            Table buttons = new Table(skin);
            buttons.add(loginButton).fillX().expandX();
            // The share URL is looked up by the lowercased application type; Locale.ENGLISH keeps
            // the lowercasing the same under any default locale.
            String shareUrl = ClientGS.settings.SHARE_URL.get(Gdx.app.getType().name().toLowerCase(Locale.ENGLISH));
            buttons.add(serverButton);
            // The share button is shown only for an existing URL on the OFFICIAL market, but its
            // listener below is attached whenever the URL exists.
            if (shareUrl != null && ClientGS.MARKET.equals(ClientGS.Market.OFFICIAL)) {
                buttons.add(shareButton);
            }
            if (root != null) {
                root.row().pad(10, 0, 0, 0);
                root.add(buttons);
            } else {
                // The button row shares the form's uniform width, and the row after it has no
                // padding.
                table.add(buttons).fillX().uniformX();
                table.row().pad(0, 0, 0, 0);
            }
            if (shareUrl != null) {
                try {
                    shareButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Built when pressed: the saved login is put into the field after the layout.
                            final String shareString = shareUrl + URLEncoder.encode(getCurrentLogin(), StandardCharsets.UTF_8);
                            ImageButton closeButton = new ImageButton(skin);
                            // result(true) comes from the copy button and puts the link on the
                            // clipboard; result(false) comes from the share button and hands the
                            // link to the system share function.
                            final Dialog inviteDialog = new Dialog("", skin) {
                                @Override
                                public void result(Object obj) {
                                    if (obj.equals(true)) {
                                        Gdx.app.getClipboard().setContents(shareString);
                                    } else {
                                        game.getSystemFunctions().shareString(shareString);
                                    }
                                }
                            };
                            Label invite = new Label(shareString, skin);
                            invite.setWrap(true);
                            final Label msg = new Label(game.getString("share_text"), skin);
                            msg.setWrap(true);
                            inviteDialog.getContentTable().add(closeButton).align(Align.right);
                            inviteDialog.getContentTable().row();
                            inviteDialog.getContentTable().add(invite).prefWidth(400).pad(6, 6, 6, 6);
                            inviteDialog.getContentTable().row();
                            inviteDialog.getContentTable().add(msg).prefWidth(400).pad(6, 6, 6, 6);
                            inviteDialog.getContentTable().row();
                            // The copy label goes through TextUtil.wrapTextCuttingWords with 20
                            // before it becomes the button text.
                            inviteDialog.button(TextUtil.wrapTextCuttingWords(game.getString("copy_link_text"), 20), true);
                            // The share button is added only when system functions exist, because
                            // result(false) calls into them.
                            if (game.getSystemFunctions() != null) {
                                inviteDialog.button(game.getString("share_link_text"), false);
                            }
                            inviteDialog.show(game.getStage());
                            closeButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    inviteDialog.hide();
                                }
                            });
                            // Tapping the link text opens the link itself.
                            invite.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    Gdx.net.openURI(shareString);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    L.error("exception", e);
                }
            }
        }
        // MMORTS mode shows only the social button; the other layout adds four more link buttons,
        // each opening its URL from ClientGS.settings.
        Table links = new Table(skin);
        if (GS.isMMORTS()) {
            links.add(social);
        } else {
            ImageButton forum = new ImageButton(skin, "forum");
            ImageButton instagram = new ImageButton(skin, "instagram");
            ImageButton vk = new ImageButton(skin, "vk");
            ImageButton facebook = new ImageButton(skin, "facebook");
            links.add(facebook).pad(4);
            links.add(social).pad(4);
            links.add(forum).pad(4);
            links.add(instagram).pad(4);
            links.add(vk).pad(4);

            forum.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.net.openURI(ClientGS.settings.FORUM_URL);
                }
            });
            facebook.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.net.openURI(ClientGS.settings.FACEBOOK_URL);
                }
            });
            instagram.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.net.openURI(ClientGS.settings.INSTAGRAM_URL);
                }
            });
            vk.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.net.openURI(ClientGS.settings.VK_URL);
                }
            });
        }
        table.add(links).fillX().uniformX();

        table.row().pad(10, 0, 10, 0);

        // The fields are created empty and filled from saved settings only now, after the layout
        // is built, so the share listener reads the login at press time.
        login.setText(fileManager.readSetting("login", ""));
        password.setText(fileManager.readSetting("password", ""));
        loginButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, Actor actor) {
                // Both values are trimmed; if either ends up empty the press does nothing.
                final String loginText = getCurrentLogin();
                final String passwordText = password.getText().trim();

                if (loginText.isEmpty() || passwordText.isEmpty()) {
                    return;
                }
                // Writes the trimmed values back so the fields show exactly what is sent.
                login.setText(loginText);
                password.setText(passwordText);

                // Resetting the root alpha to 1 makes the 0.5 second fade always start from fully
                // opaque.
                game.getStage().getRoot().getColor().a = 1f;
                SequenceAction action = new SequenceAction();
                action.addAction(Actions.fadeOut(0.5f));
                // SequenceAction runs its actions in order, so the screen changes only after the
                // fade has finished.
                action.addAction(Actions.run(() -> game.setScreen(new GameScreen(game, loginText,
                        passwordText))));
                game.getStage().getRoot().addAction(action);
            }
        });

        social.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Opens one of two URLs, chosen by GS.isOmega().
                Gdx.net.openURI(GS.isOmega() ? ClientGS.settings.TWITTER_URL : ClientGS.settings.DISCORD_URL);
            }
        });

        menuButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new MainMenuScreen(game));
            }
        });

        serverButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The server dialog and its contents are built anew on every press, so the
                // highlighted server always matches the saved setting.
                final Dialog dialog = new Dialog("", skin);
                ImageButton close = new ImageButton(skin);
                dialog.getContentTable().add(close).align(Align.right);
                dialog.getContentTable().row();
                Table scrollTable = new Table();
                ScrollPane scrollPane = new ScrollPane(scrollTable, skin);
                scrollPane.setVariableSizeKnobs(false);
                scrollPane.setScrollbarsVisible(true);
                scrollPane.setFadeScrollBars(false);
                dialog.getContentTable().add(scrollPane).height(400).prefWidth(450);

                Label msg = new Label(game.getString("server_description"), skin);
                msg.setWrap(true);
                msg.setWidth(400);
                scrollTable.add(msg).expandX().fillX();
                scrollTable.row();
                // The saved setting holds the full server key, so the match below compares full
                // keys; the current server's button reads ">name<".
                String currentServer = fileManager.readSetting("server", "");
                // Server keys may carry a ":" suffix, and only the part before it is displayed; the
                // full key is saved. The entry named "local" is never listed.
                for (final String server : ClientGS.settings.SERVERS.keySet()) {
                    final String name = server.split(":")[0];
                    if (name.equals("local")) {
                        continue;
                    }
                    TextButton serverButton = new TextButton(name, skin);
                    scrollTable.add(serverButton).expandX().fillX();
                    scrollTable.row();
                    if (server.equals(currentServer)) {
                        serverButton.getLabel().setText(">" + name + "<");
                    }
                    // Each server's description comes from the string key "server_description_"
                    // plus the displayed name.
                    String serverDesc = game.getString("server_description_" + name);
                    Label serverDescLabel = new Label(serverDesc, skin);
                    serverDescLabel.setWrap(true);
                    serverDescLabel.setWidth(400);
                    scrollTable.add(serverDescLabel).fillX();
                    scrollTable.row();
                    serverButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // The server is saved before ClientGS.updateCurrentServer reads the
                            // settings, and a fresh LoginScreen with no message then rebuilds the
                            // UI.
                            fileManager.saveSetting("server", server);
                            ClientGS.updateCurrentServer(fileManager);
                            dialog.hide();
                            game.setScreen(new LoginScreen(game, null));
                        }
                    });
                }
                dialog.getContentTable().row();
                // Account deletion is offered only when neither field is empty, checked on the
                // untrimmed text.
                if (!login.getText().isEmpty() && !password.getText().isEmpty()) {
                    TextButton deleteAccount = new TextButton(game.getString("delete_account"), skin);
                    dialog.getContentTable().add(deleteAccount);
                    deleteAccount.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // The server dialog is hidden before the confirmation dialog opens.
                            dialog.hide();
                            deleteAccount();
                        }
                    });
                }
                dialog.getContentTable().row();
                dialog.show(game.getStage());
                close.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });
    }

    /**
     * Shows a confirmation dialog whose label counts down the remaining accept presses; the fifth
     * press sends PacketDeleteUser through a new KryoNet client.
     */
    public void deleteAccount() {
        final Dialog dialog = new Dialog("", game.getSkin());
        ImageButton close = new ImageButton(game.getSkin());
        dialog.text(game.getString(GS.isMMORTS() ? "delete_account" : "remove_confirmation")).pad(20);
        dialog.getContentTable().row();
        ImageButton accept = new ImageButton(game.getSkin());
        Drawable button = game.getSkin().getDrawable(GS.isOmega() ? "erase_button" : "accept_button");
        accept.setStyle(new ImageButton.ImageButtonStyle(button, button, button, button, button, button));
        // Spaces pad the label on both sides; it first shows the current counter, 5 after any
        // reset.
        final Label counterLabel = new Label("   " + deleteConfirmation + "   ", game.getSkin());
        Table table = new Table();
        dialog.getContentTable().add(table);
        table.add(close).align(Align.left);
        table.add(counterLabel);
        table.add(accept).align(Align.right);
        dialog.show(game.getStage());
        accept.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Worked example: starting from 5, presses one to four show 4, 3, 2, 1 and return;
                // the fifth shows 0, resets the counter to 5 and continues to the request.
                deleteConfirmation--;
                counterLabel.setText("   " + deleteConfirmation + "   ");
                if (deleteConfirmation > 0) {
                    return;
                }
                deleteConfirmation = STEPS_TO_DELETE;
                // A new client is made for each request, with KryoNet's write and object buffer
                // sizes of 8192 and 2048 and the serialization for InitialNetwork.packetTypes.
                final Client client = new Client(8192, 2048,
                        ClientGS.getSerialization(InitialNetwork.packetTypes));
                client.addListener(new Listener() {
                    @Override
                    public void received(Connection connection, Object o) {
                        // Only a register response is handled; the client stops after any such
                        // response, but the fields and saved credentials are cleared only when its
                        // status is OK.
                        if (o instanceof InitialNetwork.PacketRegisterUserResponse) {
                            L.d("on register response");
                            if (((InitialNetwork.PacketRegisterUserResponse) o).status == InitialNetwork.RegisterStatus.OK) {
                                // this runs on the client's update thread: the fields and settings
                                // change on the render thread
                                Gdx.app.postRunnable(() -> {
                                    login.setText("");
                                    password.setText("");
                                    FilesManager fileManager = game.getFileManager();
                                    fileManager.saveSetting("login", "");
                                    fileManager.saveSetting("password", "");
                                    game.getNotificationManager().showNotification(game.getStage(), "success");
                                });
                            }
                            client.stop();
                        }
                    }
                });
                // start() runs the client's update thread, which delivers received() calls.
                client.start();
                // connect() blocks for up to 10000 ms, so it and the send run on their own thread;
                // on IOException the client stops and a notification is posted to the render
                // thread.
                new Thread(() -> {
                    try {
                        client.connect(10000, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                        client.sendTCP(new InitialNetwork.PacketDeleteUser(login.getText(), password.getText()));
                    } catch (IOException e) {
                        client.stop();
                        Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
                    }
                }).start();
                // The dialog closes right after the fifth press, before any reply arrives.
                dialog.hide();
            }
        });

        close.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Closing resets the countdown, so the next confirmation again needs five presses.
                deleteConfirmation = STEPS_TO_DELETE;
                dialog.hide();
            }
        });
    }

    /**
     * Trimmed login text, shared by the login button and the share link.
     */
    public String getCurrentLogin() {
        return login.getText().trim();
    }

    /**
     * show message and clear
     */
    private void showMessage() {
        // Runs only while a message is pending; both branches end by clearing it.
        if (message != null) {
            // The recovery dialog is offered only outside MMORTS mode and only for the
            // "bad_password" and "no_such_user" keys; any other message becomes a notification.
            if (!GS.isMMORTS() && (message.equals("bad_password") || message.equals("no_such_user"))) {
                Skin skin = game.getSkin();
                final TextField emailOrLogin = new TextField("", skin);
                final Dialog passwordRecoveryDialog = new Dialog("", skin) {
                    @Override
                    public void result(Object obj) {
                        // Only the recover button reports true; the close button just hides the
                        // dialog.
                        if (obj.equals(true)) {
                            // Connecting blocks, so a separate thread does the connect and the
                            // send.
                            final Client client = new Client(32768, 8192,
                                    ClientGS.getSerialization(InitialNetwork.packetTypes));
                            client.start();
                            new Thread(() -> {
                                try {
                                    L.d("connecting");
                                    // The connect timeout is 4500 ms. The success notification is
                                    // posted right after sending, not on a server reply.
                                    client.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                                    String language = game.getFileManager().readSetting("language", "");
                                    L.d("send forgotten");
                                    // Sends the trimmed recovery input with the saved "language"
                                    // setting, which is empty when none is saved.
                                    client.sendTCP(new InitialNetwork.PacketForgotPassword(emailOrLogin.getText().trim(), language));
                                    Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "password_recovery_sent"));
                                    // The client stays open for 3 seconds after sending and is
                                    // then stopped by a libGDX Timer task.
                                    Timer.schedule(new Timer.Task() {
                                        @Override
                                        public void run() {
                                            client.stop();
                                        }
                                    }, 3f);
                                } catch (IOException e) {
                                    L.error("exception", e);
                                    client.stop();
                                    Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
                                }
                            }).start();
                        }
                    }
                };

                ImageButton closeDialog = new ImageButton(skin);
                Label passwordRecoveryMsg = new Label(game.getString("password_recovery_msg"), skin);
                passwordRecoveryMsg.setWrap(true);
                passwordRecoveryDialog.getContentTable().add(closeDialog).align(Align.right);
                passwordRecoveryDialog.getContentTable().row();
                passwordRecoveryDialog.getContentTable().add(passwordRecoveryMsg).prefWidth(300).pad(6, 6, 6, 6);
                passwordRecoveryDialog.getContentTable().row();
                passwordRecoveryDialog.getContentTable().add(emailOrLogin).fillX();
                passwordRecoveryDialog.button(game.getString("password_recover"), true);
                passwordRecoveryDialog.show(game.getStage());
                closeDialog.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        passwordRecoveryDialog.hide();
                    }
                });
            } else {
                game.getNotificationManager().showNotification(game.getStage(), message);
            }
            // Clearing the message keeps later resize() calls from showing it again.
            message = null;
        }
    }

    /**
     * resize() does no layout here; its only job is to show any pending message.
     */
    @Override
    public void resize(int width, int height) {
        showMessage();
    }

    /**
     * Outside MMORTS mode this screen reports a horizontal ratio of 1.2 and a vertical ratio of
     * 1.4; in MMORTS mode both are 1.
     */
    @Override
    public float getHorizontalResizeRatio() {
        return GS.isMMORTS() ? 1f : 1.2f;
    }

    @Override
    public float getVerticalResizeRatio() {
        return GS.isMMORTS() ? 1f : 1.4f;
    }

    @Override
    public void pause() {
        //nothing
    }

    @Override
    public void render(float delta) {
        //nothing
    }

    @Override
    public void dispose() {
        //nothing
    }

    @Override
    public void resume() {
        //nothing
    }

    @Override
    public void hide() {
        //nothing
    }

}
