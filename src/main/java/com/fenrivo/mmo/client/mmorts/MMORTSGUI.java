/*
 * Builds and lays out the in-game HUD for this game mode: the fire button, life, hunger and
 * follower bars, minimap, the side button column, the toolbox and the backpack panel. The
 * constructor creates every widget, but puts only part of them on the HUD layer; the hunger,
 * notify and edit widgets join later, when packets or calls need them. resize() computes every
 * position from the icon size, the screen size and the mirror setting, and also rebuilds the
 * joystick parameters handed to the game listener. Network packets routed through onReceivePacket
 * drive the hunger bar and the casting dot. The hud list holds the widgets while a long click on
 * the close button hides them.
 */
package com.fenrivo.mmo.client.mmorts;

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
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ft.FTToolbox;
import com.fenrivo.mmo.client.panels.FTBackpack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.MultiColorsProgressBar;
import com.fenrivo.mmo.client.ui.SimplestProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class MMORTSGUI implements GUI, PacketListener {
	private final GameContext ctx;
	private final LayerManager layerManager;
	private final MultiColorsProgressBar lifeBar;
	private final SimplestProgressBar hungerBar;

	private final MiniMap miniMap;
	private final Button fireButton;
	private final Button backpackButton;
	private final Button editButton;
	private final Button closeButton;
	private final Button chatButton;
	private final CountButton notifyButton;
	private final Gravepack gravepack;
	private final MMORTSChatManager chatManager;
	private final FTToolbox toolbox;
	/**
	 * Rebuilt by each resize() as nine entries: a size value followed by eight points, all passed
	 * on through getJoystickParameters().
	 */
	private final ArrayList<V2d> joystickParameters = new ArrayList<>();
	private final Icon lifeBarsBack;
	/**
	 * A follower's position in this list is the index used by updateFollowerLife; resize() stacks
	 * the bars in list order.
	 */
	private final ArrayList<SimplestProgressBar> followersLifeBar = new ArrayList<>();
	/**
	 * A negative count means no ammo number, so the label shows empty text; it is kept so a label
	 * created later by onChangeWeapon starts with it.
	 */
	private int ammoCount = -1;
	private final ClientItemManager itemManager;
	private final UIWindowListener windowListener;
	private final EntityViewListener entityViewListener;
	private final Button changeWeapon;
	private final MMORTSBackGUI backGUI;
	/**
	 * Non-empty only while the HUD is hidden; it then holds the removed widgets, and the close
	 * button is in it as well as on the layer.
	 */
	private final ArrayList<Playable> hud = new ArrayList<>();
	/**
	 * Non-null while the player view popup is open; close() checks it first.
	 */
	private Icon characterItems;
	/**
	 * Kept in a field so the one-shot listener's lambda can unregister itself by reference.
	 */
	private PacketListener translatePacketListener = null;
	private ItemView currentWeapon;
	private Icon ammoIcon;
	private TextLabel ammoCountLabel;

	/**
	 * When true, updateNotifyAndEditButtonPos moves the notify button one slot further to make
	 * room for the edit button.
	 */
	private boolean editButtonVisible;
	/**
	 * From the mirror_ui setting; it moves the fire button, bars and joystick to the opposite
	 * side.
	 */
	private boolean flip;
	public MMORTSGUI(GameContext ctx, LayerManager layerManager, Scenario scenario) {
		this.layerManager = layerManager;
		this.ctx = ctx;
		this.itemManager = scenario.getItemManager();
		this.windowListener = scenario;
		this.entityViewListener = scenario;
		if (ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true"))
			showHpOverHero = true;
		flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");

		lifeBar = new MultiColorsProgressBar(ctx, 7, 0);
		// updateHunger feeds this bar 1000 minus the received value.
		hungerBar = new SimplestProgressBar(ctx, 1000, 1);
		miniMap = new MiniMap(ctx, new TextureInfo(CommonPack.MAP_BORDER));
		fireButton = new Button(ctx, new TextureInfo(CommonPack.JOYSTICK_FIRE));
		backpackButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 0));
		editButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 6));
		closeButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 5));
		chatButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 1));
		notifyButton = new CountButton(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 4));
		// The notify button starts at zero and is only added to the layer by updateMessagesCount
		// or onWindowClosed.
		notifyButton.setCount(0);
		toolbox = new FTToolbox(ctx, scenario.getItemManager(), scenario, fireButton);
		lifeBarsBack = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7));
		changeWeapon = new Button(ctx, new TextureInfo(MMORTSPack.WEAPON_CHANGE));

		layerManager.getHudLayer().addPlayable(backpackButton);
		layerManager.getHudLayer().addPlayable(chatButton);
		layerManager.getHudLayer().addPlayable(lifeBar);
		layerManager.getHudLayer().addPlayable(closeButton);
		layerManager.getHudLayer().addPlayable(fireButton);
		layerManager.getHudLayer().addPlayable(miniMap);

		this.gravepack = new Gravepack(ctx, scenario, scenario.getItemManager());
		this.chatManager = new MMORTSChatManager(ctx, gravepack, scenario, scenario);

		this.backGUI = new MMORTSBackGUI(ctx, scenario, scenario, itemManager, gravepack);

		// Toggles the backpack panel; opening it also stops the toolbox.
		backpackButton.setOnClickListener(() -> {
			if (backGUI.isVisible())
				backGUI.close();
			else {
				backGUI.show();
				toolbox.stop();
			}
			return true;
		});

		layerManager.getHudLayer().addPlayable(changeWeapon);
		changeWeapon.setOnClickListener(() -> {
			L.d("change weapon");
			scenario.sendPacket(new MMONetwork.PacketSwapWeapon());
			return true;
		});

		editButton.setOnClickListener(() -> {
			scenario.sendPacket(new MMONetwork.PacketChatMsg("/e"));
			return true;
		});
		closeButton.setOnClickListener(() -> {
			ctx.getGameListener().showNavigationBar();
			return true;
		});
		// long click hides the whole HUD except the close button, or brings it back
		closeButton.setOnLongClickListener(() -> {
			// The snapshot must be taken before the layer is cleared, since both use the same
			// contained list; the close button is put back so a second long click can restore the
			// view, and null input parameters take the joystick away.
			if (hud.isEmpty()) {
				hud.addAll(layerManager.getHudLayer().getContainedPlayables());
				layerManager.getHudLayer().getContainedPlayables().clear();
				layerManager.getHudLayer().addPlayable(closeButton);
				ctx.getGameListener().setUserInputParameters(null);
			} else
				restoreNormalView();
			return true;
		});
		chatButton.setOnClickListener(() -> {
			scenario.openMessageInput(null);
			chatManager.setMargin(ctx.getGameListener().getTextInputSize().getY());
			toolbox.stop();
			return true;
		});
		// Each click takes one off the count, and the button leaves the layer once the count falls
		// below 1.
		notifyButton.setOnClickListener(() -> {
			notifyButton.setCount(notifyButton.getCount() - 1);
			if (notifyButton.getCount() < 1)
				ctx.getLayerManager().getHudLayer().remove(notifyButton);
			scenario.openMessageNotification();
			return true;
		});
		miniMap.setOnClickListener(() -> {
			scenario.showWorldMap();
			toolbox.stop();
			return true;
		});
		// These three packet types reach onReceivePacket below.
		scenario.registerPacketListener(MMONetwork.PacketLifeParameters.class, this);
		scenario.registerPacketListener(MMONetwork.PacketStartCastSpell.class, this);
		scenario.registerPacketListener(MMONetwork.PacketEndCastSpell.class, this);
	}

	/**
	 * Puts the widgets back in their saved order; hud must be cleared before
	 * getJoystickParameters(), which returns null while hud holds anything.
	 */
	private void restoreNormalView() {
		// the close button stayed on the layer and is in hud as well
		layerManager.getHudLayer().remove(closeButton);
		for (Playable element : hud) {
			layerManager.getHudLayer().addPlayable(element);
		}
		hud.clear();
		ctx.getGameListener().setUserInputParameters(getJoystickParameters());
	}


	/**
	 * Restores a hidden HUD first, because the layout and the joystick parameters are meant for
	 * the full set of widgets.
	 */
	@Override
	public void resize(V2d screenSize) {
		if (!hud.isEmpty())
			restoreNormalView();
		V2d iconSize = UIHelper.getIconSize();
		int iconWidth = iconSize.getX();
		ctx.getGameListener().setTextInputParameters(iconSize.getX(), ClientGS.settings.DEFAULT_FONT, ClientGS.settings.DEFAULT_FONT_COLOR);
		// With an icon width of 100: buttonSize 70, bspace 120 and mSpace equal to the top margin
		// plus 21.
		int buttonSize = (int)(iconSize.getX() * 0.7);
		int bspace = iconSize.getX() + (int)(iconSize.getX() * 0.2);
		int mSpace = (int)(UIHelper.getTopMargin() + buttonSize * 0.3);
		this.miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 2.2)));
		this.miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 2.2)), getMiniMapBorder());
		// With icon width 100 the minimap is 220 wide and centred at x 110 + 21 = 131, its top one
		// mSpace below the screen top.
		this.miniMap.setPosition(new V2d(miniMap.getSize().getX() * 0.5 + buttonSize * 0.3,
				(int) (screenSize.getY() - miniMap.getSize().getX() / 2 - mSpace)));

		fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(2.0));
		// The fire button is twice the icon size, set into the bottom corner by half its own size
		// plus 0.18 of buttonSize: bottom-left when mirrored, bottom-right otherwise.
		if (flip)
			fireButton.setPosition(new V2d((int) (UIHelper.getLeftMargin() + buttonSize * 0.18 + fireButton.getSpriteModel().getRequestedSize().getX() * 0.5),
					UIHelper.getBottomMargin() + fireButton.getSpriteModel().getRequestedSize().getY() / 2.0F + buttonSize * 0.18));
		else
			fireButton.setPosition(new V2d((int) (screenSize.getX() - UIHelper.getRightMargin() - buttonSize * 0.18
					- fireButton.getSpriteModel().getRequestedSize().getX() * 0.5),
					UIHelper.getBottomMargin() + fireButton.getSpriteModel().getRequestedSize().getY() / 2.0F
							+ buttonSize * 0.18));
		// The life bar row sits 1.2 icon widths above the centre of the fire button.
		int ly = (int) (fireButton.getSpriteModel().getPosition().getY() + 1.2 * iconWidth);
		double lm = flip ? UIHelper.getLeftMargin() : UIHelper.getRightMargin();
		lifeBar.resize(new V2d(1.95 * iconWidth, iconWidth * 0.15), flip ? new V2d(lm + 1.13 * iconWidth, ly) : new V2d(screenSize.getX() - 1.13 * iconWidth - lm, ly));
		// The hunger bar gets a row only once updateHunger has added it; the row step is
		// iconWidth/30 + iconWidth/8, for example 3 + 12 = 15 at width 100.
		if (ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar)) {
			ly += iconWidth / 30 + iconWidth / 8;
			hungerBar.resize(new V2d(1.95 * iconWidth, iconWidth * 0.15), flip ? new V2d(lm + 1.13 * iconWidth, ly) : new V2d(screenSize.getX() - 1.13 * iconWidth - lm, ly));
		}
		// Follower bars step downward from the last row by the same amount, at a fixed x of one
		// icon width.
		for (SimplestProgressBar followerBar : followersLifeBar) {
			ly -= iconWidth / 30 + iconWidth / 8;
			followerBar.resize(new V2d(1.5 * iconWidth, iconWidth / 8), new V2d(iconWidth, ly));
		}

		// Its height covers one row per follower plus one, and its width matches the minimap,
		// which it sits under.
		lifeBarsBack.getSpriteModel().setRequestedSize(new V2d(miniMap.getSize().getX(), (followersLifeBar.size() + 1) * (iconWidth / 30 + iconWidth / 8)));
		lifeBarsBack.setPosition(new V2d(miniMap.getSize().getX() / 2,
				screenSize.getY() - miniMap.getSize().getY() - lifeBarsBack.getSpriteModel().getRequestedSize().getY() / 2 - UIHelper.getTopMargin()));

		double topMargin = buttonSize * 0.73;
		// Close, backpack and chat form a column down the right edge, each bspace below the
		// previous one.
		closeButton.setPosition(new V2d(screenSize.getX() - buttonSize - UIHelper.getRightMargin(), screenSize.getY() - topMargin - mSpace));
		backpackButton.setPosition(new V2d(screenSize.getX() - buttonSize - UIHelper.getRightMargin(), screenSize.getY() - topMargin - bspace - mSpace));
		chatButton.setPosition(new V2d(screenSize.getX() - buttonSize - UIHelper.getRightMargin(), screenSize.getY() - topMargin - 2 * bspace - mSpace));

		updateNotifyAndEditButtonPos();

		backpackButton.getSpriteModel().setRequestedSize(iconSize);
		chatButton.getSpriteModel().setRequestedSize(iconSize);
		closeButton.getSpriteModel().setRequestedSize(iconSize);

		notifyButton.getSpriteModel().setRequestedSize(iconSize);
		editButton.getSpriteModel().setRequestedSize(iconSize);

		if (changeWeapon != null) {
			changeWeapon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.6));
			// Placed above and to the right of the fire button centre; at icon size 100 the offset
			// is (+65, +65).
			changeWeapon.setPosition(V2d.add(fireButton.getSpriteModel().getPosition(),
					new V2d(iconSize.getX() * 0.65,
							iconSize.getY() - iconSize.getX() * 0.35)));
		}

		if (backGUI != null && backGUI.isVisible())
			backGUI.refresh();

		joystickParameters.clear();
		// tX is the left margin, or the right edge minus the right margin when mirrored; tY is 0.4
		// of the bottom margin.
		int tX = flip ? screenSize.getX() - UIHelper.getRightMargin() :
				UIHelper.getLeftMargin();
		int tY = (int) (UIHelper.getBottomMargin() * 0.4);
		// The first entry is a size of 0.9 icon widths; the points that follow are offsets from tX
		// and tY.
		joystickParameters.add(new V2d((int)(iconSize.getX() * 0.9)));
		joystickParameters.add(new V2d(tX + (flip ? -1 : 1) * (int) (iconWidth * 1.3),
				tY + 2 * iconWidth));
		joystickParameters.add(new V2d(tX + (flip ? -1 : 1) * (int) (iconWidth * 1.3),
				tY + iconWidth / 2));
		// In both branches the points keep the same screen order, left to right; with width 100
		// and tX 20 unmirrored the side points are (230, tY+125) then (70, tY+125), so the
		// mirrored pad is shifted, not reflected.
		if (!flip) {
			joystickParameters.add(new V2d(tX + (int) (2.1 * iconWidth),
					tY + (int) (1.25 * iconWidth)));
			joystickParameters.add(new V2d(tX + iconWidth / 2,
					tY + (int) (1.25 * iconWidth)));
		} else {
			joystickParameters.add(new V2d(tX - iconWidth / 2,
					tY + (int) (1.25 * iconWidth)));
			joystickParameters.add(new V2d(tX - (int) (2.1 * iconWidth),
					tY + (int) (1.25 * iconWidth)));
		}
		// The four corners run left-top, right-top, right-bottom, left-bottom in both branches.
		if (!flip) {
			joystickParameters.add(new V2d(tX + iconWidth / 2,
					tY + 2 * iconWidth));
			joystickParameters.add(new V2d(tX + (int) (2.1 * iconWidth),
					tY + 2 * iconWidth));
			joystickParameters.add(new V2d(tX + (int) (2.1 * iconWidth),
					tY + iconWidth / 2));
			joystickParameters.add(new V2d(tX + iconWidth / 2,
					tY + iconWidth / 2));
		} else {
			joystickParameters.add(new V2d(tX - (int) (2.1 * iconWidth),
					tY + 2 * iconWidth));
			joystickParameters.add(new V2d(tX - iconWidth / 2,
					tY + 2 * iconWidth));
			joystickParameters.add(new V2d(tX - iconWidth / 2,
					tY + iconWidth / 2));
			joystickParameters.add(new V2d(tX - (int) (2.1 * iconWidth),
					tY + iconWidth / 2));
		}

		toolbox.resize(flip);
		if (ammoCountLabel != null)
			ammoCountLabel.getSpriteModel().getTextInfo().setPrivateData(null);
	}

	/**
	 * Reads the screen size from the layer manager, so it can be called outside resize(), as
	 * showEditButton does.
	 */
	private void updateNotifyAndEditButtonPos() {
		V2d iconSize = UIHelper.getIconSize();
		int buttonSize = (int)(iconSize.getX() * 0.7);
		int space = iconSize.getX() + (int)(iconSize.getX() * 0.2);
		int mSpace = (int)(UIHelper.getTopMargin() + buttonSize * 0.3);

		V2d screenSize = ctx.getLayerManager().getScreenSize();

		// In landscape the notify and edit buttons form a second column one space left of the main
		// column, with notify pushed down one space when edit is shown.
		if (screenSize.getX() > screenSize.getY()) {
			notifyButton.setPosition(new V2d(screenSize.getX() - buttonSize - space - UIHelper.getRightMargin(),
					screenSize.getY() - buttonSize - UIHelper.getTopMargin() - (editButtonVisible ? space : 0)));
			editButton.setPosition(new V2d(screenSize.getX() - buttonSize - space - UIHelper.getRightMargin(),
					screenSize.getY() - buttonSize - mSpace));
		} else {
			// In portrait they join the main column under chat, which is two spaces down; notify
			// goes to slot 3, or slot 4 when the edit button takes slot 3.
			double topMargin = buttonSize * 0.73;
			notifyButton.setPosition(new V2d(screenSize.getX() - buttonSize - UIHelper.getRightMargin(),
					screenSize.getY() - topMargin - (editButtonVisible ? 4 : 3) * space - mSpace));
			editButton.setPosition(new V2d(screenSize.getX() - buttonSize - UIHelper.getRightMargin(),
					screenSize.getY() - buttonSize * 0.7 - 3 * space - mSpace));
		}
	}

	@Override
	public MiniMap getMiniMap() {
		return miniMap;
	}

	@Override
	public int getMiniMapBorder() {
		// Zero border, passed to the minimap in resize().
		return 0;
	}

	@Override
	public Button getFireButton() {
		return fireButton;
	}

	@Override
	public void updateMessagesCount(int count, boolean silent) {
		// A zero count removes the button; a silent update changes the count but never adds the
		// button, though it leaves an already shown button in place.
		notifyButton.setCount(count);
		if (count == 0)
			layerManager.getHudLayer().remove(notifyButton);
		else
			if (!silent && !layerManager.getHudLayer().getContainedPlayables().contains(notifyButton))
				layerManager.getHudLayer().addPlayable(notifyButton);
	}

	@Override
	public void onWindowOpened() {

	}

	@Override
	public void onWindowClosed() {
		// The notify button comes back only when unread messages remain.
		if (notifyButton.getCount() > 0)
			if (!layerManager.getHudLayer().getContainedPlayables().contains(notifyButton))
				layerManager.getHudLayer().addPlayable(notifyButton);
	}

	@Override
	public boolean close() {
		// Closes one thing per call, player view first, then backpack; false tells the caller
		// nothing was open here.
		if (characterItems != null) {
			// Clearing the whole popup layer also removes the border icon added in openPlayerView.
			ctx.getLayerManager().getPopupLayer().clear();
			characterItems = null;
			windowListener.onWindowClosed();
			return true;
		}
		if (backGUI.isVisible()) {
			backGUI.close();
			return true;
		}
		return false;
	}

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
		// Null while the HUD is hidden, matching the null passed to setUserInputParameters on
		// hide.
		if (!hud.isEmpty())
			return null;
		return joystickParameters;
	}

	@Override
	public void onChangeWeapon(Integer item, int pos) {

		// Slot 0 is the weapon: the fire button is emptied, then it gets the weapon view at 1.6
		// icon size and an ammo label offset (-0.4, -0.3) icon widths, with the text taken from
		// the stored ammoCount.
		if (pos == 0) {
			fireButton.removeAllPlayables();
			if (item != null) {
				currentWeapon = new ItemView(ctx, itemManager.createItemById(item), false);
				currentWeapon.resize(UIHelper.getScaledIconSize(1.6));
				fireButton.add(currentWeapon);
				int iconSize = UIHelper.getIconSize().getX();
				ammoCountLabel = new TextLabel(ctx, new TextInfo(ammoCount >= 0 ? String.valueOf(ammoCount) : "",
						(int) (iconSize / 2.7), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT),
						new V2d((int) (-0.4 * iconSize), (int) (-0.3 * iconSize)));
				fireButton.add(ammoCountLabel);
			} else
				currentWeapon = null;
		} else if (item != null) {
			if (currentWeapon != null)
				currentWeapon.getSpriteModel().setPosition(new V2d(0.3 * UIHelper.getIconSize().getX(), 0));
			if (ammoIcon != null)
				fireButton.remove(ammoIcon);
			ammoIcon = new Icon(ctx, new TextureInfo(TexturePack.getTexture("items/arrows" + item)));
			ammoIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.6));
			fireButton.add(ammoIcon);
		} else {
			// An empty ammo slot re-centres the weapon and takes the ammo icon off.
			if (currentWeapon != null)
				currentWeapon.getSpriteModel().setPosition(new V2d(0));
			if (ammoIcon != null)
				fireButton.remove(ammoIcon);
		}
		L.d("onChangeWeapon pos=" + pos + " item=" + item);
	}


	@Override
	public void setAmmoCount(int count) {
		// Stored even without a label, so the next weapon label shows it.
		ammoCount = count;
		if (ammoCountLabel != null) {
			if (count >= 0)
				ammoCountLabel.setText(String.valueOf(count));
			else
				ammoCountLabel.setText("");
		}
	}

	@Override
	public void openPlayerView(EntityView entity, ArrayList<Integer> items, String userExtra) {
		// Tells the scenario a window opened; close() reports the matching close.
		windowListener.onWindowOpened();
		V2d screenSize = layerManager.getScreenSize();
		V2d screenCenter = V2d.div(screenSize, 2);
		final Icon border = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), screenCenter, V2d.add(screenSize, 4));
		ctx.getLayerManager().getPopupLayer().addPlayable(border);
		int slotSize;
		// A screen 1280 by 720 in landscape gives a 120 slot, so the character panel is 360 by 480
		// and the backpack frame 390 by 720.
		if (screenSize.getX() > screenSize.getY())
			slotSize = screenSize.getY() / 6;
		else
			slotSize = screenSize.getY() / 7;

		final boolean woman = entity.isWoman();
		// The character sits half a slot above the screen centre.
		V2d characterPos = new V2d(screenCenter.getX(), screenCenter.getY() + slotSize * 0.5);
		V2d userSize = new V2d(slotSize * 3, slotSize * 4);
		V2d backpackSize = V2d.add(userSize, new V2d(slotSize / 4, slotSize * 2));
		border.add(new Icon(ctx, new TextureInfo(CommonPack.BACKPACK, 0), screenCenter, backpackSize));

		characterItems = new Icon(ctx, new TextureInfo(
				woman ? CommonPack.WOMAN_CHARACTER_ITEMS : CommonPack.MAN_CHARACTER_ITEMS, 0),
				characterPos);
		characterItems.getSpriteModel().setRequestedSize(userSize);

		ctx.getLayerManager().getPopupLayer().addPlayable(characterItems);
		// The item's list index selects its slot through getUnitItemPosition.
		for (int i = 0; i < items.size(); i++) {
			// -1 marks an empty slot; slots for which getUnitItemPosition returns null are not
			// drawn either.
			if (items.get(i) == -1)
				continue;
			V2d p = FTBackpack.getUnitItemPosition(i, slotSize);
			if (p != null) {
				final ItemView itemView = new ItemView(ctx, itemManager.createItemById(items.get(i)), false);
				itemView.setPosition(p);
				itemView.resize(new V2d(slotSize));
				characterItems.add(itemView);
				// Clicking an item closes this view, opens its description, sends an INSPECT
				// action for it, and reopens this view with the same arguments once the
				// description closes.
				itemView.setItemContainer(clickedView -> {
					close();
					ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView, true, true, true);
					itemDescription.setOnClose(() -> {
						openPlayerView(entity, items, userExtra); // reopen
						return true;
					});

					entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), clickedView.getItem().getId(),
							0, 1));
				});
			}
		}
		// Name above the panel, description below it, both sized from the slot.
		TextLabel nameLabel = new TextLabel(ctx, new TextInfo(entity.getLabel(), (int) (slotSize * 0.22), -1, TextAlign.CENTER),
				new V2d(0, slotSize * 2.34));
		characterItems.add(nameLabel);
		TextLabel descriptionLabel = new TextLabel(ctx, new TextInfo(userExtra, (int) (slotSize * 0.20), -1, TextAlign.CENTER),
				new V2d(0, -(int)(slotSize * 2.2)));
		characterItems.add(descriptionLabel);
		// A long click sends a translate chat command with spaces in the uid turned into '+', then
		// waits for the next colored chat packet; that packet's text replaces the description and
		// the listener removes itself.
		descriptionLabel.setOnLongClickListener(() -> {
			entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + entity.getUId().replaceAll(" ", "+") + " " + userExtra));
			translatePacketListener = o -> {
				if (o instanceof MMONetwork.PacketChatMsgColored) {
					MMONetwork.PacketChatMsgColored packet = ((MMONetwork.PacketChatMsgColored) o);
					descriptionLabel.setText(packet.msg, packet.color);
				}
				entityViewListener.unregisterPacketListener(translatePacketListener);
			};
			entityViewListener.registerPacketListener(MMONetwork.PacketChatMsgColored.class, translatePacketListener);
			return true;
		});

		V2d closeButtonPos = new V2d(slotSize * 1.3, slotSize * 2.24);
		// This local button shadows the HUD close button field; it only closes the popup.
		Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), closeButtonPos);
		closeButton.setSize(new V2d(slotSize / 3));
		closeButton.setOnClickListener(() -> {
			close();
			return true;
		});
		characterItems.add(closeButton);
	}

	@Override
	public int getMargin() {
		return UIHelper.getTopMargin();
	}

	@Override
	public void openWindow(String name) {
		// "craft" selects tab 3 and opens the panel if needed; "inventory" goes through the
		// backpack button's toggle, so it closes an open panel. Other names do nothing.
		if (name.equals("craft")) {
			backGUI.setCurrentTabNum(3);
			if (!backGUI.isVisible())
				backGUI.show();
		} else if (name.equals("inventory"))
			backpackButton.click();
	}

	@Override
	public void hideTextInput() {
		// Undoes the margin the chat button set for the text input.
		chatManager.setMargin(0);
	}

	@Override
	public void updatePlayerLife(int life) {
		lifeBar.setProgress(life);
		L.d("update life=" + life);
	}

	@Override
	public void setHero(EntityView hero) {
		// The hero's own life bar stays hidden unless show_hp_over_hero is set; the HUD bar is
		// shown either way.
		if (!showHpOverHero)
			hero.hideLifeBar();
		lifeBar.setProgress(hero.getLife());
	}

	@Override
	public void fling(V2d p1, V2d p2) {
		// A fling pages the backpack panel when it is open, and clears the gravepack otherwise.
		if (backGUI.isVisible())
			backGUI.fling(p1, p2);
		else
			gravepack.clear();
	}

	@Override
	public void updateFollowerLife(int index, int life) {
		L.d("updateFollowerLife");
		// A negative life removes that follower's bar, and later followers shift down one index.
		if (life < 0) {
			SimplestProgressBar bar = followersLifeBar.remove(index);
			if (bar != null)
				layerManager.getHudLayer().remove(bar);
		} else {
			// Only one bar is appended per call, so the index may be at most the current size; the
			// resize() re-stacks all bars.
			if (index >= followersLifeBar.size()) {
				SimplestProgressBar newLifeBar = new SimplestProgressBar(ctx, 7, 0);
				layerManager.getHudLayer().addPlayable(newLifeBar);
				followersLifeBar.add(newLifeBar);
				resize(ctx.getLayerManager().getScreenSize());
			}
			followersLifeBar.get(index).setProgress(life);
		}
	}

	@Override
	public void openBuildingView(String title, String description, ArrayList<Integer> params,
	                             HashMap<Integer, Integer> materials) {
		// The window is only constructed here, with no reference kept.
		new MMORTSBuildingInfoWindow(ctx, entityViewListener, title, description, params, materials, itemManager);
	}


	@Override
	public void showEditButton(boolean show) {
		editButtonVisible = show;
		// The contains check keeps the edit button from being added twice.
		if (show) {
			if (!layerManager.getHudLayer().getContainedPlayables().contains(editButton))
				layerManager.getHudLayer().addPlayable(editButton);
		} else {
			layerManager.getHudLayer().remove(editButton);
		}
		updateNotifyAndEditButtonPos();
	}

	@Override
	public void onReceivePacket(Object o) {
		if (o instanceof MMONetwork.PacketLifeParameters) {
			// The first value of the life parameters is the hunger input.
			updateHunger(((MMONetwork.PacketLifeParameters) o).values.get(0));
		} else if (o instanceof MMONetwork.PacketStartCastSpell) {
			// The cast dot is created once per cast, mirroring the change weapon offset to the
			// left of the fire button, and is placed when the packet arrives, not by resize().
			if (greenDot == null) {
				greenDot = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 19));
				V2d iconSize = UIHelper.getIconSize();
				greenDot.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.2));
				greenDot.setPosition(V2d.add(fireButton.getSpriteModel().getPosition(),
						new V2d(iconSize.getX() * -0.65,
								iconSize.getY() - iconSize.getX() * 0.35)));
				layerManager.getHudLayer().addPlayable(greenDot);
			}
		} else if (o instanceof MMONetwork.PacketEndCastSpell) {
			layerManager.getHudLayer().remove(greenDot);
			greenDot = null;
		}
	}

	private Icon greenDot;

	private void updateHunger(int up) {
		// The hunger bar is added on the first packet, but not while the HUD is hidden; resize()
		// then gives it a row, since resize() only lays it out once it is on the layer.
		if (hud.isEmpty() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar)) {
			ctx.getLayerManager().getHudLayer().addPlayable(hungerBar);
			resize(ctx.getLayerManager().getScreenSize());
		}
		// An input of 250 shows a progress of 750.
		hungerBar.setProgress(1000 - up);
	}

	private boolean showHpOverHero;

	@Override
	public void updateSettings(EntityView hero) {
		// Both settings are read again on each call, and the resize at the end applies the new
		// mirror side.
		if (ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true"))
			showHpOverHero = true;
		else
			showHpOverHero = false;
		flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");
		if (hero != null) {
			if (!showHpOverHero)
				hero.hideLifeBar();
			else
				hero.showLifeBar();
		}
		resize(ctx.getLayerManager().getScreenSize());
	}
}
