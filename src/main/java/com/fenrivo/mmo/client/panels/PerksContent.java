/*
 * Builds the perks tab: one tab button per configured perk category plus an "other" tab, a perk
 * tree for the chosen category, or a paged list of skill levels under "other". Perk definitions
 * are loaded from files in the constructor, while the perk lists, attributes and skill levels
 * arrive as server packets; each packet stores its data and redraws the tab if it is visible.
 * show() registers for those packets and hide() unregisters, so the listener is only active while
 * the tab is shown. Clicking a perk opens a PerkInfoWindow with the current state.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.PerkInfoWindow;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.network.MMONetwork.PacketGetSkills;
import com.fenrivo.mmo.common.network.MMONetwork.PacketPerks;
import com.fenrivo.mmo.common.network.MMONetwork.PacketPlayerAttributes;
import com.fenrivo.mmo.common.network.MMONetwork.PacketSkillsLevels;
import com.fenrivo.mmo.common.perks.Perk;
import com.fenrivo.mmo.common.perks.PerksLoader;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PerksContent extends PageTabContent implements PacketListener {

	/**
	 * Static, so the chosen category is shared by every instance and survives the tab being closed
	 * and reopened.
	 */
	private static String selectedCategory = null;

	private final EntityViewListener entityViewListener;

	/**
	 * Attribute values per category, read by the category's index in PERK_CATEGORIES.
	 */
	private ArrayList<Integer> attributes;
	private ArrayList<Integer> availablePerks;
	private ArrayList<Integer> enabledPerks;
	private final HashMap<Integer, Perk> perks;
	private HashMap<Integer, SkillLevel> skills;
	private HashMap<Integer, Integer> nextLevelXp;
	private int perkPoints;

	public PerksContent(GameContext ctx, EntityViewListener entityViewListener, String perksPath) {
		super(ctx,
				new Button(ctx, GS.isOmega() ?
						new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
				new Button(ctx, GS.isOmega() ? 
						new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
		this.entityViewListener = entityViewListener;
		// Requests the perk state and skill levels up front, so the replies can be stored as soon
		// as a listener is registered in show().
		entityViewListener.sendPacket(new PacketPerks());
		entityViewListener.sendPacket(new PacketGetSkills());
		String skillsDef = ClientHelper.getConfigFile(ctx.getFilesManager(), "skills.list");
		perks = PerksLoader.loadSkills(ctx.getFilesManager(), perksPath, skillsDef);
	}

	@Override
	public void hide() {
		super.hide();
		entityViewListener.unregisterPacketListener(this);
	}

	@Override
	public void onReceivePacket(final Object pack) {
		if (pack instanceof PacketPerks) {
			PacketPerks pp = (PacketPerks) pack;
			// Stored even while hidden, so the next show() draws from the latest data.
			availablePerks = pp.perks;
			enabledPerks = pp.enabledPerks;
			perkPoints = pp.perkPoints;
			if (isVisible()) {
				refresh();
			}
		} else if (pack instanceof PacketPlayerAttributes) {
			PacketPlayerAttributes ppa = (PacketPlayerAttributes) pack;
			attributes = ppa.attributes;
			if (isVisible()) {
				refresh();
			}
		} else if (pack instanceof PacketSkillsLevels) {
			PacketSkillsLevels psl = (PacketSkillsLevels) pack;
			skills = psl.skills;
			nextLevelXp = psl.nextLevelXp;
			// Skill updates redraw the tab, in place of the skills shown, only while the "other"
			// category is showing.
			if (isVisible() && "other".equals(selectedCategory)) {
				refresh();
			}
		}
	}

	@Override
	public void show(int slotSize, int margin) {
		// Registered on every show() and removed in hide(), so packets are only handled while the
		// tab is open.
		entityViewListener.registerPacketListener(PacketPlayerAttributes.class, this);
		entityViewListener.registerPacketListener(PacketPerks.class, this);
		entityViewListener.registerPacketListener(PacketSkillsLevels.class, this);
		this.slotSize = slotSize;
		this.margin = margin;
		// The frame is created before super.show() so updatePageButtons() can place the page
		// buttons relative to it.
		addFrame();
		super.show(slotSize, margin);
		// Until both the perk list and the attributes have arrived, only the frame and page
		// buttons are shown; the packet handler calls refresh() once data comes in.
		if (availablePerks == null || attributes == null) {
			return;
		}

		if (selectedCategory == null) {
			selectedCategory = ClientGS.settings.PERK_CATEGORIES.get(0);
		}
		// Loops one step past the configured list; that last index is the "other" tab, whose
		// texture is the next frame after the categories.
		for (int i = 0; i <= ClientGS.settings.PERK_CATEGORIES.size(); i++) {
			String category;
			if (i != ClientGS.settings.PERK_CATEGORIES.size()) {
				category = ClientGS.settings.PERK_CATEGORIES.get(i);
			} else {
				category = "other";
			}
			// The selected tab uses the highlighted texture set at the same frame index.
			OmegaPack icon = selectedCategory.equals(category) ? OmegaPack.PERK_CATEGORIES_SEL : OmegaPack.PERK_CATEGORIES;
			Button tabButton = new Button(ctx, new TextureInfo(icon, i));
			tabButton.setSize(new V2d((int) (slotSize * 0.6), (int) (slotSize * 0.3)));
			if (isVertical()) {
				// Vertically the tabs form a row along x, 0.8 slot apart; horizontally they form a
				// column going down, 0.4 slot apart.
				tabButton.setPosition(new V2d(-slotSize * 2.0 + i * slotSize * 0.8, slotSize * 2.9));
			} else {
				tabButton.setPosition(new V2d(-slotSize * 3.5, slotSize * 1.0 - i * slotSize * 0.4));
			}
			frame.add(tabButton);
			final String cat = category;
			tabButton.setOnClickListener(new OnClickListener() {
				@Override
				public boolean onClick() {
					selectedCategory = cat;
					refresh();
					return true;
				}
			});
		}

		if (!isVertical()) {
			// Only the parameter is reduced: the field keeps the full size, which showSkills() and
			// refresh() use. The page buttons placed in super.show() used the full size too.
			slotSize *= 0.83;
		}
		if (selectedCategory.equals("other")) {
			if (skills != null) {
				showSkills();
			}
		} else {
			// Fourteen fixed slots of the perk tree, indexed by a perk's view id: one on top,
			// three rows of four, and one at the bottom.
			List<V2d> uiPositions = Arrays.asList(
					new V2d(0, 2.1 * slotSize), 
					new V2d(-1.63 * slotSize, 1.03 * slotSize),
					new V2d(-0.55 * slotSize, 1.03 * slotSize),
					new V2d(0.52 * slotSize, 1.03 * slotSize),
					new V2d(1.58 * slotSize, 1.03 * slotSize),
					new V2d(-1.63 * slotSize, -0.05 * slotSize),
					new V2d(-0.55 * slotSize, -0.05 * slotSize),
					new V2d(0.52 * slotSize, -0.05 * slotSize),
					new V2d(1.58 * slotSize, -0.05 * slotSize),
					new V2d(-1.63 * slotSize, -1.11 * slotSize),
					new V2d(-0.55 * slotSize, -1.11 * slotSize),
					new V2d(0.52 * slotSize, -1.11 * slotSize),
					new V2d(1.58 * slotSize, -1.11 * slotSize),
					new V2d(0, -2.17 * slotSize));
			// The background texture is looked up by name, for example "skills_" plus the
			// category, with "_h" appended in horizontal layout.
			TextureInfo ti = new TextureInfo(TexturePack.getTexture("skills_" + selectedCategory + (isVertical() ? "" : "_h")));
			Icon icon = new Icon(ctx, ti, new V2d(0, 0));
			float ratio;
			if (isVertical()) {
				ratio = 340f / 292f;
			} else {
				ratio = 340f / 292f;
			}
			V2d position = null;
			if (!isVertical()) {
				// The same ratio is applied to the long side in both layouts: width in horizontal,
				// height in vertical.
				icon.getSpriteModel().setRequestedSize(
						new V2d(4.5 * slotSize * ratio, 4.5 * slotSize));
			} else {
				icon.getSpriteModel().setRequestedSize(
						new V2d(4.5 * slotSize, 4.5 * slotSize * ratio));
			}
			frame.add(icon);
			String catName = ctx.getNotificationsManager().getString(selectedCategory).toLowerCase();
			// Capitalises only the first letter of the localised name, e.g. "ABC" becomes "Abc";
			// an empty name would make substring(0, 1) throw.
			catName = catName.substring(0, 1).toUpperCase() + catName.substring(1);
			TextInfo labelInfo = new TextInfo(catName + ": " + attributes.get(ClientGS.settings.PERK_CATEGORIES.indexOf(selectedCategory)),
					slotSize / (isVertical() ? 4 : 3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT,
					TextAlign.LEFT);
			position = !isVertical() ? new V2d(-4.6 * slotSize, -1.8 * slotSize)
					: new V2d(-2.3 * slotSize, -2.6 * slotSize);
			frame.add(new TextLabel(ctx, labelInfo, position));
			labelInfo = new TextInfo(ctx.getNotificationsManager().getString("points") + ": " + perkPoints,
					slotSize / (isVertical() ? 4 : 3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT,
					TextAlign.LEFT);
			position = !isVertical() ? new V2d(3.0 * slotSize, -1.8 * slotSize) : new V2d(1.1 * slotSize, -2.6 * slotSize);
			frame.add(new TextLabel(ctx, labelInfo, position));
			// Goes through every loaded perk and keeps only those in the selected category.
			for (final int key : perks.keySet()) {
				final Perk perk = perks.get(key);
				if (!perk.getCategory().equals(selectedCategory)) {
					continue;
				}
				int viewId = perk.getViewId();
				int id = perk.getId();
				CommonPack skillTx = CommonPack.SKILLS;
				// Perks the server lists as available get the active texture; the texture frame is
				// the perk id, while the slot comes from the view id.
				if (availablePerks.contains(perk.getId())) {
					skillTx = CommonPack.SKILLS_ACTIVE;
				}
				Button skillIcon = new Button(ctx, new TextureInfo(skillTx, id));
				position = uiPositions.get(viewId);
				if (!isVertical()) {
					// Rotates the tree for horizontal layout by mapping (x, y) to (-y, x) and
					// truncating to int, e.g. slot 1 at (-1.63s, 1.03s) becomes (-1.03s, -1.63s).
					position = new V2d((int) -position.getY(), (int) position.getX());
				}
				skillIcon.setPosition(position);
				skillIcon.setSize(new V2d(slotSize));
				// Perk buttons are children of the background icon, so their positions are
				// relative to it rather than to the frame.
				icon.add(skillIcon);
				skillIcon.setOnClickListener(new OnClickListener() {
					@Override
					public boolean onClick() {
						// Passes the current lists and point count plus this tab to the window.
						new PerkInfoWindow(
								ctx,
								perk,
								availablePerks,
								enabledPerks,
								attributes,
								entityViewListener,
								perkPoints,
								PerksContent.this
						);
						return true;
					}
				});
			}
		}
	}

	private void showSkills() {
		// Skills per page: 7 in a single vertical column, 8 in two horizontal columns.
		int count = isVertical() ? 7 : 8;
		// Gives the last page index, e.g. 15 skills vertically gives ceil(15 / 7) - 1 = 2, so
		// pages 0 to 2; an empty map gives -1.
		pagesCount = (int) (Math.ceil((float)skills.size() / count) - 1);
		V2d posV2d = frame.getSpriteModel().getPosition().toV2d();
		// Order follows the map's key set, and paging indexes into that order.
		Set<Integer> keySet = skills.keySet();
		List<Integer> list = new ArrayList<>(keySet);
		int col = 0;
		int pageRow = 0;
		int row = 0;
		// Starts at the first skill of the current page; pageRow counts the skills placed on this
		// page.
		for (int i = page * count; i < list.size(); i++) {
			int ki = list.get(i);
			SkillLevel sl = skills.get(ki);
			V2d p;
			if (isVertical()) {
				p = new V2d(posV2d.getX() - 0.4 * slotSize,
						(int)(posV2d.getY() + 2.4 * slotSize - pageRow * slotSize * 0.8));
			} else {
				// Horizontally, col alternates between columns 1.6 slot left and right, and the
				// row advances after every second skill.
				p = new V2d(posV2d.getX() - 0.2 * slotSize + (col == 0 ? -1 : 1)* slotSize*1.6,
						posV2d.getY() + 1.4 * slotSize - row * slotSize * 0.8);
			}
			SimpleProgressBar mp = new SimpleProgressBar(ctx, 100, 3);
			mp.resize(new V2d(slotSize * 1.55, slotSize / 10), p);
			// Percent of the way to the next level, truncated, e.g. 45 xp of 150 gives 30.
			mp.setProgress((int) (((float) sl.getXp() / nextLevelXp.get(ki)) * 100));
			String label = ctx.getNotificationsManager().getString("skill_" + ki) +"\n"
					+ ctx.getNotificationsManager().getString("level") + ": " + sl.getLevel() + " ";
			label += ctx.getNotificationsManager().getString("xp") + ": " + sl.getXp();
			TextInfo ti = new TextInfo(label, slotSize / 5, 0xFF709A52, ClientGS.settings.DEFAULT_FONT);
			// Unlike the perk tree, these positions are absolute, built from the frame position,
			// and the widgets are added to the tab itself.
			add(new TextLabel(ctx, ti, V2d.add(p, new V2d(-slotSize * 0.8, -slotSize/5))));
			add(mp);
			col++;
			pageRow++;
			if (col == 2) {
				row++;
				col = 0;
			}
			// Stops once a page is full, so at most count skills are drawn.
			if (pageRow == count) {
				break;
			}
		}
	}

}
