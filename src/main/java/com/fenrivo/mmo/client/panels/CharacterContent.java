/*
 * Character sheet tab built on BackpackContent. It reuses that class's packet handling, so each
 * PacketBackpackItemsV3 stores level, xp, life, attributes and points and redraws a visible tab.
 * Here showContent draws the figure and text lines instead of a backpack grid, and lastPageIndex
 * keeps it to one page. The last LevelPointsPopup opened is kept in a field so that later packets
 * can update it.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.LevelPointsPopup;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

/**
 * Character sheet: the figure with the worn items, level, xp, life, one line per attribute of
 * PERK_CATEGORIES and the free level points, which the "+" button spends through LevelPointsPopup.
 */
public class CharacterContent extends BackpackContent {

    /**
     * Shown as the caption in place of the "backpack" string.
     */
    private final String login;
    private LevelPointsPopup levelPointsPopup;

    public CharacterContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager,
                            Gravepack gravepack, String login) {
        super(ctx, itemManager, entityViewListener, gravepack);
        this.login = login;
    }

    /**
     * No backpack here, so a single page.
     */
    @Override
    int lastPageIndex() {
        // show then sets pagesCount to 0 and resets any larger page back to 0.
        return 0;
    }

    @Override
    String getCaption() {
        return login;
    }

    @Override
    void showContent() {
        boolean vertical = isVertical();
        addFigure(vertical ? -1.2 : -2.6, vertical ? 1.4 : 0, (int) (slotSize * 0.7));
        ArrayList<String> lines = new ArrayList<>();
        lines.add(text("level") + ": " + level);
        lines.add(text("xp") + ": " + xp + "/" + xpLevel);
        lines.add(text("HP") + ": " + life + "/" + maxLife);
        // Stops at the shorter list, so a missing attribute or an extra category drops a line
        // instead of failing.
        for (int i = 0; i < ClientGS.settings.PERK_CATEGORIES.size() && i < attributes.size(); i++) {
            lines.add(text(ClientGS.settings.PERK_CATEGORIES.get(i)) + ": " + attributes.get(i));
        }
        lines.add(text("points") + ": " + levelPoints);
        // Portrait puts the lines beside the figure and then under it; landscape one column on
        // the right.
        double x = vertical ? 0.3 : -0.9;
        double y = vertical ? 2.7 : 1.6;
        for (int i = 0; i < lines.size(); i++) {
            if (vertical && i == 4) {
                x = -2.2;
                y = -0.3 + 0.45 * i;
            }
            frame.add(new TextLabel(ctx, new TextInfo(lines.get(i), slotSize / 4, ClientGS.settings.DEFAULT_FONT_COLOR,
                    ClientGS.settings.DEFAULT_FONT), at(x, y - 0.45 * i)));
        }
        if (levelPoints > 0) {
            Button spend = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 5));
            spend.setSize(new V2d((int) (slotSize * 0.45)));
            // Uses x and y after any portrait switch, so the button sits 2.4 slots right of the
            // last line, the points line.
            spend.setPosition(at(x + 2.4, y - 0.45 * (lines.size() - 1)));
            spend.setOnClickListener(() -> {
                // One popup at a time.
                ctx.getLayerManager().getPopupLayer().clear();
                levelPointsPopup = new LevelPointsPopup(ctx, entityViewListener);
                // The popup starts with the values held when the button is clicked.
                levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
                return true;
            });
            frame.add(spend);
        }
    }

    private String text(String key) {
        return ctx.getNotificationsManager().getString(key);
    }

    @Override
    public void onReceivePacket(Object packet) {
        // super runs first, so attributes, maxLife and levelPoints already hold the new packet's
        // values.
        super.onReceivePacket(packet);
        if (packet instanceof MMONetwork.PacketBackpackItemsV3 && levelPointsPopup != null) {
            levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
        }
    }
}
