/*
 * Shows a full-screen window with a black background, six tab buttons and a close button, and
 * swaps a content panel as tabs are chosen. show opens it only when a hero exists and tells the
 * window listener; display builds every element and registers it in icons, hide removes them all,
 * and refresh rebuilds in place. The selected tab index survives hide, so a refreshed or reopened
 * window returns to it, and setCurrentTabNum picks it before the next display.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.panels.ClanContent;
import com.fenrivo.mmo.client.panels.MMORTSBackpack;
import com.fenrivo.mmo.client.panels.MMORTSCraftingContent;
import com.fenrivo.mmo.client.panels.SkillsContent;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class MMORTSBackGUI {
    /**
     * Every playable put on the window layer, so hide can remove each one.
     */
    private final ArrayList<Playable> icons = new ArrayList<>();
    private final ArrayList<Button> tabs = new ArrayList<>();
    private boolean shown = false;
    private final GameContext ctx;
    private final UIWindowListener uiWindowListener;
    private final EntityViewListener entityViewListener;
    private final ClientItemManager itemManager;
    private final Gravepack gravepack;
    private TabContent tabContent;
    /**
     * Kept across rebuilds; tabs 4 and 5 reset it to 0 because they leave the window.
     */
    private int currentTabNum;
    private int slotSize;
    private int backMargin;
    private Button currentTab;

    public MMORTSBackGUI(GameContext ctx, UIWindowListener uiWindowListener, EntityViewListener entityViewListener, ClientItemManager itemManager, Gravepack gravepack) {
        this.ctx=ctx;
        this.uiWindowListener=uiWindowListener;
        this.entityViewListener=entityViewListener;
        this.itemManager=itemManager;
        this.gravepack=gravepack;
    }

    private void display() {
        int topMargin = UIHelper.getTopMargin();
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        boolean vertical = screenSize.getX() < screenSize.getY();
        if (vertical) {
            // A fourteenth of the usable height in portrait or of the width in landscape, e.g.
            // 1920 wide gives 137; tab, close button and content sizes all scale from it.
            slotSize = (screenSize.getY() - topMargin) / 14;
        } else {
            slotSize = (screenSize.getX() / 14);
        }
        Icon background = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), V2d.div(screenSize, 2));
        background.getSpriteModel().setRequestedSize(screenSize);
        // Given to the tab content so it is laid out 4.25 slots past the top margin.
        backMargin = (int) (topMargin + slotSize * 4.25);
        ctx.getLayerManager().getWindowLayer().addPlayable(background);
        icons.add(background);
        int slotNum = 0;
        for (int i = 0; i < 6; i++) {
            // Only the first tab starts with the selected frame 0, the rest with frame 2; openTab
            // repaints them all anyway.
            Button tabBtn = new Button(ctx, new TextureInfo(CommonPack.TAB_BUTTONS, i == 0 ? 0 : 2));
            Icon tabIcon = new Icon(ctx, new TextureInfo(CommonPack.TAB_ICONS, i));
            tabBtn.add(tabIcon);
            tabBtn.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.4)));
            tabIcon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.4)));
            tabIcon.getSpriteModel().setPosition(new V2d(0, slotSize * 0.15));
            int y = (int) ((screenSize.getY() - topMargin) - (slotSize * 0.9));
            if (vertical) {
                // Tabs sit one slot apart, starting 2.5 slots left of centre in portrait and 6.25
                // in landscape.
                tabBtn.setPosition(new V2d((int) ((screenSize.getX() / 2) - (slotSize * 2.5) + (slotSize * (slotNum++))), y));
            } else {
                tabBtn.setPosition(new V2d((int) ((screenSize.getX() / 2) - (slotSize * 6.25) + (slotSize * (slotNum++))), y));
            }
            add(tabBtn);
            tabs.add(tabBtn);
            tabBtn.setOnClickListener(() -> {
                openTab(tabBtn);
                return true;
            });
        }
        // An index set too high through setCurrentTabNum falls back to the last tab.
        if(currentTabNum>=tabs.size()) {
            currentTabNum=tabs.size()-1;
        }

        currentTab=tabs.get(currentTabNum);

        Button closeBtn = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
        closeBtn.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.6)));
        int y = (int) ((screenSize.getY() - topMargin) - (slotSize * 0.4));
        closeBtn.setPosition(new V2d(screenSize.getX() - slotSize * 0.4, y));
        closeBtn.setOnClickListener(() -> {
            close();
            return true;
        });
        add(closeBtn);
        openTab(currentTab);
    }

    private void openTab(Button b) {
        for (Button tab : tabs) {
            tab.setTextureInfo(new TextureInfo(CommonPack.TAB_BUTTONS, 2));
        }
        // The tab index is read from the frame of the button's first contained playable, its tab
        // icon, so that icon must stay the first child added.
        int tabNum = b.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition();
        currentTabNum=tabNum;
        // A selected tab uses frame 0 for tab 0 and frame 1 otherwise, while unselected tabs use
        // frame 2.
        b.setTextureInfo(new TextureInfo(CommonPack.TAB_BUTTONS,tabNum == 0 ? 0 : 1));
        if(tabContent!=null) tabContent.hide();
        switch (tabNum) {
            case 0:
                tabContent = new MMORTSBackpack(ctx, itemManager, uiWindowListener,entityViewListener,gravepack);
                break;
            case 1:
                tabContent = new ClanContent(ctx, entityViewListener);
                break;
            case 2:
                tabContent = new SkillsContent(ctx,entityViewListener);
                break;
            case 3:
                tabContent = new MMORTSCraftingContent(ctx,entityViewListener,itemManager);
                break;
            case 4:
                // These tabs leave the window instead of showing content: the old content is
                // already hidden, and currentTab keeps its previous button.
                currentTabNum=0;
                entityViewListener.closeForeground();
                ctx.getGameListener().openSettingsWindow();
                return;
            case 5:
                currentTabNum=0;
                entityViewListener.closeForeground();
                return;
            default:
                tabContent = null;
                break;
        }
        currentTab=b;
        if(tabContent!=null) tabContent.show(slotSize, backMargin);
    }

    private void add(Playable p) {
        ctx.getLayerManager().getWindowLayer().addPlayable(p);
        icons.add(p);
    }

    public boolean isVisible() {
        return shown;
    }

    private void hide() {

        if(tabContent!=null) tabContent.hide();

        for (Playable icon : icons) {
            ctx.getLayerManager().getWindowLayer().remove(icon);
        }
        icons.clear();
        // Cleared with icons because display adds six new tab buttons on each call.
        tabs.clear();
    }

    public void refresh() {
        hide();
        display();
    }

    public void close() {
        shown = false;
        hide();
        uiWindowListener.onWindowClosed();
    }

    public void show() {
        // Without a hero nothing happens and shown stays false.
        if(entityViewListener.getHero()!=null) {
            shown = true;
            uiWindowListener.onWindowOpened();
            display();
        }
    }

    public void setCurrentTabNum(int currentTabNum) {
        this.currentTabNum = currentTabNum;
    }

    public void fling(V2d velocity,V2d hitPos) {
        tabContent.fling(velocity,hitPos);
    }
}
