/*
 * Builds and manages a full-screen tabbed window: a black backdrop, a backpack panel, seven tab
 * buttons and a close button, all added to the window layer and tracked in one list so they can be
 * removed together. show() marks the window shown, notifies the window listener and lays
 * everything out. Clicking a tab swaps the TabContent displayed, and close() tears everything down
 * and notifies the listener again. The selected tab index survives hide/display cycles, so
 * refresh() rebuilds the layout and reopens the same tab.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.panels.ClanContent;
import com.fenrivo.mmo.client.panels.CraftingContent;
import com.fenrivo.mmo.client.panels.FTBackpack;
import com.fenrivo.mmo.client.panels.FriendsContent;
import com.fenrivo.mmo.client.panels.InfoContent;
import com.fenrivo.mmo.client.panels.MMORTSBackpack;
import com.fenrivo.mmo.client.panels.QuestLogContent;
import com.fenrivo.mmo.client.panels.SkillsContent;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.panels.ViewType;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class FTBackGUI {

    private final UIWindowListener uiWindowListener;
    private final EntityViewListener entityViewListener;
    private final GameContext ctx;
    private final ArrayList<Playable> icons = new ArrayList<>();
    private final ClientItemManager itemManager;
    private final Gravepack gravepack;
    private final ArrayList<Button> tabs = new ArrayList<>();
    private int slotSize;
    private Button currentTab;
    private int backMargin;
    /**
     * Selected tab index; it is kept across hide() so the next display() reopens that tab.
     */
    private int currentTabNum;
    private boolean shown = false;
    private TabContent tabContent;

    public FTBackGUI(GameContext ctx, UIWindowListener uiWindowListener, EntityViewListener entityViewListener, ClientItemManager itemManager, Gravepack gravepack) {
        this.ctx = ctx;
        this.uiWindowListener = uiWindowListener;
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        this.gravepack = gravepack;
    }

    /**
     * Computes slotSize, creates and places every element, then opens the current tab. A repeat
     * call must follow hide(), because this method appends to icons and tabs without clearing
     * them.
     */
    private void display() {
        final int topMargin = UIHelper.getTopMargin();
        final V2d screenSize = ctx.getLayerManager().getScreenSize();
        // Portrait: fit 7.1 slots below the top margin, capped at width/5.1. For example, at
        // 1080x1920 with topMargin 0, 1920/7.1 gives 270 and 1080/5.1 gives 211.8, so slotSize is
        // 211.
        if (screenSize.getX() < screenSize.getY()) {
            slotSize = (int) ((screenSize.getY() - topMargin) / 7.1);
            if (screenSize.getX() / 5.1 < slotSize) {
                slotSize = (int) (screenSize.getX() / 5.1);
            }
        } else {
            // Landscape: fit 8.1 slots across, capped at (height - topMargin)/4.7. For example, at
            // 1920x1080 with topMargin 0, 1920/8.1 gives 237 and 1080/4.7 gives 229.8, so slotSize
            // is 229.
            slotSize = (int) (screenSize.getX() / 8.1);
            if ((screenSize.getY() - topMargin) / 4.7 < slotSize) {
                slotSize = (int) ((screenSize.getY() - topMargin) / 4.7);
            }
        }
        Icon back = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), V2d.div(screenSize, 2));
        back.getSpriteModel().setRequestedSize(screenSize);
        Icon backpackIcon = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK));
        // backMargin reserves the top margin plus the 0.56-slot tab row; the backpack panel spans
        // y from 0 to backpackSize, which is the remaining height.
        backMargin = (int) (topMargin + 0.56 * slotSize);
        int backpackSize = screenSize.getY() - backMargin;
        backpackIcon.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), backpackSize));
        backpackIcon.setPosition(new V2d(screenSize.getX() / 2, backpackSize / 2));
        // The backdrop bypasses add() but is still recorded in icons, so hide() removes it.
        ctx.getLayerManager().getWindowLayer().addPlayable(back);
        icons.add(back);
        add(backpackIcon);
        // Tab i is centred at x = 0.3*slot + 0.6*slot*i. With slotSize 100, the tabs are 60 wide
        // and centred at 30, 90, … 390, so they sit edge to edge. Tab 0 starts on texture variant
        // 0 and the others on variant 2.
        for (int i = 0; i < 7; i++) {
            int type = i == 0 ? 0 : 2;
            Button tabButton = new Button(ctx, new TextureInfo(CommonPack.TAB_BUTTONS, type));
            Icon tabIcon = new Icon(ctx, new TextureInfo(CommonPack.TAB_ICONS, i));
            tabButton.add(tabIcon);
            tabButton.getSpriteModel().setRequestedSize(new V2d(0.6 * slotSize, 0.56 * slotSize));
            tabIcon.getSpriteModel().scale(0.7 * (slotSize / 96.0));
            double tabY = screenSize.getY() - topMargin - tabButton.getSpriteModel().getRequestedSize().getY() / 2;
            tabButton.setPosition(new V2d((int) (0.3 * slotSize + 0.6 * (slotSize * i)), (int) (tabY - 0.06 * slotSize)));
            add(tabButton);
            tabs.add(tabButton);
            // The listener captures this button; openTab derives the index from the button's icon,
            // not from the loop counter.
            tabButton.setOnClickListener(() -> {
                openTab(tabButton);
                return true;
            });
        }
        // An index set beyond the last tab through setCurrentTabNum is clamped here, so 9 becomes
        // 6.
        if (currentTabNum >= tabs.size()) {
            currentTabNum = tabs.size() - 1;
        }
        currentTab = tabs.get(currentTabNum);
        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
        closeButton.getSpriteModel().scale(1.0 * slotSize / 96);
        // The close button sits 0.4 slot from the right edge and is lowered below the top margin
        // by 40% of its own height.
        closeButton.setPosition(new V2d(screenSize.getX() - 0.4 * slotSize, screenSize.getY() - topMargin - (int) (closeButton.getSpriteModel().getRequestedSize().getY() * 0.4)));
        closeButton.setOnClickListener(() -> {
            close();
            return true;
        });
        add(closeButton);
        openTab(currentTab);
    }

    /**
     * Resets every tab to variant 2 and highlights the chosen one (variant 0 for tab 0, otherwise
     * 1). It then hides the old content and builds a fresh TabContent for that index.
     */
    private void openTab(Button button) {
        for (Button tabButton : tabs) {
            tabButton.setTextureInfo(new TextureInfo(CommonPack.TAB_BUTTONS, 2));
        }
        // The index is the texture position of the button's first contained playable, which is the
        // TAB_ICONS icon created with position i in display().
        int pos = button.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition();
        currentTabNum = pos;
        int type = pos == 0 ? 0 : 1;
        button.setTextureInfo(new TextureInfo(CommonPack.TAB_BUTTONS, type));
        if (tabContent != null) {
            tabContent.hide();
        }
        switch (pos) {
            case 0:
                if (GS.isFT()) {
                    tabContent = new FTBackpack(ctx, itemManager, uiWindowListener, entityViewListener, gravepack);
                } else {
                    tabContent = new MMORTSBackpack(ctx, itemManager, uiWindowListener, entityViewListener, gravepack);
                }
                break;
            case 1:
                tabContent = new FriendsContent(ctx, entityViewListener, ViewType.FRIENDS);
                break;
            case 2:
                tabContent = new ClanContent(ctx, entityViewListener);
                break;
            case 3:
                tabContent = new SkillsContent(ctx, entityViewListener);
                break;
            case 4:
                tabContent = new InfoContent(ctx, entityViewListener);
                break;
            case 5:
                tabContent = new QuestLogContent(ctx, entityViewListener, itemManager);
                break;
            case 6:
                tabContent = new CraftingContent(ctx, entityViewListener, itemManager);
                break;
            // Any other index leaves no content to show.
            default:
                tabContent = null;
        }
        currentTab = button;
        if (tabContent != null) {
            tabContent.show(slotSize, backMargin);
        }
    }

    /**
     * Tracking each element in icons is what lets hide() remove it later.
     */
    private void add(Playable playable) {
        ctx.getLayerManager().getWindowLayer().addPlayable(playable);
        icons.add(playable);
    }

    public boolean isVisible() {
        return shown;
    }

    /**
     * Leaves shown and currentTabNum unchanged and does not null tabContent, so only the layer and
     * lists are cleared.
     */
    private void hide() {
        if (tabContent != null) {
            tabContent.hide();
        }
        for (Playable icon : icons) {
            ctx.getLayerManager().getWindowLayer().remove(icon);
        }
        icons.clear();
        tabs.clear();
    }

    /**
     * Rebuilds the whole window in place while keeping the current tab; shown is not checked.
     */
    public void refresh() {
        hide();
        display();
    }

    /**
     * Unlike hide(), this also clears shown and tells the listener the window closed.
     */
    public void close() {
        shown = false;
        hide();
        uiWindowListener.onWindowClosed();
    }

    /**
     * Does nothing when there is no hero; otherwise the listener is notified before the layout is
     * built.
     */
    public void show() {
        if (entityViewListener.getHero() != null) {
            shown = true;
            uiWindowListener.onWindowOpened();
            display();
        }
    }

    /**
     * Takes effect at the next display() or refresh(), not immediately.
     */
    public void setCurrentTabNum(int currentTabNum) {
        this.currentTabNum = currentTabNum;
    }

    /**
     * Requires that a tab has been opened, because tabContent starts null.
     */
    public void fling(V2d from, V2d to) {
        tabContent.fling(from, to);
    }
}
