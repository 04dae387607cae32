/*
 * Builds the Omega mode HUD and keeps it laid out and up to date. The constructor creates every
 * widget, puts the top bar and its buttons on the always layer and the minimap, life bar and fire
 * button on the HUD layer, and ties each click to the scenario, the back window or the toolbox.
 * resize places everything from the icon size and the safe-area margins, and it is called again
 * whenever a mana bar, a follower bar or the edit button appears, because those change the layout.
 * Mana packets come in through onReceivePacket, and close() shuts the player view before the back
 * window.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GUI;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ft.FTChatManager;
import com.fenrivo.mmo.client.ft.FTToolbox;
import com.fenrivo.mmo.client.panels.BackpackContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * HUD of the Omega mode. A dark bar across the top holds the close, backpack, chat, notification
 * and edit buttons; the minimap with the life and mana bars sits under it on the left and the fire
 * button at the bottom right. The backpack button opens OmegaBackGUI, whose tabs start under the
 * bar. It listens for mana and max mana packets.
 */
public class OmegaGUI implements GUI, PacketListener {
    /**
     * Filled again in place by every resize and handed out by reference, so a holder of the list
     * sees the values of the latest layout.
     */
    private final ArrayList<V2d> joystickParameters = new ArrayList<>();
    /**
     * Index equals follower id; each bar here is also on the HUD layer and is stacked under the
     * mana bar by resize.
     */
    private final ArrayList<SimpleProgressBar> followersLifeBar = new ArrayList<>();
    private final GameContext ctx;
    private final LayerManager layerManager;
    private final Scenario scenario;
    private final ClientItemManager itemManager;
    private final Icon topBar;
    private final SimpleProgressBar lifeBar;
    private final SimpleProgressBar manaBar;
    private final MiniMap miniMap;
    private final Button fireButton;
    private final Button backpackButton;
    private final Button closeButton;
    private final Button chatButton;
    private final Button editButton;
    private final CountButton notifyButton;
    private final FTToolbox toolbox;
    private final Gravepack gravepack;
    private final FTChatManager chatManager;
    private final OmegaBackGUI backGUI;
    /**
     * Chooses whether the hero keeps its own life bar and is given its mana; read from the
     * "show_hp_over_hero" setting here and in updateSettings.
     */
    private boolean showHpOverHero;
    private boolean editButtonVisible;
    private int mana;
    private int maxMana;
    /**
     * A negative value shows an empty label. It is kept so that a label made later by
     * onChangeWeapon starts with the last known count.
     */
    private int ammoCount = -1;
    private TextLabel ammoCountLabel;
    private ItemView currentWeapon;
    /**
     * Non-null only while the player view is open; close() uses this to decide what to shut first.
     */
    private Icon characterItems;

    public OmegaGUI(GameContext ctx, LayerManager layerManager, Scenario scenario, String userLogin, String lang) {
        this.ctx = ctx;
        this.layerManager = layerManager;
        this.scenario = scenario;
        this.itemManager = scenario.getItemManager();
        // Any stored value other than exactly "true", the default included, gives false.
        showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
        topBar = new Icon(ctx, new TextureInfo(OmegaPack.BLACK));
        lifeBar = new SimpleProgressBar(ctx, 7, 0);
        manaBar = new SimpleProgressBar(ctx, 100, 1);
        miniMap = new MiniMap(ctx, new TextureInfo(OmegaPack.MAP_BORDER));
        fireButton = new Button(ctx, new TextureInfo(CommonPack.JOYSTICK_FIRE));
        backpackButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 0));
        chatButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 1));
        closeButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 5));
        editButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 6));
        // Added to the top bar only while there are unread messages.
        notifyButton = new CountButton(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 4));
        // With a count of zero the button is not added to any layer yet; updateMessagesCount and
        // onWindowClosed add it.
        notifyButton.setCount(0);
        toolbox = new FTToolbox(ctx, itemManager, scenario, fireButton);
        // The top bar and its buttons go on the always layer, which stays drawn and tappable while
        // the back window is open; the bar goes first so that the buttons are drawn over it.
        layerManager.getAlwaysLayer().addPlayable(topBar);
        // The mana bar is not added here: it joins the HUD layer only when the first positive
        // maximum mana arrives. The edit and notification buttons are also added later, on demand.
        layerManager.getHudLayer().addPlayable(miniMap);
        layerManager.getHudLayer().addPlayable(lifeBar);
        layerManager.getAlwaysLayer().addPlayable(backpackButton);
        layerManager.getAlwaysLayer().addPlayable(chatButton);
        layerManager.getAlwaysLayer().addPlayable(closeButton);
        layerManager.getHudLayer().addPlayable(fireButton);
        gravepack = new Gravepack(ctx, scenario, itemManager);
        chatManager = new FTChatManager(ctx, gravepack, scenario, scenario);
        // The back window is given the top bar, so its tabs can start under it.
        backGUI = new OmegaBackGUI(ctx, itemManager, scenario, topBar, scenario, gravepack, userLogin, lang);
        // Toggles the back window. The toolbox is stopped only on opening.
        backpackButton.setOnClickListener(() -> {
            if (backGUI.isVisible()) {
                backGUI.close();
            } else {
                backGUI.show();
                toolbox.stop();
            }
            return true;
        });
        chatButton.setOnClickListener(() -> {
            scenario.openMessageInput(null);
            // Lifts the chat lines by the height of the text input so they stay visible above it;
            // hideTextInput sets this back to 0.
            chatManager.setMargin(ctx.getGameListener().getTextInputSize().getY());
            toolbox.stop();
            return true;
        });
        closeButton.setOnClickListener(() -> {
            // This button does not close a window; it only asks the platform to show its
            // navigation bar.
            ctx.getGameListener().showNavigationBar();
            return true;
        });
        editButton.setOnClickListener(() -> {
            // The edit button sends the chat command "/e" to the server.
            scenario.sendPacket(new MMONetwork.PacketChatMsg("/e"));
            return true;
        });
        // Each tap reads one message; the button leaves the bar when none is left.
        notifyButton.setOnClickListener(() -> {
            // The count drops before the check, so a count of 1 becomes 0 and the button leaves
            // the bar on this same tap.
            notifyButton.setCount(notifyButton.getCount() - 1);
            if (notifyButton.getCount() < 1) {
                layerManager.getAlwaysLayer().remove(notifyButton);
            }
            scenario.openMessageNotification();
            return true;
        });
        miniMap.setOnClickListener(() -> {
            scenario.showWorldMap();
            toolbox.stop();
            return true;
        });
        scenario.registerPacketListener(MMONetwork.PacketChangedMana.class, this);
        scenario.registerPacketListener(MMONetwork.PacketChangedMaxMana.class, this);
    }

    @Override
    public void resize(V2d size) {
        V2d iconSize = UIHelper.getIconSize();
        int icon = iconSize.getX();
        ctx.getGameListener().setTextInputParameters(icon, ClientGS.settings.DEFAULT_FONT, ClientGS.settings.DEFAULT_FONT_COLOR);
        // Example with an icon of 100 on a 1920x1080 screen with no margins: barHeight = 80 and
        // barY = 1080 - 0 - 40 = 1040, so the bar fills the top 80 pixels. It is 4 pixels wider
        // than the screen and centred, so it reaches 2 pixels past each edge.
        int barHeight = (int) (icon * 0.8);
        int barY = size.getY() - UIHelper.getTopMargin() - barHeight / 2;
        topBar.getSpriteModel().setRequestedSize(new V2d(size.getX() + 4, barHeight));
        topBar.setPosition(new V2d(size.getX() / 2, barY));
        // Top buttons run from the right edge leftwards, one bar height apart; the notification
        // button moves left of the edit button while that one is shown.
        Button[] topButtons = editButtonVisible ? new Button[]{closeButton, backpackButton, chatButton, editButton, notifyButton}
                : new Button[]{closeButton, backpackButton, chatButton, notifyButton};
        // With the numbers above, the close button sits at x 1880, the backpack button at 1800,
        // the chat button at 1720 and the notification button at 1640, or at 1560 when the edit
        // button takes 1640. The notification button is placed even when it is not on a layer, so
        // it appears in the right spot once added.
        for (int i = 0; i < topButtons.length; i++) {
            topButtons[i].setSize(new V2d((int) (barHeight * 0.9)));
            topButtons[i].setPosition(new V2d(size.getX() - UIHelper.getRightMargin() - barHeight / 2 - i * barHeight, barY));
        }
        // getMargin reads the top bar size set just above, so the top bar must be sized before
        // this line. Example: a 150-pixel map centred at x 75, y 1080 - 80 - 75 = 925.
        int mapSize = (int) (icon * 1.5);
        miniMap.setSize(new V2d(mapSize), getMiniMapBorder());
        miniMap.setPosition(new V2d(UIHelper.getLeftMargin() + mapSize / 2, size.getY() - getMargin() - mapSize / 2));
        // Life, mana and follower bars stack under the minimap.
        int barStep = icon / 30 + icon / 8;
        int y = size.getY() - getMargin() - mapSize - icon / 10;
        lifeBar.resize(new V2d(mapSize, icon / 8), new V2d(UIHelper.getLeftMargin() + mapSize / 2, y));
        // The mana bar takes a slot only while it is on the HUD layer; without it the follower
        // bars start right under the life bar.
        if (layerManager.getHudLayer().getContainedPlayables().contains(manaBar)) {
            y -= barStep;
            manaBar.resize(new V2d(mapSize, icon / 8), new V2d(UIHelper.getLeftMargin() + mapSize / 2, y));
        }
        for (SimpleProgressBar bar : followersLifeBar) {
            y -= barStep;
            bar.resize(new V2d(mapSize, icon / 8), new V2d(UIHelper.getLeftMargin() + mapSize / 2, y));
        }
        // Example with icon 100: the button is 175 pixels, centred at x 1920 - 87 = 1833 and y
        // 87.5 above the bottom, plus 40% of the bottom inset.
        fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.75));
        fireButton.setPosition(new V2d(size.getX() - fireButton.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getRightMargin(),
                fireButton.getSpriteModel().getRequestedSize().getY() / 2.0F + UIHelper.getBottomMargin() * 0.4));
        // The dropped items line up under the top bar.
        gravepack.setPosition(new V2d(0, getMargin()));
        // Entry 0 is the zone size, then the up, down, right and left points, then the corners of
        // the hit-test rectangle; the same layout as the other modes.
        joystickParameters.clear();
        // Example with icon 100 and no margins: zone size 90; up (130,200), down (130,50), right
        // (210,125), left (50,125); rectangle corners (50,200), (210,200), (210,50) and (50,50).
        int jx = UIHelper.getLeftMargin();
        int jy = (int) (UIHelper.getBottomMargin() * 0.4);
        joystickParameters.add(new V2d((int) (icon * 0.9)));
        joystickParameters.add(new V2d(jx + (int) (icon * 1.3), jy + icon * 2));
        joystickParameters.add(new V2d(jx + (int) (icon * 1.3), jy + icon / 2));
        joystickParameters.add(new V2d(jx + (int) (icon * 2.1), jy + (int) (icon * 1.25)));
        joystickParameters.add(new V2d(jx + icon / 2, jy + (int) (icon * 1.25)));
        joystickParameters.add(new V2d(jx + icon / 2, jy + icon * 2));
        joystickParameters.add(new V2d(jx + (int) (icon * 2.1), jy + icon * 2));
        joystickParameters.add(new V2d(jx + (int) (icon * 2.1), jy + icon / 2));
        joystickParameters.add(new V2d(jx + icon / 2, jy + icon / 2));
        toolbox.resize(false);
        // The weapon in the fire button follows the icon size, which may have changed since it was
        // made.
        if (currentWeapon != null) {
            currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
        }
        // A visible back window is laid out again for the new screen size.
        if (backGUI.isVisible()) {
            backGUI.refresh();
        }
    }

    @Override
    public int getMargin() {
        // Follows the top bar height that resize last requested, so it changes with the icon size.
        // Example: an 80-pixel bar with a top inset of 30 gives 110.
        return topBar.getSpriteModel().getRequestedSize().getY() + UIHelper.getTopMargin();
    }

    @Override
    public void openWindow(String name) {
        // The tab set here is shown by the next show or refresh.
        if (name.equals("craft")) {
            // Only "craft" and "inventory" do anything; other names are ignored. Craft shows tab
            // 4, refreshing the window when it is already open.
            backGUI.setCurrentTab(4);
            if (backGUI.isVisible()) {
                backGUI.refresh();
            } else {
                backGUI.show();
            }
        } else if (name.equals("inventory")) {
            // The backpack button toggles, so when the back window is already open this closes it
            // instead of showing tab 0.
            backGUI.setCurrentTab(0);
            backpackButton.click();
        }
    }

    /**
     * Closes one thing a call, the player view before the backpack; false when nothing was open.
     */
    @Override
    public boolean close() {
        if (characterItems != null) {
            // Clearing the whole popup layer removes both the backdrop and the figure that
            // openPlayerView added.
            layerManager.getPopupLayer().clear();
            characterItems = null;
            // Pairs with scenario.onWindowOpened in openPlayerView.
            scenario.onWindowClosed();
            return true;
        }
        if (backGUI.isVisible()) {
            backGUI.close();
            return true;
        }
        return false;
    }

    @Override
    public void fling(V2d from, V2d to) {
        // Flings matter only to the back window; with it closed they are dropped.
        if (backGUI.isVisible()) {
            backGUI.fling(from, to);
        }
    }

    @Override
    public void openBuildingView(String name, String description, ArrayList<Integer> info, HashMap<Integer, Integer> sampleItems) {
        // The window is made and not kept here.
        new OmegaBuildingInfoWindow(ctx, scenario, name, description, info, sampleItems, itemManager);
    }

    /**
     * Another player's figure with the worn items (-1 for an empty slot). Tapping an item shows it
     * and reopens this view when the description closes.
     */
    @Override
    public void openPlayerView(EntityView entityView, ArrayList<Integer> equipment, String info) {
        scenario.onWindowOpened();
        V2d size = layerManager.getScreenSize();
        V2d center = V2d.div(size, 2);
        // A backdrop centred on the screen and 4 pixels larger than it, under the figure.
        layerManager.getPopupLayer().addPlayable(new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(size, 4)));
        // Example: (1080 - 110) / 7 = 138 pixels per slot.
        int slotSize = (size.getY() - getMargin()) / 7;
        characterItems = BackpackContent.createFigure(ctx, itemManager, entityView.isWoman(), equipment, slotSize, itemView -> {
            // The view is closed first, so the popup layer is empty while the description shows;
            // its close handler rebuilds this view with the same arguments.
            close();
            ItemDescription description = new ItemDescription(ctx, itemManager, itemView, true, true, true);
            description.setOnClose(() -> {
                openPlayerView(entityView, equipment, info);
                return true;
            });
            scenario.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), itemView.getItem().getId(), 0, 1));
        });
        // Moving down by half the margin centres the figure in the area under the top bar.
        // Example: 540 - 55 = 485, the middle of 0..970.
        characterItems.setPosition(new V2d(center.getX(), center.getY() - getMargin() / 2));
        layerManager.getPopupLayer().addPlayable(characterItems);
        // The name goes 2.34 slots above the figure centre and the info 2.2 slots below it, with
        // font sizes tied to the slot size.
        characterItems.add(new TextLabel(ctx, new TextInfo(entityView.getLabel(), (int) (slotSize * 0.22), -1, TextAlign.CENTER),
                new V2d(0, slotSize * 2.34)));
        characterItems.add(new TextLabel(ctx, new TextInfo(info, (int) (slotSize * 0.2), -1, TextAlign.CENTER),
                new V2d(0, (int) (-slotSize * 2.2))));
        // The close arrow sits at the top right of the figure and is a third of a slot wide.
        Button closeView = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 12), new V2d(slotSize * 1.3, slotSize * 2.24));
        closeView.setSize(new V2d(slotSize / 3));
        closeView.setOnClickListener(() -> {
            close();
            return true;
        });
        characterItems.add(closeView);
    }

    @Override
    public void setHero(EntityView hero) {
        // The setting only hides here; it is updateSettings that shows the hero's bar again.
        if (!showHpOverHero) {
            hero.hideLifeBar();
        }
        lifeBar.setProgress(hero.getLife());
    }

    @Override
    public void updatePlayerLife(int life) {
        lifeBar.setProgress(life);
    }

    /**
     * followerId indexes the bars, so new followers come in order from 0; a negative life removes
     * the bar.
     */
    @Override
    public void updateFollowerLife(int followerId, int followerLife) {
        if (followerLife < 0) {
            // Removing a bar moves every later bar down one index, so later follower ids then
            // refer to the next bar. No resize follows, so the other bars keep their places until
            // the next layout.
            if (followerId < followersLifeBar.size()) {
                layerManager.getHudLayer().remove(followersLifeBar.remove(followerId));
            }
            return;
        }
        if (followerId >= followersLifeBar.size()) {
            SimpleProgressBar bar = new SimpleProgressBar(ctx, 7, 0);
            layerManager.getHudLayer().addPlayable(bar);
            followersLifeBar.add(bar);
            // Lays everything out again, so the new bar takes the next step under the last bar.
            resize(layerManager.getScreenSize());
        }
        followersLifeBar.get(followerId).setProgress(followerLife);
    }

    /**
     * Slot 0 is the weapon drawn in the fire button with the ammo count; Omega has no second
     * weapon button.
     */
    @Override
    public void onChangeWeapon(Integer itemId, int pos) {
        if (pos != 0) {
            return;
        }
        // Clears both the old weapon and its ammo label before a new pair is added.
        fireButton.removeAllPlayables();
        currentWeapon = null;
        if (itemId != null) {
            currentWeapon = new ItemView(ctx, itemManager.createItemById(itemId), false);
            currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
            fireButton.add(currentWeapon);
            int icon = UIHelper.getIconSize().getX();
            // Example with icon 100: font size 37, label offset (-40, -30) from the centre of the
            // fire button.
            ammoCountLabel = new TextLabel(ctx, new TextInfo(ammoCount >= 0 ? String.valueOf(ammoCount) : "", (int) (icon / 2.7),
                    ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT), new V2d((int) (icon * -0.4), (int) (icon * -0.3)));
            fireButton.add(ammoCountLabel);
        }
    }

    @Override
    public void setAmmoCount(int ammoCount) {
        // Stored even with no label, so the next label made by onChangeWeapon shows it.
        this.ammoCount = ammoCount;
        if (ammoCountLabel != null) {
            ammoCountLabel.setText(ammoCount >= 0 ? String.valueOf(ammoCount) : "");
        }
    }

    @Override
    public void updateMessagesCount(int count, boolean silent) {
        // A silent update keeps the count but does not show the button; it appears on the next
        // non-silent update or when a window closes.
        notifyButton.setCount(count);
        if (count == 0) {
            layerManager.getAlwaysLayer().remove(notifyButton);
        } else if (!silent && !layerManager.getAlwaysLayer().getContainedPlayables().contains(notifyButton)) {
            layerManager.getAlwaysLayer().addPlayable(notifyButton);
        }
    }

    @Override
    public void showEditButton(boolean visible) {
        editButtonVisible = visible;
        if (!visible) {
            layerManager.getAlwaysLayer().remove(editButton);
        } else if (!layerManager.getAlwaysLayer().getContainedPlayables().contains(editButton)) {
            layerManager.getAlwaysLayer().addPlayable(editButton);
        }
        // The order of the top buttons depends on editButtonVisible, so they are placed again.
        resize(layerManager.getScreenSize());
    }

    /**
     * Omega has no zoom buttons; both getters below return null.
     */
    @Override
    public void showZoomButtons(boolean show) {
    }

    @Override
    public Button getZoomIn() {
        return null;
    }

    @Override
    public Button getZoomOut() {
        return null;
    }

    @Override
    public void hideTextInput() {
        // Undoes the lift that the chat button gave the chat lines.
        chatManager.setMargin(0);
    }

    @Override
    public void onWindowOpened() {
    }

    @Override
    public void onWindowClosed() {
        // Messages that came while a window was open show now.
        if (notifyButton.getCount() > 0 && !layerManager.getAlwaysLayer().getContainedPlayables().contains(notifyButton)) {
            layerManager.getAlwaysLayer().addPlayable(notifyButton);
        }
    }

    @Override
    public void updateSettings(EntityView hero) {
        // The setting is read again so that later setHero and mana updates follow the new choice.
        showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
        if (hero != null) {
            if (showHpOverHero) {
                hero.showLifeBar();
            } else {
                hero.hideLifeBar();
            }
        }
        resize(layerManager.getScreenSize());
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketChangedMana) {
            mana = ((MMONetwork.PacketChangedMana) packet).mana;
            // Only current mana is passed to the toolbox; a new maximum only clamps the stored
            // value.
            toolbox.setMana(mana);
        } else if (packet instanceof MMONetwork.PacketChangedMaxMana) {
            maxMana = ((MMONetwork.PacketChangedMaxMana) packet).maxMana;
            mana = Math.min(mana, maxMana);
        } else {
            return;
        }
        // Without a maximum there is no bar; the first one adds it under the life bar.
        if (maxMana > 0) {
            if (!layerManager.getHudLayer().getContainedPlayables().contains(manaBar)) {
                layerManager.getHudLayer().addPlayable(manaBar);
                resize(layerManager.getScreenSize());
            }
            // Integer percent. Example: mana 30 of 120 gives 3000 / 120 = 25.
            manaBar.setProgress(mana * 100 / maxMana);
            // The hero gets mana values only while it also shows its own life bar.
            if (showHpOverHero && scenario.getHero() != null) {
                scenario.getHero().setMana(mana, maxMana);
            }
        }
    }

    @Override
    public MiniMap getMiniMap() {
        return miniMap;
    }

    @Override
    public int getMiniMapBorder() {
        // Passed to miniMap.setSize by resize, so the map has no border inset.
        return 0;
    }

    @Override
    public Button getFireButton() {
        return fireButton;
    }

    @Override
    public Gravepack getGravepack() {
        return gravepack;
    }

    @Override
    public ChatManager getChatManager() {
        return chatManager;
    }

    @Override
    public Toolbox getToolbox() {
        return toolbox;
    }

    @Override
    public ArrayList<V2d> getJoystickParameters() {
        // The same list object every call, refilled in place by each resize.
        return joystickParameters;
    }
}
