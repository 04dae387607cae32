package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

/**
 * The picture of one attribute (factor) with a "+" button beside it that spends a level point on
 * it. The button shows only while there are points to spend. Both are shown through the
 * LevelPoints holder.
 */
public class FactorIcon extends Icon {

    private final LevelPoints levelPoints;
    private final Button increaseButton;
    private boolean increaseShown;

    public FactorIcon(GameContext ctx, LevelPoints levelPoints, int factorIndex, V2d position, int size) {
        super(ctx, new TextureInfo(CommonPack.FACTORS, factorIndex), position, new V2d(size));
        this.levelPoints = levelPoints;
        increaseButton = new Button(ctx, GS.isOmega() ? new TextureInfo(OmegaPack.BUTTONS, 5) : new TextureInfo(CommonPack.UI_ICONS, 0),
                V2d.add(position, new V2d(size, 0)));
        increaseButton.setSize(new V2d((int) (size * 0.6)));
        increaseButton.setOnClickListener(() -> {
            if (levelPoints.getLevelPoints() > 0) {
                levelPoints.spendLevelPoint(factorIndex, 1);
            }
            return true;
        });
        levelPoints.add(this);
        updateLevelPoints();
    }

    /**
     * Shows or hides the "+" button after the number of points changed.
     */
    public void updateLevelPoints() {
        boolean show = levelPoints.getLevelPoints() > 0;
        if (show && !increaseShown) {
            levelPoints.add(increaseButton);
        } else if (!show && increaseShown) {
            levelPoints.remove(increaseButton);
        }
        increaseShown = show;
    }
}
