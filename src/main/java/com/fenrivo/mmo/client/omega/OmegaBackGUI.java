/*
 * Builds the full-screen tabbed back-panel window on the window layer. show() opens it only when a
 * hero exists, notifies the window listener and lays out a background and eight tab buttons sized
 * from the screen. Each tab's click handler resets every tab to its inactive look, highlights
 * itself, hides the previous content and creates a new content panel for its index, which is shown
 * at the computed slot size and tab row height. Every playable placed through add is tracked so
 * hide can remove it; refresh rebuilds by hiding then displaying, and setCurrentTab only takes
 * effect on the next display.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.panels.BackpackContent;
import com.fenrivo.mmo.client.panels.CharacterContent;
import com.fenrivo.mmo.client.panels.ClanContent;
import com.fenrivo.mmo.client.panels.CraftingContent;
import com.fenrivo.mmo.client.panels.FriendsContent;
import com.fenrivo.mmo.client.panels.InfoContent;
import com.fenrivo.mmo.client.panels.PerksContent;
import com.fenrivo.mmo.client.panels.QuestLogContent;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.panels.ViewType;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class OmegaBackGUI {

    /**
     * Every playable that add puts on the window layer, so hide removes exactly these and nothing
     * else on the layer.
     */
    private final ArrayList<Playable> icons = new ArrayList<>();
    /**
     * List order is the tab index used by the click handler's switch, so buttons must be appended
     * in loop order.
     */
    private final ArrayList<Button> tabs = new ArrayList<>();
    private final int TABS_COUNT = 8;
    private boolean shown = false;
    private GameContext ctx;
    private ClientItemManager itemManager;
    private TabContent tabContent;
    private UIWindowListener uiWindowListener;
    private Playable top;
    private EntityViewListener entityViewListener;
    private int slotSize;
    /**
     * Tab triggered at the end of display; it survives hide, so refresh reopens the same tab.
     */
    private int currentTab = 0;
    private Gravepack gravepack;
    private String login;
    private String lang;

    public OmegaBackGUI(GameContext ctx, ClientItemManager itemManager, UIWindowListener uiWindowListener, Playable top, EntityViewListener entityViewListener, Gravepack gravepack, String login, String lang) {
        this.ctx = ctx;
        this.itemManager = itemManager;
        this.uiWindowListener = uiWindowListener;
        this.top = top;
        this.entityViewListener = entityViewListener;
        this.gravepack = gravepack;
        this.login = login;
        this.lang = lang;
    }

    private void display() {
        V2d size = ctx.getLayerManager().getScreenSize();
        // This local shadows the field: the height of the top playable plus the top margin, below
        // which the window is laid out.
        int top = this.top.getSpriteModel().getRequestedSize().getY() + UIHelper.getTopMargin();
        gravepack.setPosition(new V2d(0, top));
        slotSize = 0;
        boolean portrait = size.getX() < size.getY();
        // Portrait fits 7.1 slots into the remaining height, capped by 5.1 across the width; e.g.
        // 1080x1920 with top 200 gives 1720/7.1=242 and 1080/5.1=211, so slotSize is 211.
        if (portrait) {
            slotSize = (int) ((size.getY() - top) / 7.1);
            int slotWidth = (int) (size.getX() / 5.1);
            if (slotWidth < slotSize) {
                slotSize = (int) (size.getX() / 5.1);
            }
        } else {
            // Landscape fits 8.1 slots across the width, capped by 4.7 down the height left under
            // the top bar.
            int slotWidth = (int) (size.getX() / 8.1);
            slotSize = slotWidth;
            int slotHeight = (int) ((size.getY() - top) / 4.7);
            if (slotHeight < slotSize) {
                slotSize = (int) ((size.getY() - top) / 4.7);
            }
        }

        // Tab art is sized against a 64-unit slot, so design sizes are multiplied by this;
        // slotSize 128 gives 2.0.
        double slotScale = slotSize / 64D;

        Icon darkBackgroundIcon = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), V2d.div(size, 2));
        darkBackgroundIcon.getSpriteModel().setRequestedSize(size);


        Icon background = new Icon(ctx, new TextureInfo(OmegaPack.BACKGROUND));
        background.getSpriteModel().setRequestedSize(new V2d(size.getX(), (int) (size.getY() - top - slotSize / 3.6)));
        background.setPosition(new V2d(size.getX() / 2, (int) ((size.getY() - top) / 2 - slotSize / 3.6)));
        add(background);

        int tabButtonsY = (int) (top + slotSize * 0.45);

        for (int i = 0; i < TABS_COUNT; i++) {
            // First tab starts with button frame 0 and icon frame 0, the others with inactive
            // frame 2 and icon i+8; the trigger at the end of display restyles them anyway.
            Button tab = new Button(ctx, new TextureInfo(OmegaPack.TAB_BUTTONS, i == 0 ? 0 : 2));
            Icon icon = new Icon(ctx, new TextureInfo(OmegaPack.TAB_ICONS, i == 0 ? i : i + TABS_COUNT));
            tab.add(icon);
            tab.getSpriteModel().setRequestedSize(new V2d(42 * slotScale, 29 * slotScale));
            icon.getSpriteModel().setRequestedSize(new V2d(16 * slotScale, 16 * slotScale));
            // Tabs sit 0.65 slot apart starting 0.3 slot in, on a row derived from the screen
            // height minus top, half the tab height and a small slot-based gap.
            tab.setPosition(new V2d((int) (slotSize * i * 0.65 + slotSize * 0.3), (int) (size.getY() - top - tab.getSpriteModel().getRequestedSize().getY() / 2 - slotSize * 0.06)));
            add(tab);
            tabs.add(tab);
            tab.setOnClickListener(() -> {
                // Every tab is reset to inactive button frame 2 and icon frame j+8 before the
                // clicked one is highlighted.
                for (int j = 0; j < TABS_COUNT; j++) {
                    tabs.get(j).setTextureInfo(new TextureInfo(OmegaPack.TAB_BUTTONS, 2));
                    Icon tabIcon = (Icon) tabs.get(j).getContainedPlayables().get(0);
                    tabIcon.setTexture(new TextureInfo(OmegaPack.TAB_ICONS, j + TABS_COUNT));
                }
                // The index comes from the button's position in tabs rather than the loop
                // variable, so it matches the switch below.
                int index = tabs.indexOf(tab);
                // Active button frame is 0 for the first tab and 1 for the others; active icons
                // use frames 0 to 7.
                tab.setTextureInfo(new TextureInfo(OmegaPack.TAB_BUTTONS, index == 0 ? 0 : 1));
                Icon tabIcon = (Icon) tab.getContainedPlayables().get(0);
                tabIcon.setTexture(new TextureInfo(OmegaPack.TAB_ICONS, index));
                // The old panel is hidden first so its playables do not stay on screen under the
                // new one.
                if (tabContent != null) {
                    tabContent.hide();
                }

                switch (index) {
                    case 0:
                        tabContent = new BackpackContent(ctx, itemManager, entityViewListener, gravepack);
                        break;
                    case 1:
                        tabContent = new CharacterContent(ctx, entityViewListener, itemManager, gravepack, login);
                        break;
                    case 2:
                        tabContent = new PerksContent(ctx, entityViewListener, lang);
                        break;
                    case 3:
                        tabContent = new ClanContent(ctx, entityViewListener);
                        break;
                    case 4:
                        tabContent = new CraftingContent(ctx, entityViewListener, itemManager);
                        break;
                    case 5:
                        tabContent = new FriendsContent(ctx, entityViewListener, ViewType.FRIENDS);
                        break;
                    case 6:
                        tabContent = new QuestLogContent(ctx, entityViewListener, itemManager);
                        break;
                    case 7:
                        tabContent = new InfoContent(ctx, entityViewListener);
                        break;
                    default:
                        tabContent = null;
                }

                currentTab = index;
                if (tabContent != null) {
                    tabContent.show(slotSize, tabButtonsY);
                }
                return true;
            });
        }

        // Running the stored tab's handler is what creates and shows the first content panel on
        // each display.
        tabs.get(currentTab).trigger();
    }

    private void add(Playable icon) {
        ctx.getLayerManager().getWindowLayer().addPlayable(icon);
        icons.add(icon);
    }

    public boolean isVisible() {
        return shown;
    }

    /**
     * Leaves shown untouched; only close clears it, so refresh keeps the window marked visible.
     */
    private void hide() {
        if (tabContent != null) {
            tabContent.hide();
        }
        for (Playable playable : icons) {
            ctx.getLayerManager().getWindowLayer().remove(playable);
        }
        icons.clear();
        // display appends new buttons, so stale ones must go or tabs.get(j) and indexOf would
        // address removed buttons.
        tabs.clear();
    }

    public void close() {
        shown = false;
        hide();
        uiWindowListener.onWindowClosed();
    }

    /**
     * Nothing opens, and the listener is not notified, while there is no hero.
     */
    public void show() {
        if (entityViewListener.getHero() != null) {
            shown = true;
            uiWindowListener.onWindowOpened();
            display();
        }
    }


    public void refresh() {
        hide();
        display();
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    /**
     * Forwards the gesture to the panel created by the last tab click.
     */
    public void fling(V2d from, V2d to) {
        tabContent.fling(from, to);
    }

}
