/*
 * Builds a modal popup describing one perk and, depending on the player's state, offers buttons to
 * toggle it in the toolbox and to learn it. Everything happens in the constructor. A
 * screen-covering frame is placed on the popup layer, and a six-icon-square panel holding the
 * title, required level, description, icon and close button is attached to it. The toolbox toggle
 * and the learn button are added only when their conditions hold. Clicks change the caller's
 * `allPerkIds` and `enableForToolboxIds` lists in place and send network packets; closing or
 * learning clears the whole popup layer.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.perks.Perk;
import com.fenrivo.mmo.common.perks.PerkType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class PerkInfoWindow {

    /**
     * The lists are read and, from click handlers, modified after the constructor returns, so the
     * caller must keep passing the same live lists it uses elsewhere.
     */
    public PerkInfoWindow(GameContext ctx, Perk perk, ArrayList<Integer> allPerkIds, ArrayList<Integer> enableForToolboxIds,
                          ArrayList<Integer> attributeLevels, EntityViewListener entityViewListener, int attributePoints, TabContent replyToTab) {
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        int iconSize = UIHelper.getIconSize().getX();

        //--------- Frame to cover the screen ---------
        Icon frame = new Icon(ctx,
                new TextureInfo(CommonPack.UI_CONTROLLS, 11),
             V2d.div(screenSize, 2), V2d.add(screenSize, 4));

        //--------- Perk window ---------
        Icon perkWindow = new Icon(ctx, new TextureInfo(CommonPack.UNIT_FRAME),
                new V2d(0, UIHelper.getIconSize().getX() / 2));
        // Children are positioned relative to this panel. The title added next uses 0.4 of an icon
        // as font size when the name is longer than 16 characters and 0.5 otherwise; with a
        // 64-pixel icon that is 25 versus 32.
        perkWindow.getSpriteModel().setRequestedSize(new V2d(iconSize * 6, iconSize * 6));

        //--------- Title and other things as a child for perk's background ---------
        // Perk's title above its icon
        perkWindow.add(new TextLabel(ctx, new TextInfo(perk.getName(), (int) (
                iconSize * (perk.getName().length() > 16 ? 0.4 : 0.5)),
                ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER),
                    new V2d(0, iconSize * 2.8)));

        //--------- Perk's needed points ---------
        String category = perk.getCategory();
        // Two lines: the localized "needed" word, then the localized category in lower case
        // followed by the perk's level, for example "strength: 3".
        TextInfo neededInfo = new TextInfo(ctx.getNotificationsManager().getString("needed") + "\n" +
                        ctx.getNotificationsManager().getString(category).toLowerCase() + ": " + perk.getLevel(),
                        iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.CENTER);
        // A negative spacing pulls the two lines closer together; the same is done for the toolbox
        // label below.
        neededInfo.setSpaceBetweenLines(-0.2f);
        perkWindow.add(new TextLabel(ctx,
                neededInfo,
                new V2d(iconSize, iconSize * 2.2)));

        //--------- Perk's description ---------
        final boolean isImplemented = perk.isImplemented();
        // Unimplemented perks show the "not_implemented" string instead of their description; the
        // same flag later blocks the learn button.
        perkWindow.add(new TextLabel(ctx, new TextInfo(ClientHelper.wrapText(32,
                (!isImplemented ? ctx.getNotificationsManager().getString("not_implemented") : perk.getDescription())),
                iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT),
                new V2d(-iconSize * 2.5, iconSize * 0.4)));

        //--------- Perk's icon ---------
        boolean isLearned = allPerkIds.contains(perk.getId());
        // The perk id is the texture index in both packs; only the pack changes between the
        // learned and unlearned look.
        Icon perkIcon = new Icon(ctx,
                new TextureInfo(isLearned ? CommonPack.SKILLS_ACTIVE : CommonPack.SKILLS, perk.getId()),
                new V2d(-iconSize * 1.6, iconSize * 1.4));
        perkIcon.getSpriteModel().setRequestedSize(new V2d(iconSize * 2));
        perkWindow.add(perkIcon);

        //--------- Perk's toggling ---------
        V2d perkOnTabPos = new V2d(iconSize, iconSize);
        // The toggle appears only for perks already learned that are not passive.
        if (allPerkIds.contains(perk.getId()) && perk.getType() != PerkType.PASSIVE) {
            TextInfo toolboxInfo = new TextInfo(ClientHelper.wrapText(18, ctx.getNotificationsManager().getString("show_in_toolbox")),
                            iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT);
            toolboxInfo.setSpaceBetweenLines(-0.2f);
            perkWindow.add(new TextLabel(ctx,
                    toolboxInfo,
                    new V2d(0, iconSize * 1.4)));
            // For non-passive perks add toggling button
            boolean on = enableForToolboxIds.contains(perk.getId());
            Button toggleButton =  new Button(ctx,
            new TextureInfo(CommonPack.UI_ICONS, on ? 0 : 2),
                   new V2d(iconSize * -0.4, iconSize * 0.9));
            toggleButton.getSpriteModel().setRequestedSize(new V2d(iconSize));
            perkWindow.add(toggleButton);
            // The handler reads the list again on each click rather than using the captured `on`,
            // so repeated clicks keep alternating between the two states.
            toggleButton.setOnClickListener(() -> {
                boolean currentlyOn = enableForToolboxIds.contains(perk.getId());
                // Index 0 is the "on" image and 2 the "off" image, matching the initial choice
                // above; the image is flipped to the opposite of the current state.
                toggleButton.getSpriteModel().setTextureInfo(new TextureInfo(CommonPack.UI_ICONS, currentlyOn ? 2 : 0));
                // The same packet is sent for enabling and disabling; only the local list records
                // which way it went.
                entityViewListener.sendPacket(new MMONetwork.PacketEnablePerk(perk.getId()));
                if (currentlyOn)
                    enableForToolboxIds.remove(perk.getId());
                else enableForToolboxIds.add(perk.getId());
                return true;
            });
        }

        //--------- Close button ---------
        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 12),
                new V2d((int) (iconSize * 2.6), (int) (iconSize * 2.6)));
        closeButton.setSize(new V2d((int) (iconSize * 0.6)));
        closeButton.setOnClickListener(() -> {
            // Clearing the popup layer removes the frame and everything attached to it.
            ctx.getLayerManager().getPopupLayer().clear();
            return true;
        });

        // The frame goes onto the popup layer before the learn checks, so the window shows even
        // when one of the early returns below skips the learn button.
        ctx.getLayerManager().getPopupLayer().addPlayable(frame);

        frame.add(perkWindow);

        perkWindow.add(closeButton);

        //--------- Buy perk button ---------
        // Check if this is a primary perk or previous perk is bought
        if (perk.getParentIds().get(0) != -1 && !allPerkIds.containsAll(perk.getParentIds())) {
            // Stops here, leaving only the close button, unless the first parent id is -1 (a root
            // perk) or every parent is learned. The parent list must hold at least one entry for
            // `get(0)`.
            return;
        }
        // `attributeLevels` must follow the order of `PERK_CATEGORIES`; a category missing from
        // that list gives index -1, and `get` throws.
        int attributeLevel = attributeLevels.get(ClientGS.settings.PERK_CATEGORIES.indexOf(perk.getCategory()));
        L.d("perk lvl = " + perk.getLevel() + " attribute lvl = " + attributeLevel + " perk points=" + attributePoints);

        for (Integer perkId : allPerkIds) {
            L.d("avail perk=" + perkId);
        }

        for (Integer perkId : enableForToolboxIds) {
            L.d("enable perk=" + perkId);
        }

        // The learn button needs the perk level to be at or below the category's attribute level,
        // at least one point, an implemented perk that is not yet learned. For example, perk level
        // 3 with attribute level 2 shows no button.
        if (perk.getLevel() > attributeLevel || attributePoints <= 0 || !isImplemented || allPerkIds.contains(perk.getId())) {
            return;
        }

        final Button learnButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                        new TextInfo(ctx.getNotificationsManager().getString("learn"),
                        iconSize / 3, 0xFF000000, ClientGS.settings.DEFAULT_BOLD_FONT));
        learnButton.setPosition(perkOnTabPos);
        learnButton.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize * 0.7));
        perkWindow.add(learnButton);

        learnButton.setOnClickListener(() -> {
            // The id is added before the refresh so the tab redraws the perk as learned; the
            // caller sees the same change because the list is shared.
            allPerkIds.add(perk.getId());
            replyToTab.refresh();
            entityViewListener.sendPacket(new MMONetwork.PacketLearnPerk(perk.getId()));
            ctx.getLayerManager().getPopupLayer().clear();
            return true;
        });
    }
}
