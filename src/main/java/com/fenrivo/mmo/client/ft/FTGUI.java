/*
 * Builds the in-game HUD and keeps it laid out and current. The constructor creates the bars,
 * minimap, fire button and side buttons, adds most of them to the HUD layer, wires their click
 * handlers and subscribes to mana, max-mana and life-parameter packets. resize places everything
 * from the screen and icon size and rebuilds the joystick geometry handed to the game listener;
 * bars that appear later, and settings changes, call it again. A long press on the close button
 * hides the HUD by moving every playable into the hud list; while that list is non-empty the
 * joystick parameters are null, the toolbox gets no mana and new bars are not shown.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GUI;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.panels.FTBackpack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.SimplestProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the HUD through GUI and, as a PacketListener, receives the three packet types
 * registered in the constructor, which onReceivePacket turns into mana and hunger updates.
 */
public class FTGUI implements GUI, PacketListener {
	/**
	 * Rebuilt on every resize with nine entries: one built from 0.9 of the icon width, four
	 * joystick points, then four hit-test corners.
	 */
	private final ArrayList<V2d> joystickParameters = new ArrayList<>();
	/**
	 * Indexed by follower id; a negative life removes the entry, and the later bars then shift
	 * down one index.
	 */
	private final ArrayList<SimplestProgressBar> followersLifeBar = new ArrayList<>();
	private final LayerManager layerManager;
	private final GameContext ctx;
	private final ClientItemManager itemManager;
	private final UIWindowListener listener;
	private final EntityViewListener entityViewListener;
	private final SimplestProgressBar lifeBar;
	private final SimplestProgressBar manaBar;
	private final SimplestProgressBar hungerBar;
	private final MiniMap miniMap;
	private final Button fireButton;
	private final Button backpackButton;
	private final Button editButton;
	private final Button closeButton;
	private final Button chatButton;
	private final CountButton notifyButton;
	private final FTToolbox toolbox;
	private final Button zoomIn;
	private final Button zoomOut;
	private final Icon lifeBarsBack;
	private final Button changeWeapon;
	private final Gravepack gravepack;
	private final FTChatManager chatManager;
	private final FTBackGUI backGUI;
	/**
	 * A negative count leaves the ammo label blank.
	 */
	private int ammoCount = -1;
	private TextLabel ammoCountLabel;
	/**
	 * Read from settings; when true the hero keeps its own life bar and also receives mana
	 * updates.
	 */
	private boolean showHpOverHero;
	/**
	 * Mirrors the layout: the fire button goes to the left and the joystick area to the right.
	 */
	private boolean flip;
	private int maxMana;
	private int currentMana;
	private ItemView currentWeapon;
	private boolean editButtonVisible;
	/**
	 * Holds the playables taken off the HUD layer while the HUD is hidden; an empty list means the
	 * normal view.
	 */
	private final ArrayList<Playable> hud = new ArrayList<>();
	/**
	 * Kept in a field so the translation lambda can unregister itself by reference.
	 */
	private PacketListener translatePacketListener = null;

	/**
	 * Mana and hunger bars are created here but only added to the layer when their first packet
	 * arrives; the notify and edit buttons are likewise added later on demand.
	 */
	public FTGUI(GameContext ctx, LayerManager layerManager, Scenario listener) {
		this.layerManager = layerManager;
		this.ctx = ctx;
		itemManager = listener.getItemManager();
		this.listener = listener;
		entityViewListener = listener;
		// Any stored value other than "true" counts as false.
		showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
		flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");
		lifeBar = new SimplestProgressBar(ctx, 7, 0);
		manaBar = new SimplestProgressBar(ctx, 7, 1);
		hungerBar = new SimplestProgressBar(ctx, 7, 1);
		miniMap = new MiniMap(ctx, new TextureInfo(CommonPack.MAP_BORDER));
		fireButton = new Button(ctx, new TextureInfo(CommonPack.JOYSTICK_FIRE));
		backpackButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 0));
		editButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 6));
		closeButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 5));
		chatButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 1));
		notifyButton = new CountButton(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 4));
		notifyButton.setCount(0);
		toolbox = new FTToolbox(ctx, listener.getItemManager(), listener, fireButton);
		zoomIn = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 8));
		zoomOut = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 9));
		lifeBarsBack = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7));
		// A local is used so the final field is assigned exactly once; it stays null outside
		// MMORTS mode, and every later use checks for null.
		Button changeWeaponButton = null;
		if (GS.isMMORTS()) {
			changeWeaponButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 2));
		}
		changeWeapon = changeWeaponButton;
		layerManager.getHudLayer().addPlayable(lifeBarsBack);
		layerManager.getHudLayer().addPlayable(miniMap);
		layerManager.getHudLayer().addPlayable(backpackButton);
		layerManager.getHudLayer().addPlayable(chatButton);
		layerManager.getHudLayer().addPlayable(zoomIn);
		layerManager.getHudLayer().addPlayable(zoomOut);
		layerManager.getHudLayer().addPlayable(lifeBar);
		layerManager.getHudLayer().addPlayable(closeButton);
		layerManager.getHudLayer().addPlayable(fireButton);
		// The gravepack is shared by the chat manager and the back GUI.
		gravepack = new Gravepack(ctx, listener, listener.getItemManager());
		chatManager = new FTChatManager(ctx, gravepack, listener, listener);
		backGUI = new FTBackGUI(ctx, listener, listener, itemManager, gravepack);
		// Toggles the backpack; opening it also stops the toolbox.
		backpackButton.setOnClickListener(() -> {
			if (backGUI.isVisible()) {
				backGUI.close();
			} else {
				backGUI.show();
				toolbox.stop();
			}
			return true;
		});
		if (changeWeapon != null) {
			layerManager.getHudLayer().addPlayable(changeWeapon);
			changeWeapon.setOnClickListener(() -> {
				listener.sendPacket(new MMONetwork.PacketSwapWeapon());
				return true;
			});
		}
		// The edit button only sends the "/e" chat command; the server decides what follows.
		editButton.setOnClickListener(() -> {
			listener.sendPacket(new MMONetwork.PacketChatMsg("/e"));
			return true;
		});

		closeButton.setOnClickListener(() -> {
			ctx.getGameListener().showNavigationBar();
			return true;
		});

		// The first long press moves every playable into hud, empties the layer in place and
		// clears the input parameters. The close button is put back so a second long press can
		// restore the view, except in map screenshot mode.
		closeButton.setOnLongClickListener(() -> {
			if (hud.isEmpty()) {
				hud.addAll(layerManager.getHudLayer().getContainedPlayables());
				layerManager.getHudLayer().getContainedPlayables().clear();
				if (!ClientGS.MAP_SCREENSHOT) {
					layerManager.getHudLayer().addPlayable(closeButton);
				}
				ctx.getGameListener().setUserInputParameters(null);
			} else {
				restoreNormalView();
			}
			return true;
		});
		chatButton.setOnClickListener(() -> {
			listener.openMessageInput(null);
			chatManager.setMargin(ctx.getGameListener().getTextInputSize().getY());
			toolbox.stop();
			return true;
		});
		chatButton.setOnLongClickListener(() -> {
			chatManager.expand();
			return true;
		});
		// Each tap consumes one pending notification; the button leaves the layer once the count
		// drops below 1.
		notifyButton.setOnClickListener(() -> {
			notifyButton.setCount(notifyButton.getCount() - 1);
			if (notifyButton.getCount() < 1) {
				ctx.getLayerManager().getHudLayer().remove(notifyButton);
			}
			listener.openMessageNotification();
			return true;
		});
		miniMap.setOnClickListener(() -> {
			listener.showWorldMap();
			toolbox.stop();
			return true;
		});
		// Registration is what routes these packets to onReceivePacket.
		listener.registerPacketListener(MMONetwork.PacketLifeParameters.class, this);
		listener.registerPacketListener(MMONetwork.PacketChangedMana.class, this);
		listener.registerPacketListener(MMONetwork.PacketChangedMaxMana.class, this);
	}

	private void restoreNormalView() {
		// the close button stayed on the layer and is in hud as well
		layerManager.getHudLayer().remove(closeButton);
		// Playables return in the order they were stored.
		for (Playable playable : hud) {
			layerManager.getHudLayer().addPlayable(playable);
		}
		// Clearing must come first, because getJoystickParameters returns null while hud still
		// holds anything.
		hud.clear();
		ctx.getGameListener().setUserInputParameters(getJoystickParameters());
	}

	@Override
	public void resize(V2d size) {
		// Restoring first puts every playable back on the layer, which the mana and hunger
		// visibility checks below read.
		if (!hud.isEmpty()) {
			restoreNormalView();
		}
		V2d iconSize = UIHelper.getIconSize();
		int iconWidth = iconSize.getX();

		ctx.getGameListener().setTextInputParameters(iconSize.getX(), ClientGS.settings.DEFAULT_FONT, ClientGS.settings.DEFAULT_FONT_COLOR);
		// For an icon width of 100, the top buttons measure 60 and are spaced 106 apart.
		int topButtonSize = (int) (iconSize.getX() * 0.6);
		int topButtonMargin = (int) ((iconSize.getX() + iconSize.getX() * 0.06));
		miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 1.5)));
		miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 1.5)), getMiniMapBorder());
		// The minimap's centre sits half its size in from the left and below the top margin.
		miniMap.setPosition(new V2d(miniMap.getSize().getX() / 2, size.getY() - miniMap.getSize().getX() / 2 - UIHelper.getTopMargin()));
		fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.75));
		// Example: screen width 1000, requested width 176 and right margin 20 give x = 1000 - 88 -
		// 20 = 892.
		int fireButtonX = flip ? UIHelper.getLeftMargin() + fireButton.getSpriteModel().getRequestedSize().getX() / 2 : size.getX() - fireButton.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getRightMargin();
		fireButton.setPosition(new V2d(fireButtonX, fireButton.getSpriteModel().getRequestedSize().getY() / 2.0F + UIHelper.getBottomMargin() * 0.4));
		// Bars stack downward from under the minimap. Each extra bar moves down by iconWidth/30 +
		// iconWidth/8, which is 3 + 12 = 15 for an icon width of 100.
		int elementY = size.getY() - miniMap.getSize().getY() - UIHelper.getTopMargin() - (iconWidth) / 10;
		V2d lifeBarSize = new V2d(iconWidth * 1.5, iconWidth / 8);
		V2d lifeBarPosition = new V2d(iconWidth * 0.75, elementY);
		lifeBar.resize(lifeBarSize, lifeBarPosition);
		// The mana bar is on the layer only once updateMana has added it, so its slot is skipped
		// until the first mana packet.
		boolean showMana = ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(manaBar);
		if (showMana) {
			elementY -= (iconWidth / 30) + iconWidth / 8;
			manaBar.resize(new V2d(iconWidth * 1.5, iconWidth / 8), new V2d(iconWidth * 0.75, elementY));
		}
		boolean showHunger = ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar);
		if (showHunger) {
			elementY -= (iconWidth / 30) + iconWidth / 8;
			hungerBar.resize(new V2d(iconWidth * 1.5, iconWidth / 8), new V2d(iconWidth * 0.75, elementY));
		}
		for (SimplestProgressBar bar : followersLifeBar) {
			elementY -= (iconWidth / 30) + iconWidth / 8;
			bar.resize(new V2d(iconWidth * 1.5, iconWidth / 8), new V2d(iconWidth * 0.75, elementY));
		}
		// The backing height counts follower bars, the life bar and the mana and hunger bars if
		// they are shown. Example: 2 followers, mana shown and an icon width of 100 give (2 + 2) * 15 = 60.
		int backSize = (followersLifeBar.size() + (showMana ? 2 : 1) + (showHunger ? 1 : 0)) * ((iconWidth / 30) + iconWidth / 8);
		// The backing has the minimap's width and is centred vertically just below it, behind the
		// stacked bars.
		lifeBarsBack.getSpriteModel().setRequestedSize(new V2d(miniMap.getSize().getX(), backSize));
		lifeBarsBack.setPosition(new V2d(miniMap.getSize().getX() / 2, size.getY() - miniMap.getSize().getY() - lifeBarsBack.getSpriteModel().getRequestedSize().getY() / 2 - UIHelper.getTopMargin()));
		zoomIn.getSpriteModel().setRequestedSize(new V2d(iconSize));
		zoomOut.getSpriteModel().setRequestedSize(new V2d(iconSize));
		// With a top margin of 20 and a top button size of 60, this is 20 - 84 = -64, which lowers
		// the zoom buttons by 64.
		double top = (int) (UIHelper.getTopMargin() - 1.4 * topButtonSize);
		int zoomX = (int) (topButtonSize * 0.75) + UIHelper.getLeftMargin();
		zoomIn.setPosition(new V2d(zoomX, size.getY() - miniMap.getSize().getY() - 1.7 * iconWidth - top));
		zoomOut.setPosition(new V2d(zoomX, size.getY() - miniMap.getSize().getY() - 2.6 * iconWidth - top));
		// Close, backpack and chat form a right-hand column spaced topButtonMargin apart. With an
		// icon width of 100 and a screen height of 800 their y values are 758, 652 and 546.
		closeButton.setPosition(new V2d(size.getX() - topButtonSize - UIHelper.getRightMargin(), size.getY() - topButtonSize * 0.7));
		backpackButton.setPosition(new V2d(size.getX() - topButtonSize - UIHelper.getRightMargin(), size.getY() - topButtonSize * 0.7 - topButtonMargin));
		chatButton.setPosition(new V2d(size.getX() - topButtonSize - UIHelper.getRightMargin(), size.getY() - topButtonSize * 0.7 - topButtonMargin * 2));
		updateNotifyAndEditButtonPos();
		backpackButton.getSpriteModel().setRequestedSize(iconSize);
		chatButton.getSpriteModel().setRequestedSize(iconSize);
		closeButton.getSpriteModel().setRequestedSize(iconSize);
		notifyButton.getSpriteModel().setRequestedSize(iconSize);
		editButton.getSpriteModel().setRequestedSize(iconSize);
		if (changeWeapon != null) {
			changeWeapon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.6));
			changeWeapon.setPosition(V2d.add(fireButton.getSpriteModel().getPosition(), new V2d(iconSize.getX() * 0.35, iconSize.getY())));
		}
		// An open back GUI is closed and re-shown by a task queued on the tick event with a delay
		// argument of 10, so it does not stay closed after the resize.
		if (backGUI != null && backGUI.isVisible()) {
			backGUI.close();
			ctx.getTaskExecutor().addTask(event -> {
				backGUI.show();
				return true;
			}, GameEvent.tickEvent, 10L);
		}
		// Clearing first keeps repeated resizes from piling up entries.
		joystickParameters.clear();

		// The joystick is anchored at the left margin, or at the right edge when mirrored; the
		// offsets below change sign to match.
		int joyX = flip ?
				size.getX() - UIHelper.getRightMargin()
				: UIHelper.getLeftMargin();
		int joyY = (int) (UIHelper.getBottomMargin() * 0.4);
		joystickParameters.add(new V2d((int) (iconSize.getX() * 0.9)));
		// Unmirrored, with joyX 20, joyY 8 and an icon width of 100, the four points are
		// (150,208), (150,58), (230,133) and (70,133): the midpoints of the hit-test rectangle's
		// edges.
		joystickParameters.add(new V2d(joyX + (flip ? -1 : 1) * (int) (iconWidth * 1.3), joyY + iconWidth * 2));
		joystickParameters.add(new V2d(joyX + (flip ? -1 : 1) * (int) (iconWidth * 1.3), joyY + iconWidth / 2));
		if (!flip) {
			joystickParameters.add(new V2d(joyX + (int) (iconWidth * 2.1), joyY + (int) (iconWidth * 1.25)));
			joystickParameters.add(new V2d(joyX + iconWidth / 2, joyY + (int) (iconWidth * 1.25)));
		} else {
			// The mirrored branch swaps the order of the last two points, so the right-hand point
			// still comes before the left-hand one.
			joystickParameters.add(new V2d(joyX - iconWidth / 2, joyY + (int) (iconWidth * 1.25)));
			joystickParameters.add(new V2d(joyX - (int) (iconWidth * 2.1), joyY + (int) (iconWidth * 1.25)));
		}
		// hittest
		if (!flip) {
			// Example without mirroring, with joyX 20, joyY 8 and an icon width of 100: the corners
			// are (70,208), (230,208), (230,58) and (70,58).
			joystickParameters.add(new V2d(joyX + iconWidth / 2, joyY + iconWidth * 2));
			joystickParameters.add(new V2d(joyX + (int) (iconWidth * 2.1), joyY + iconWidth * 2));
			joystickParameters.add(new V2d(joyX + (int) (iconWidth * 2.1), joyY + iconWidth / 2));
			joystickParameters.add(new V2d(joyX + iconWidth / 2, joyY + iconWidth / 2));

		} else {
			// The mirrored corners keep the unmirrored order: top-left, top-right, bottom-right,
			// bottom-left.
			joystickParameters.add(new V2d(joyX - (int) (iconWidth * 2.1), joyY + iconWidth * 2));
			joystickParameters.add(new V2d(joyX - iconWidth / 2, joyY + iconWidth * 2));
			joystickParameters.add(new V2d(joyX - iconWidth / 2, joyY + iconWidth / 2));
			joystickParameters.add(new V2d(joyX - (int) (iconWidth * 2.1), joyY + iconWidth / 2));

		}
		toolbox.resize(flip);
		if (ammoCountLabel != null) {
			ammoCountLabel.getSpriteModel().getTextInfo().setPrivateData(null);
		}
		// Uses the same 1.3 scale as onChangeWeapon so the weapon icon tracks the new icon size.
		if (currentWeapon != null) {
			currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
		}
	}

	/**
	 * Reads the layer manager's screen size, because showEditButton calls this without a size at
	 * hand.
	 */
	private void updateNotifyAndEditButtonPos() {
		V2d iconSize = UIHelper.getIconSize();
		int topButtonSize = (int) (iconSize.getX() * 0.6);
		int topButtonMargin = (int) ((iconSize.getX() + iconSize.getX() * 0.06));
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		// In landscape, edit and notify sit one column left of the right-hand column at the top,
		// and notify drops one slot when edit is shown. In portrait they continue the column below
		// chat: edit takes the third slot, and notify takes the third or the fourth.
		if (screenSize.getX() > screenSize.getY()) {
			notifyButton.setPosition(new V2d(screenSize.getX() - topButtonSize - topButtonMargin - UIHelper.getRightMargin(), screenSize.getY() - topButtonSize - UIHelper.getTopMargin() - (editButtonVisible ? topButtonMargin : 0)));
			editButton.setPosition(new V2d(screenSize.getX() - topButtonSize - topButtonMargin - UIHelper.getRightMargin(), screenSize.getY() - topButtonSize - UIHelper.getTopMargin()));
		} else {
			notifyButton.setPosition(new V2d(screenSize.getX() - topButtonSize - UIHelper.getRightMargin(), screenSize.getY() - topButtonSize * 0.7 - (editButtonVisible ? 4 : 3) * topButtonMargin - UIHelper.getTopMargin()));
			editButton.setPosition(new V2d(screenSize.getX() - topButtonSize - UIHelper.getRightMargin(), screenSize.getY() - topButtonSize * 0.7 - 3 * topButtonMargin - UIHelper.getTopMargin()));
		}
	}

	@Override
	public MiniMap getMiniMap() {
		return miniMap;
	}

	@Override
	public int getMiniMapBorder() {
		// resize passes this to the minimap as its border.
		return 0;
	}

	@Override
	public Button getFireButton() {
		return fireButton;
	}

	@Override
	public void updateMessagesCount(int count, boolean silent) {
		// A silent update changes the count without bringing the button onto the layer; a count of
		// zero always removes it.
		notifyButton.setCount(count);
		if (count == 0) {
			layerManager.getHudLayer().remove(notifyButton);
		} else if (!silent && !layerManager.getHudLayer().getContainedPlayables().contains(notifyButton)) {
			layerManager.getHudLayer().addPlayable(notifyButton);
		}
	}

	@Override
	public void openWindow(String code) {
		// "craft" opens the back GUI on tab 6, "inventory" goes through the backpack button, and
		// any other code is ignored.
		if (code.equals("craft")) {
			backGUI.setCurrentTabNum(6);
			if (!backGUI.isVisible()) {
				backGUI.show();
			}
		} else if (code.equals("inventory")) {
			backpackButton.click();
		}
	}

	@Override
	public void onWindowClosed() {
		// Brings the notify button back after a window closes, but only when there are still
		// unread messages.
		if (notifyButton.getCount() > 0) {
			if (!layerManager.getHudLayer().getContainedPlayables().contains(notifyButton)) {
				layerManager.getHudLayer().addPlayable(notifyButton);
			}
		}

	}

	@Override
	public boolean close() {
		// A non-null characterItems means the player view is open. It is closed first by clearing
		// the whole popup layer, and the back GUI is closed only if no player view was open.
		// Returns false when nothing was closed.
		if (characterItems != null) {
			ctx.getLayerManager().getPopupLayer().clear();
			characterItems = null;
			listener.onWindowClosed();
			return true;
		}
		if (backGUI.isVisible()) {
			backGUI.close();
			return true;
		}
		return false;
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
		// Returns the same list that resize clears and refills, or null while the HUD is hidden.
		return hud.isEmpty() ? this.joystickParameters : null;
	}

	@Override
	public void onWindowOpened() {
	}

	@Override
	public void onChangeWeapon(Integer itemId, int pos) {
		// Slot 0 is the weapon shown inside the fire button. Its old children are cleared, and a
		// null item leaves the button empty.
		if (pos == 0) {
			fireButton.removeAllPlayables();
			if (itemId != null) {
				currentWeapon = new ItemView(ctx, itemManager.createItemById(itemId), false);
				currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
				fireButton.add(currentWeapon);
				int iconSize = UIHelper.getIconSize().getX();
				// The label starts from the stored ammoCount, blank if negative. For an icon width
				// of 100 the font size is 37 and the offset is (-40,-30).
				ammoCountLabel = new TextLabel(ctx, new TextInfo(ammoCount >= 0 ? String.valueOf(ammoCount) : "", (int) (iconSize / 2.7), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT), new V2d((int) (iconSize * -0.4), (int) (iconSize * -0.3)));
				fireButton.add(ammoCountLabel);
			} else {
				currentWeapon = null;
			}
		} else if (itemId != null) {
			// While the HUD is hidden its playables wait in hud, where the swap button joins them.
			ArrayList<Playable> playables = hud.isEmpty() ? layerManager.getHudLayer().getContainedPlayables() : hud;
			if (changeWeapon != null && currentWeapon != null && !playables.contains(changeWeapon)) {
				// Inserting at the fire button's index puts the swap button just before it in the
				// playable list. The button is added only while a slot-0 weapon exists.
				int index = playables.lastIndexOf(fireButton);
				playables.add(index, changeWeapon);
			}
		} else {
			// With no item in this slot the swap button is dropped from both the layer and hud, so
			// a restore does not bring it back.
			layerManager.getHudLayer().getContainedPlayables().remove(changeWeapon);
			hud.remove(changeWeapon);
		}
		L.d("onChangeWeapon pos=" + pos + " item=" + itemId);
	}

	@Override
	public void setAmmoCount(int ammoCount) {
		// Stored even when no label exists, so the next label made in onChangeWeapon picks it up.
		this.ammoCount = ammoCount;
		if (ammoCountLabel != null) {
			if (this.ammoCount >= 0) {
				ammoCountLabel.setText(String.valueOf(this.ammoCount));
			} else {
				ammoCountLabel.setText("");
			}
		}
	}

	/**
	 * Doubles as the open flag for the player view that close checks.
	 */
	private Icon characterItems;

	@Override
	public void openPlayerView(EntityView entityView, ArrayList<Integer> equipment, String info) {
		listener.onWindowOpened();
		V2d screenSize = layerManager.getScreenSize();
		V2d center = V2d.div(screenSize, 2);
		Icon background = new Icon(ctx,
				new TextureInfo(CommonPack.UI_CONTROLLS, 7),
				center,
				V2d.add(screenSize, 4));
		ctx.getLayerManager().getPopupLayer().addPlayable(background);
		// The slot is a sixth of the height in landscape or a seventh in portrait. For 1920x1080:
		// slot 180, an equipment grid of 540x720 and a backpack frame of 585x1080.
		int slotSize = screenSize.getX() > screenSize.getY() ? screenSize.getY() / 6 : screenSize.getY() / 7;
		V2d itemGroupSize = new V2d(slotSize * 3, slotSize * 4);
		Icon itemGroup = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK), new V2d(), V2d.add(itemGroupSize, new V2d(slotSize / 4, slotSize * 2)));
		background.add(itemGroup);
		characterItems = new Icon(ctx,
				new TextureInfo(entityView.isWoman() ? CommonPack.WOMAN_CHARACTER_ITEMS : CommonPack.MAN_CHARACTER_ITEMS, 0),
				new V2d(center.getX(), center.getY() + 0.5 * slotSize));
		characterItems.getSpriteModel().setRequestedSize(itemGroupSize);
		ctx.getLayerManager().getPopupLayer().addPlayable(characterItems);
		for (int i = 0; i < equipment.size(); i++) {
			// Entries of -1 are empty slots, and slots with no position from getUnitItemPosition
			// are skipped.
			if (equipment.get(i) != -1) {
				V2d pos = FTBackpack.getUnitItemPosition(i, slotSize);
				if (pos != null) {

					ItemView item = new ItemView(ctx, itemManager.createItemById(equipment.get(i)), false);
					item.setPosition(pos);
					item.resize(new V2d(slotSize));
					characterItems.add(item);
					// Tapping an item closes the view, opens its description and sends an INSPECT
					// action. Closing the description rebuilds the player view with the same
					// arguments.
					item.setItemContainer((itemView) -> {
						close();
						ItemDescription itemDescription = new ItemDescription(ctx, itemManager, item, true, true, true);
						itemDescription.setOnClose(() -> {
							openPlayerView(entityView, equipment, info);
							return true;
						});
						entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), itemView.getItem().getId(), 0, 1));
					});
				}
			}
		}
		// The name sits 2.34 slots above the centre and the info text 2.2 slots below.
		TextLabel text = new TextLabel(ctx, new TextInfo(entityView.getLabel(), (int) (slotSize * 0.22), -1, TextAlign.CENTER), new V2d(0, slotSize * 2.34));
		characterItems.add(text);
		TextLabel infoText = new TextLabel(ctx, new TextInfo(info, (int) (slotSize * 0.2), -1, TextAlign.CENTER), new V2d(0, (int) (-slotSize * 2.2)));
		characterItems.add(infoText);
		infoText.setOnLongClickListener(() -> {
			// Spaces in the uid become '+', so the uid reaches the command as one token before the
			// info text.
			entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + entityView.getUId().replaceAll(" ", "+") + " " + info));
			// one-shot listener: shows the translated text and unregisters itself
			translatePacketListener = (packet) -> {
				if (packet instanceof MMONetwork.PacketChatMsgColored) {
					MMONetwork.PacketChatMsgColored chatMessage = (MMONetwork.PacketChatMsgColored) packet;
					infoText.setText(chatMessage.msg, chatMessage.color);
				}
				entityViewListener.unregisterPacketListener(translatePacketListener);
			};
			entityViewListener.registerPacketListener(MMONetwork.PacketChatMsgColored.class, translatePacketListener);
			return true;
		});
		// The close button sits at the upper right of the grid, at (1.3, 2.24) slots, and is a
		// third of a slot wide.
		V2d closePos = new V2d(slotSize * 1.3, slotSize * 2.24);
		Button closeViewButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), closePos);
		closeViewButton.setSize(new V2d(slotSize / 3));
		closeViewButton.setOnClickListener(() -> {
			close();
			return true;
		});
		characterItems.add(closeViewButton);
	}

	@Override
	public int getMargin() {
		return UIHelper.getTopMargin();
	}

	@Override
	public void hideTextInput() {
		// Undoes the margin that the chat button set from the text input height.
		chatManager.setMargin(0);
	}

	@Override
	public void updatePlayerLife(int life) {
		lifeBar.setProgress(life);
	}

	@Override
	public Button getZoomIn() {
		return zoomIn;
	}

	@Override
	public Button getZoomOut() {
		return zoomOut;
	}

	@Override
	public void showZoomButtons(boolean nonDeadBody) {
		// Only zoomIn is checked, on the rule that both buttons are always added and removed
		// together.
		if (nonDeadBody) {
			if (!layerManager.getHudLayer().getContainedPlayables().contains(zoomIn)) {
				layerManager.getHudLayer().addPlayable(zoomIn);
				layerManager.getHudLayer().addPlayable(zoomOut);
			}
		} else {
			layerManager.getHudLayer().remove(zoomIn);
			layerManager.getHudLayer().remove(zoomOut);
		}
	}

	@Override
	public void setHero(EntityView hero) {
		// The hero's own bar is hidden unless the setting asks for it; the HUD bar starts from the
		// hero's current life.
		if (!showHpOverHero) {
			hero.hideLifeBar();
		}
		lifeBar.setProgress(hero.getLife());
	}

	@Override
	public void fling(V2d startPos, V2d newPos) {
		// Flings are forwarded only while the back GUI is open.
		if (backGUI.isVisible()) {
			backGUI.fling(startPos, newPos);
		}
	}

	@Override
	public void updateFollowerLife(int followerId, int followerLife) {
		L.d("updateFollowerLife");
		// A negative life removes the follower's bar, and the remaining bars are not re-stacked
		// until the next resize.
		if (followerLife < 0) {
			SimplestProgressBar followerBar = followersLifeBar.remove(followerId);
			if (followerBar != null) {
				layerManager.getHudLayer().remove(followerBar);
			}
			return;
		}
		// At most one bar is appended per call, so followerId must not exceed the current bar
		// count; the resize re-stacks the bars and grows the backing.
		if (followerId >= followersLifeBar.size()) {
			SimplestProgressBar followerLifeBar = new SimplestProgressBar(ctx, 7, 0);
			layerManager.getHudLayer().addPlayable(followerLifeBar);
			followersLifeBar.add(followerLifeBar);
			resize(ctx.getLayerManager().getScreenSize());
		}
		followersLifeBar.get(followerId).setProgress(followerLife);
	}

	@Override
	public void openBuildingView(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials) {
		// The window is created here and not kept by this class.
		new FTBuildingInfoWindow(ctx, entityViewListener, name, description, params, materials, itemManager);
	}

	@Override
	public void showEditButton(boolean visible) {
		// The flag is set before repositioning, because updateNotifyAndEditButtonPos reads it.
		editButtonVisible = visible;
		if (visible) {
			if (!layerManager.getHudLayer().getContainedPlayables().contains(editButton)) {
				layerManager.getHudLayer().addPlayable(editButton);
			}
		} else {
			layerManager.getHudLayer().remove(editButton);
		}
		updateNotifyAndEditButtonPos();
	}

	@Override
	public void onReceivePacket(Object object) {
		// Mana is stored first. The toolbox gets it only in the normal view, and the bars update
		// only once a hero exists.
		if (object instanceof MMONetwork.PacketChangedMana) {
			currentMana = ((MMONetwork.PacketChangedMana) object).mana;
			if (hud.isEmpty()) {
				toolbox.setMana(currentMana);
			}
			if (entityViewListener.getHero() != null) {
				if (showHpOverHero) {
					entityViewListener.getHero().setMana(currentMana, maxMana);
				}
				updateMana();
			}
		} else if (object instanceof MMONetwork.PacketChangedMaxMana) {
			maxMana = ((MMONetwork.PacketChangedMaxMana) object).maxMana;
			if (entityViewListener.getHero() != null) {
				// A lowered maximum clamps the current mana; a maximum of 0 skips updating
				// altogether.
				if (currentMana > maxMana) {
					currentMana = maxMana;
				}

				if (maxMana > 0) {
					if (showHpOverHero) {
						entityViewListener.getHero().setMana(currentMana, maxMana);
					}
					updateMana();
				}
			}
		} else if (object instanceof MMONetwork.PacketLifeParameters) {
			MMONetwork.PacketLifeParameters stat = (MMONetwork.PacketLifeParameters) object;
			// The first life parameter is used as the hunger value.
			updateHunger(stat.values.get(0));
		}
	}

	private void updateMana() {
		if (maxMana == 0) {
			return;
		}
		// This maps mana to 0..7 steps while current mana is at most the maximum: 35 of 100 gives
		// 245 / 100 = 2. The first call in the normal view adds the bar and re-runs resize so it
		// gets a slot.
		int steps = currentMana * 7 / maxMana;
		if (hud.isEmpty() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(manaBar)) {
			ctx.getLayerManager().getHudLayer().addPlayable(manaBar);
			resize(ctx.getLayerManager().getScreenSize());
		}
		manaBar.setProgress(steps);
	}

	private void updateHunger(int value) {
		// The value is scaled as if out of 1000: 500 gives 3, 999 gives 6 and 1000 gives 7.
		int steps = value * 7 / 1000;
		if (hud.isEmpty() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar)) {
			ctx.getLayerManager().getHudLayer().addPlayable(hungerBar);
			resize(ctx.getLayerManager().getScreenSize());
		}
		hungerBar.setProgress(steps);
	}

	@Override
	public void updateSettings(EntityView hero) {
		// Both settings are re-read, and the final resize applies any change to mirroring.
		showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
		flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");
		if (hero != null) {
			if (!showHpOverHero) {
				hero.hideLifeBar();
			} else {
				hero.showLifeBar();
			}
		}
		resize(ctx.getLayerManager().getScreenSize());
	}
}
