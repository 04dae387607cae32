/*
 * Builds a stats popup on the popup layer where the player spends level points, with one row per
 * entry of ClientGS.settings.PERK_CATEGORIES showing a value and an increase button. The
 * constructor lays out the frame and the points and HP rows, then calls addStatParam for each
 * category, whose row position follows list order. updateParameters later fills in the values and
 * stores the point count that the button handlers read at click time. A click becomes a
 * PacketAddLevelPoints carrying the category's list index, sent through the entity view listener.
 * Layout, textures and which rows appear depend on GS.isMMORTS and GS.isOmega.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class LevelPointsPopup {

    private final GameContext ctx;
    private final EntityViewListener entityViewListener;
    private final Icon frame;
    /**
     * Holds the last value given to updateParameters and stays 0 until then, so clicks before that
     * send one point.
     */
    private int levelPoints;
    private final TextLabel pointsValues;
    private final TextLabel hpValue;
    /**
     * Keyed by category name; its size also sets the next row's position in addStatParam.
     */
    private final HashMap<String, TextLabel> valueLabels = new HashMap<>();
    private final ArrayList<Button> increaseButtons = new ArrayList<>();

    public LevelPointsPopup(GameContext ctx, EntityViewListener entityViewListener) {
        this.ctx = ctx;
        this.entityViewListener = entityViewListener;
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        int size = UIHelper.getIconSize().getX();
        int yOffset = 0;
        if(GS.isMMORTS()) {
            // In MMORTS every row moves down by 0.9 icon size. With size 80, yOffset is -72.
            yOffset = (int) (-size * 0.9);
        }
        // In Omega mode the backdrop is offset by -size on y from the screen center.
        Icon backdrop = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), GS.isOmega()? V2d.add(center, new V2d(0, -size)) : center, V2d.add(screenSize, 4));

        frame = new Icon(ctx, GS.isMMORTS() ? new TextureInfo(CommonPack.FRAME_B) : new TextureInfo(CommonPack.UNIT_FRAME));
        // With size 80 the frame is 440x400 in MMORTS and 480x480 otherwise.
        frame.getSpriteModel().setRequestedSize(new V2d(GS.isMMORTS() ? 5.5*size : 6 * size, (GS.isMMORTS() ? 5 : 6) * size));
        Button closeButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 12): new TextureInfo(CommonPack.UI_CONTROLLS, 11));
        closeButton.setSize(new V2d((int) (size * 0.6)));
        closeButton.setPosition(new V2d((int) (size * (GS.isMMORTS()?2.3:2.5)), (int) (size * (GS.isMMORTS()?2.05:2.6))));
        TextLabel pointsLabel = createLabel(ctx.getNotificationsManager().getString("points") + ":");
        pointsLabel.getSpriteModel().setPosition(new V2d(-2.5 * size, yOffset+2.6 * size));
        pointsValues = createLabel("");
        pointsValues.getSpriteModel().setPosition(new V2d(size*0.4, yOffset+2.6*size));
        TextLabel hpLabel = createLabel(ctx.getNotificationsManager().getString("HP") + ":");
        hpLabel.getSpriteModel().setPosition(new V2d(-2.5 * size, yOffset+2.0 * size));
        hpValue = createLabel("");
        hpValue.getSpriteModel().setPosition(new V2d(size*0.4, yOffset+2.0*size));

        // frame is already assigned at this point, which addStatParam needs because it adds each
        // row to it.
        for (String c : ClientGS.settings.PERK_CATEGORIES) {
            addStatParam(c, yOffset);
        }
        ctx.getLayerManager().getPopupLayer().addPlayable(backdrop);
        backdrop.add(frame);
        frame.add(pointsLabel);
        // The HP row is built in every mode but attached only outside MMORTS.
        if(!GS.isMMORTS()) {
            frame.add(hpLabel);
            frame.add(hpValue);
        }
        frame.add(pointsValues);
        frame.add(closeButton);
        closeButton.setOnClickListener(() -> {
            // Clears the whole popup layer, removing the backdrop and everything under it.
            ctx.getLayerManager().getPopupLayer().clear();
            return true;
        });
    }

    private void addStatParam(String c, int yOffset) {
        int size = UIHelper.getIconSize().getX();
        TextLabel statLabel = createLabel(ctx.getNotificationsManager().getString(c) + ": ");
        TextLabel valuesLabel = createLabel("");
        // The row comes from how many categories are already stored, so list order sets the
        // vertical order. With size 80 and yOffset 0 the rows are at 104, 48, -8 and so on.
        int y = (int) (size * 1.3 - size * 0.7 * valueLabels.size() + yOffset);
        statLabel.getSpriteModel().setPosition(new V2d((int) (-2.5 * size), y));
        valuesLabel.getSpriteModel().setPosition(new V2d((int) (size*0.4), y));
        // Stored after y is computed, so the first category sits at row 0; a repeated category
        // name would replace the earlier label and not move the next row down.
        valueLabels.put(c, valuesLabel);
        Button increaseButton = new Button(ctx, GS.isOmega() ? new TextureInfo(OmegaPack.BUTTONS, 5): new TextureInfo(CommonPack.UI_ICONS, 0));
        increaseButton.setSize(new V2d((int) (size * (GS.isMMORTS()?0.5:0.7))));
        increaseButtons.add(increaseButton);
        increaseButton.setPosition(new V2d((int) (size * 2.2), y - size * 0.15));

        frame.add(statLabel);
        frame.add(valuesLabel);
        frame.add(increaseButton);
        increaseButton.setOnClickListener(()->{
            // Above 20 points the player types a number capped at levelPoints, so typing 50 with
            // 30 points sends 30; text that does not parse is dropped and nothing is sent. At 20
            // or fewer points each click sends a single point.
            if(levelPoints>20) ctx.getGameListener().showTextInput(TextInputType.NUMBER, (t)->{
                try{
                    int n = Integer.parseInt(t);
                    useLevelPoint(c, n>levelPoints? levelPoints : n);
                } catch (Exception ignored) {}
            }, "", ""); else
            useLevelPoint(c, 1);
            return true;
        });
    }

    private void useLevelPoint(String c, int n){
        // c comes from this same list, so indexOf finds it; the index is what names the category
        // in the packet.
        int idx = ClientGS.settings.PERK_CATEGORIES.indexOf(c);
        entityViewListener.sendPacket(new MMONetwork.PacketAddLevelPoints(idx, n));
    }

    private TextLabel createLabel(String s) {
        // Font size is the icon size divided by 2.6 and truncated, so a size of 80 gives 30.
        TextLabel label = new TextLabel(ctx, new TextInfo(s, (int) (UIHelper.getIconSize().getX() / 2.6), ClientGS.settings.DEFAULT_FONT_COLOR, (GS.isMMORTS() ? ClientGS.settings.DEFAULT_FONT : ClientGS.settings.DEFAULT_BOLD_FONT)));
        label.getSpriteModel().setContainsRelativePositioning(true);
        return label;
    }

    public void updateParameters(ArrayList<Integer> levelPerks, int hp, int levelPoints) {
        this.levelPoints = levelPoints;
        for (int i = 0; i < ClientGS.settings.PERK_CATEGORIES.size(); i++) {
            // levelPerks is read by position in PERK_CATEGORIES order, so it needs at least one
            // entry per category.
            valueLabels.get(ClientGS.settings.PERK_CATEGORIES.get(i)).setText(String.valueOf(levelPerks.get(i)));
        }
        hpValue.setText(String.valueOf(hp));
        pointsValues.setText(String.valueOf(levelPoints));
        // At zero or fewer points every increase button is taken off the frame, and this class
        // never adds them back.
        if(levelPoints<=0)for(Button b : increaseButtons) frame.remove(b);
    }

}
