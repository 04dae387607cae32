package com.fenrivo.mmo.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.common.network.MMONetwork;

/**
 * Picks the colour and border colour of a name label, opened by the server command
 * "open recolor_name NAME". Red, green and blue sliders for each, previewed on the name. OK sends
 * "/recolor_name COLOR BORDER NAME" with both colours as ARGB8888 in hex (AARRGGBB); the name
 * goes last as it may hold spaces.
 */
class ColorNameEditor implements GdxWindow {

    private final Color color = new Color();
    private final Color borderColor = new Color(Color.BLACK);

    ColorNameEditor(final GameScreen gameScreen, MMOGame game, final Scenario scenario, final String entitySpec) {
        Skin skin = game.getSkin();
        Color.argb8888ToColor(color, ClientGS.settings.DEFAULT_FONT_COLOR);
        color.a = 1;
        Dialog dialog = new Dialog("", skin) {
            @Override
            protected void result(Object object) {
                if (object.equals(true)) {
                    scenario.sendPacket(new MMONetwork.PacketChatMsg("/recolor_name " + toHex(color) + " "
                            + toHex(borderColor) + " " + entitySpec));
                }
                gameScreen.closeWindow();
            }
        };
        Label name = new Label(entitySpec, skin);
        Label border = new Label(entitySpec, skin);
        name.setColor(color);
        border.setColor(borderColor);
        Table content = dialog.getContentTable();
        content.add(name).colspan(2);
        content.row();
        content.add(colorSliders(skin, color, name));
        content.add(colorSliders(skin, borderColor, border));
        content.row();
        content.add(border).colspan(2);
        dialog.button("OK", true);
        dialog.button("Cancel", false);
        dialog.show(game.getStage());
    }

    /**
     * Red, green and blue sliders from 0 to 255, changing the colour in place and tinting the
     * preview.
     */
    private static Table colorSliders(Skin skin, final Color color, final Label preview) {
        Table table = new Table(skin);
        String[] names = {"R", "G", "B"};
        for (int i = 0; i < names.length; i++) {
            final int channel = i;
            final Slider slider = new Slider(0, 255, 1, false, skin);
            slider.setValue(Math.round((i == 0 ? color.r : i == 1 ? color.g : color.b) * 255));
            table.add(names[i]).padRight(4);
            table.add(slider).width(160).pad(2);
            table.row();
            slider.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    float value = slider.getValue() / 255f;
                    if (channel == 0) {
                        color.r = value;
                    } else if (channel == 1) {
                        color.g = value;
                    } else {
                        color.b = value;
                    }
                    preview.setColor(color);
                }
            });
        }
        return table;
    }

    static String toHex(Color color) {
        return String.format("%08X", Color.argb8888(color));
    }
}
