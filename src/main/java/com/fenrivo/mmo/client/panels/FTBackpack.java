package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.LevelPointsPopup;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

/**
 * Inventory tab of this client: the hero figure with the worn items above (portrait) or beside
 * (landscape) the backpack grid, the gold and, while there are free level points, the "+" that
 * spends them through LevelPointsPopup.
 */
public class FTBackpack extends BackpackContent {

    /**
     * Equipment slot offsets from the figure centre in half slots: weapon hand, head, shield hand,
     * body, legs, feet, gloves, neck, ring and back. The figure is three slots wide and four high.
     */
    private static final int[][] UNIT_SLOTS = {{-2, 1}, {0, 3}, {2, 1}, {0, 1}, {0, -1}, {0, -3}, {-2, -1}, {2, 3}, {2, -1}, {-2, 3}};

    private final UIWindowListener uiWindowListener;
    private LevelPointsPopup levelPointsPopup;

    public FTBackpack(GameContext ctx, ClientItemManager itemManager, UIWindowListener uiWindowListener,
                      EntityViewListener entityViewListener, Gravepack gravepack) {
        super(ctx, itemManager, entityViewListener, gravepack);
        this.uiWindowListener = uiWindowListener;
    }

    /**
     * Offset of equipment slot slotIndex from the centre of the character figure, or null for a
     * slot the figure does not draw.
     */
    public static V2d getUnitItemPosition(int slotIndex, int slotSize) {
        if (slotIndex < 0 || slotIndex >= UNIT_SLOTS.length) {
            return null;
        }
        return new V2d(UNIT_SLOTS[slotIndex][0] * slotSize / 2, UNIT_SLOTS[slotIndex][1] * slotSize / 2);
    }

    @Override
    void showContent() {
        uiWindowListener.onWindowOpened();
        if (isVertical()) {
            addFigure(0, 1.5, (int) (slotSize * 0.75));
            addBackpackGrid(-1.35, -0.6, 4);
            addGold(0, -2.9);
            addLevelPoints(1.5, -2.9);
        } else {
            addFigure(-2.6, 0, (int) (slotSize * 0.7));
            addBackpackGrid(-0.9, 1.35, 6);
            addGold(1.35, -1.75);
            addLevelPoints(2.85, -1.75);
        }
    }

    private void addLevelPoints(double x, double y) {
        if (levelPoints > 0) {
            Button spend = new Button(ctx, new TextureInfo(CommonPack.UI_ICONS, 0));
            spend.setSize(new V2d((int) (slotSize * 0.5)));
            spend.setPosition(at(x, y));
            spend.setOnClickListener(() -> {
                // One popup at a time.
                ctx.getLayerManager().getPopupLayer().clear();
                levelPointsPopup = new LevelPointsPopup(ctx, entityViewListener);
                levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
                return true;
            });
            frame.add(spend);
        }
    }

    @Override
    public void onReceivePacket(Object packet) {
        super.onReceivePacket(packet);
        if (packet instanceof MMONetwork.PacketBackpackItemsV3 && levelPointsPopup != null) {
            levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
        }
    }
}
