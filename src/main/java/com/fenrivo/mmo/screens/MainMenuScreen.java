/*
 * Builds the main menu: five buttons whose skin styles and layout depend on the flavor flags
 * GS.isOmega() and GS.isMMORTS() and, for MMORTS, on isVertical(). Register opens
 * MMORTSRegisterScreen or RegisterScreen depending on the flavor, login opens LoginScreen, credits
 * opens CreditsScreen, and help opens an address from the localized strings. The language button
 * shows a scrollable dialog built from ClientGS.settings.SUPPORTED_LANGUAGES. Choosing an entry
 * saves its code, reloads texts and skin, and rebuilds this screen so the new strings and styles
 * apply.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.TextUtil;

import java.text.Normalizer;

class MainMenuScreen extends CustomSizeScreen {

    private final MMOGame game;

    public MainMenuScreen(final MMOGame game) {
        this.game = game;
    }

    @Override
    public void render(float delta) {

    }

    @Override
    public void show() {
        final Skin skin = game.getSkin();
        final Table rootTable = new Table(skin);
        GdxTextsManager notificationManager = game.getNotificationManager();
        rootTable.setBackground(getBackground());
        rootTable.setFillParent(true);
        game.getStage().addActor(rootTable);

        Table menuTable;
        TextButton loginButton, registerButton, languageButton, helpButton, creditsButton;

        // MMORTS gives each button its own numbered skin style; other flavors use the default
        // TextButton style.
        if (GS.isMMORTS()) {
            loginButton = new TextButton(notificationManager.getString("login_button"), skin, "button_0");
            registerButton = new TextButton(notificationManager.getString("register_button"), skin, "button_1");
            languageButton = new TextButton(notificationManager.getString("settings_language"), skin, "button_2");
            helpButton = new TextButton(notificationManager.getString("help"), skin, "button_3");
            creditsButton = new TextButton(notificationManager.getString("credits"), skin, "button_4");
        } else {
            loginButton = new TextButton(notificationManager.getString("login_button"), skin);
            registerButton = new TextButton(notificationManager.getString("register_button"), skin);
            languageButton = new TextButton(notificationManager.getString("settings_language"), skin);
            helpButton = new TextButton(notificationManager.getString("help"), skin);
            creditsButton = new TextButton(notificationManager.getString("credits"), skin);
        }

        // Omega is checked first and gets a full-width logo; MMORTS in vertical layout gets an
        // image with a minimum cell size of 400; every other case shows no image.
        if (GS.isOmega()) {
            final Drawable drawable = skin.getDrawable("screen_logo");
            final ImageButton imageButton = new ImageButton(drawable);
            rootTable.add(imageButton).fillX().uniformX();
            rootTable.row().pad(5, 0, 5, 0);
        } else if (GS.isMMORTS() && isVertical()) {
            final Drawable drawable = skin.getDrawable("knight");
            final ImageButton imageButton = new ImageButton(drawable);
            imageButton.getImageCell().minSize(400);
            rootTable.add(imageButton);
            rootTable.row().pad(5, 0, 5, 0);
        }

        // Omega fixes a 260 minimum width, MMORTS nests the buttons in a full-width menuTable, and
        // the remaining flavors use uniformX so every button shares the widest button's width.
        if (GS.isOmega()) {
            rootTable.add(loginButton).minWidth(260);
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(registerButton).minWidth(260);
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(languageButton).minWidth(260);
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(helpButton).minWidth(260);
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(creditsButton).minWidth(260);
        } else if (GS.isMMORTS()) {
            menuTable = new Table();
            rootTable.add(menuTable).fillX();
            menuTable.add(loginButton).fillX();
            menuTable.row().pad(5, 0, 5, 0);
            menuTable.add(registerButton).fillX();
            menuTable.row().pad(5, 0, 5, 0);
            menuTable.add(languageButton).fillX();
            menuTable.row().pad(5, 0, 5, 0);
            menuTable.add(helpButton).fillX();
            menuTable.row().pad(5, 0, 5, 0);
            menuTable.add(creditsButton).fillX();
        } else {
            rootTable.add(loginButton).uniformX().fillX();
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(registerButton).uniformX().fillX();
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(languageButton).uniformX().fillX();
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(helpButton).uniformX().fillX();
            rootTable.row().pad(5, 0, 5, 0);
            rootTable.add(creditsButton).uniformX().fillX();
        }

        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(GS.isMMORTS() ? new MMORTSRegisterScreen(game) : new RegisterScreen(game));
            }
        });

        loginButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new LoginScreen(game, null));
            }
        });

        languageButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final Dialog dialog = new Dialog("", skin);
                ImageButton closeButton = new ImageButton(skin);
                dialog.getContentTable().add(closeButton).align(Align.topRight);
                dialog.getContentTable().row();
                Table languageTable = new Table();
                ScrollPane pane = new ScrollPane(languageTable, skin);
                pane.setVariableSizeKnobs(false);
                pane.setScrollbarsVisible(true);
                pane.setFadeScrollBars(false);
                // MMORTS uses a smaller dialog, 180 high with a preferred width of 300, against
                // 400 and 350 elsewhere.
                dialog.getContentTable().add(pane).height(GS.isMMORTS() ? 180 : 400).prefWidth(GS.isMMORTS() ? 300 : 350);

                final FilesManager filesManager = game.getFileManager();
                // The default is an empty string, which matches no language code, so no entry is
                // marked when no language has been saved yet.
                final String currentLanguage = filesManager.readSetting("language", "");
                // When the loaded texts define a non-empty "language_characters", names are
                // stripped of accents: NFD splits "é" into "e" plus a combining mark, the regex
                // drops the mark, and the result is then passed through TextUtil.convertCyrillic.
                final boolean needsLatin = !game.getString("language_characters").isEmpty();

                for (final String s : ClientGS.settings.SUPPORTED_LANGUAGES) {
                    // Each entry is "code;name"; an entry without ";" makes parts[1] throw. Spaces
                    // become line breaks, so multi-word names wrap onto separate lines.
                    String[] parts = s.split(";");
                    final String languageIsoCode = parts[0];
                    String languageName = parts[1];
                    languageName = languageName.replace(" ", "\n");

                    if (needsLatin) {
                        languageName = Normalizer.normalize(languageName, Normalizer.Form.NFD);
                        languageName = languageName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                        languageName = TextUtil.convertCyrillic(languageName);
                    }
                    Button languageOption;
                    // MMORTS shows check boxes, with the current language ticked; other flavors
                    // show buttons and mark the current one by wrapping it, so "English" becomes
                    // ">English<".
                    if (GS.isMMORTS()) {
                        languageOption = new CheckBox(languageName, skin);
                        if (languageIsoCode.equals(currentLanguage)) {
                            languageOption.setChecked(true);
                        }
                        languageTable.row().pad(10);
                        languageTable.add(languageOption).align(Align.left);
                    } else {
                        if (languageIsoCode.equals(currentLanguage)) {
                            languageName = ">" + languageName + "<";
                        }
                        languageOption = new TextButton(languageName, skin);
                        languageTable.add(languageOption).growX();
                        languageTable.row();
                    }

                    languageOption.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Texts and skin are reloaded before the new MainMenuScreen is set,
                            // because its show() reads strings and styles from them.
                            filesManager.saveSetting("language", languageIsoCode);
                            game.getNotificationManager().loadTexts();
                            game.reloadSkin();
                            dialog.hide();
                            game.setScreen(new MainMenuScreen(game));
                        }
                    });
                }

                dialog.getContentTable().row();
                dialog.show(game.getStage());

                // As in the register screen, the close listener is attached after the dialog is
                // shown; it only runs on a later click.
                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });

        helpButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The help address is read from the localized strings, so it follows the selected
                // language.
                Gdx.net.openURI(game.getString("help_url"));
            }
        });

        creditsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.setScreen(new CreditsScreen(game));
            }
        });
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
