/*
 * A crafting tab that shows server-sent recipes in a paged 5×4 grid, with category buttons and a
 * detail area for the selected recipe. The constructor asks the server for the current category's
 * list. show registers for PacketCraftList and builds the grid, and each such packet replaces the
 * recipe and backpack lists and calls refresh while visible. Clicking a grid slot highlights it
 * and calls openCraftItem, which rebuilds the detail widgets and tracks them in ingredients so the
 * next selection can remove them. hide unregisters the listener and saves the page.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class MMORTSCraftingContent extends PageTabContent implements ItemsContainer, PacketListener {

	/**
	 * Static, so a new instance of the panel reopens on the same category, selected recipe id and
	 * page; the category is always sent negated in PacketOpenCraftV2.
	 */
	private static int category = 0;
	private static int lastCraftedItem = -1;
	private static int lastPage = 0;

	private final ArrayList<ItemView> items = new ArrayList<>();
	private final HashMap<ItemView, CraftedItem> itemToCrafted = new HashMap<>();
	private final ArrayList<Playable> ingredients = new ArrayList<>();
	private ArrayList<CraftedItem> craftedItems;
	private ArrayList<Integer> backpackItems;
	private final EntityViewListener entityViewListener;
	private final ClientItemManager itemManager;

	public MMORTSCraftingContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
		super(ctx, new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
				new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
		this.entityViewListener = entityViewListener;
		this.itemManager = itemManager;
		// Requests the recipe list for the stored category as soon as the panel is built.
		entityViewListener.sendPacket(new MMONetwork.PacketOpenCraftV2(-category));
	}

	@Override
	public void hide() {
		super.hide();
		entityViewListener.unregisterPacketListener(this);
		// Saved so the next show starts on this page.
		lastPage = page;
	}

	@Override
	public void onReceivePacket(Object received) {
		// Both lists are replaced together; craftedItems stays null until the first packet, and
		// show checks for that.
		if (received instanceof MMONetwork.PacketCraftList) {
			MMONetwork.PacketCraftList packetCraftingList = (MMONetwork.PacketCraftList) received;
			craftedItems = packetCraftingList.craftedItems;
			backpackItems = packetCraftingList.backpackItems;
			if (isVisible())
				refresh();
		}
	}

	@Override
	public void show(int slotSize, int margin) {
		page = lastPage;
		entityViewListener.registerPacketListener(MMONetwork.PacketCraftList.class, this);
		this.slotSize = slotSize;
		this.margin = margin;
		addFrame();
		if (craftedItems != null)
			pagesCount = (int) (Math.ceil(craftedItems.size() / 20f) - 1);
		// If the list shrank and the saved page no longer exists, fall back to page 0.
		if (craftedItems != null && lastPage > pagesCount)
			page = 0;
		super.show(slotSize, margin);
		V2d parentPos = frame.getSpriteModel().getPosition().toV2d();
		// Each category button uses texture i, or i + 16 when it is the selected category.
		for (int i = 0; i < ClientGS.settings.CRAFTING_CATEGORIES; i++) {
			// the selected category uses the highlighted texture, 16 positions further
			TextureInfo textureInfo = new TextureInfo(OmegaPack.CRAFT_CATEGORIES,
					category == i ? i + 16 : i);
			Button button = new Button(ctx, textureInfo);
			if (isVertical()) {
				button.setSize(new V2d((int) (slotSize * 0.6)));
				button.setPosition(new V2d(-slotSize * 2.6 + slotSize * i * 0.7, slotSize * 5.55));
			} else {
				button.setSize(new V2d((int) (slotSize * 0.5)));
				button.setPosition(new V2d(slotSize * 0.1 + slotSize * i * 0.58, slotSize * 2.18));
			}
			frame.add(button);
			button.setOnClickListener(() -> {
				// The button's own texture tells whether it is selected, so clicking the already
				// selected category (position 16 or more) does nothing; any other resets the page
				// and requests that category's list.
				int position = button.getSpriteModel().getTextureInfo().getPosition();
				if (position < 16) {
					page = 0;
					category = position;
					entityViewListener.sendPacket(new MMONetwork.PacketOpenCraftV2(-category));
				}
				return true;
			});
		}
		// Copied first because itemClicked below overwrites lastCraftedItem when it selects the
		// page's first recipe.
		int selectedCraftId = lastCraftedItem;
		int index = page * 20;
		int counter = 0;
		// y runs from 3 down to 0 and x from 0 to 4, so recipe indices fill the y = 3 row first;
		// page 2 covers indices 40 to 59.
		for (int y = 3; y >= 0; y--) {
			for (int x = 0; x < 5; x++) {
				V2d slotPosition;
				if (isVertical())
					slotPosition = new V2d(-slotSize * 2 + slotSize * x, slotSize * y * 1.0 + slotSize * 0.8);
				else
					slotPosition = new V2d(-slotSize * 6.05 + slotSize * x, slotSize * y * 1.0 + slotSize * -1.85);
				V2d requestedSize = new V2d((int) (slotSize * 0.95));

				CraftedItem craftedItem;
				// Slots past the end of the list, or with no list yet, get an empty frame icon
				// instead.
				if (craftedItems != null && index < craftedItems.size() && counter < 20) {
					craftedItem = craftedItems.get(index);
					ItemView itemView = new ItemView(ctx, itemManager.createItemById(craftedItem.id),
							new TextureInfo(CommonPack.ITEM_FRAME, 1));
					itemToCrafted.put(itemView, craftedItem);
					items.add(itemView);
					itemView.resize(requestedSize);
					itemView.setPosition(slotPosition);
					itemView.setItemContainer(this);
					frame.add(itemView);
					// The page's first recipe is selected by default; if the saved recipe id is
					// also on this page, the second call selects it instead, since the later call
					// wins.
					if (index == page * 20)
						itemClicked(itemView);
					if (selectedCraftId == craftedItem.id)
						itemClicked(itemView);
					counter++;
				} else {
					Icon icon = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME, 1), slotPosition);
					icon.getSpriteModel().setRequestedSize(requestedSize);
					frame.add(icon);
				}
				index++;
			}
		}
		// The page buttons are placed relative to the frame's position, unlike the grid slots.
		if(isVertical()) {
			nextButton.setPosition(new V2d((int) ( parentPos.getX() + slotSize * 2.2), parentPos.getY() - slotSize * 0.75));
			prevButton.setPosition(new V2d((int) ( parentPos.getX() - slotSize * 2.2), parentPos.getY() - slotSize * 0.75));
		} else {
			nextButton.setPosition(new V2d((int) ( parentPos.getX() + slotSize * 0.85), parentPos.getY() - slotSize * 1.6));
			prevButton.setPosition(new V2d((int) ( parentPos.getX() - slotSize * 0.85), parentPos.getY() - slotSize * 1.6));
		}
		prevButton.setSize(new V2d(slotSize/2));
		nextButton.setSize(new V2d(slotSize/2));
	}

	@Override
	public void itemClicked(ItemView itemView) {
		// Every grid slot goes back to frame texture 1 and only the clicked one gets texture 2;
		// its id is stored so a reopened panel reselects it.
		for (ItemView item : items)
			item.getSpriteModel().setTextureInfo(new TextureInfo(CommonPack.ITEM_FRAME, 1));
		itemView.getSpriteModel().setTextureInfo(new TextureInfo(CommonPack.ITEM_FRAME, 2));
		lastCraftedItem = itemView.getItem().getId();
		openCraftItem(itemToCrafted.get(itemView));
	}

	/**
	 * Widgets from the previous selection are removed first, otherwise each click would stack a
	 * new detail view on the old one.
	 */
	private void openCraftItem(CraftedItem craftedItem) {
		for (Playable ingredient : ingredients)
			frame.remove(ingredient);
		ingredients.clear();

		// Ingredient order follows the map's key set; only five slots exist, so keys past the
		// fifth are not shown, and unused slots get empty frames.
		Set<Integer> keySet = craftedItem.elements.keySet();
		ArrayList<Integer> keys = new ArrayList<>(keySet);
		V2d requestedSize = new V2d((int) (slotSize * 0.95));
		int index = 0;
		for (int y = 0; y < 5; y++) {
			V2d slotPosition;
			if(isVertical())
				slotPosition = new V2d(-slotSize * 2 + slotSize * index, slotSize * -3.5);
			else
				slotPosition = new V2d(slotSize * 0.2 + slotSize * index, slotSize * -1.5);
			if (index < keys.size()) {
				int key = keys.get(index);
				int elementCount = craftedItem.elements.get(key);
				// A negative chance switches the whole detail view to output mode: frame texture
				// 2, a plain count label, the "output" heading and result slot texture 4.
				ItemView itemView = new ItemView(ctx, itemManager.createItemById(key),
						new TextureInfo(CommonPack.ITEM_FRAME, craftedItem.chance < 0 ? 2 : 1));

				itemView.resize(requestedSize);
				itemView.setPosition(slotPosition);
				// Clicking an ingredient opens its description and also sends an INSPECT item
				// action for that item id.
				itemView.setItemContainer((clicked) -> {
					new ItemDescription(ctx, itemManager, clicked, true, true, true);
					entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), clicked.getItem().getId(), 0, 1));
				});
				if (craftedItem.chance < 0)
					itemView.addLabel(new TextLabel(ctx, new TextInfo(String.valueOf(elementCount), (int) (slotSize * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true), new V2d(0, -slotSize * 0.75)));
				else {
					// Held amount is the number of backpack entries equal to the key; with 2 such
					// entries and an element count of -3 the label reads 2 / 3.
					int inInventory = Collections.frequency(backpackItems, key);
					itemView.addLabel(new PageLabel(ctx, (int) (slotSize * 0.25), inInventory, Math.abs(elementCount), new V2d(0, -slotSize * 0.75)));
				}
				frame.add(itemView);
				ingredients.add(itemView);
			} else {
				Icon icon = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME, 1), slotPosition);
				icon.getSpriteModel().setRequestedSize(requestedSize);
				frame.add(icon);
				ingredients.add(icon);
			}
			index++;
		}

		TextLabel label = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString(craftedItem.chance < 0 ? "output" : "input"),
				(int) (slotSize * 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
		SpriteModel labelSpriteModel = label.getSpriteModel();
		if(isVertical())
			labelSpriteModel.setPosition(new V2d(-slotSize * 2.4, slotSize * -2.4));
		else
			labelSpriteModel.setPosition(new V2d(-slotSize * 0.25, slotSize * -0.6));
		frame.add(label);
		ingredients.add(label);

		// The displayed percentage is the chance magnitude divided by 10: 255 shows "25%" (integer
		// division), 7 shows "0.7%", and exactly 10 takes the decimal branch and shows "1.0%".
		int chance = craftedItem.chance;
		if (chance < 0)
			chance *= -1;
		String chanceString;
		if (chance > 10)
			chanceString = String.valueOf(chance / 10);
		else
			chanceString = String.valueOf(chance / 10d);
		TextLabel chancelabel = new TextLabel(ctx, new TextInfo(chanceString + "%",
				(int) (slotSize * 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT));
		SpriteModel chanceLabelSpriteModel = chancelabel.getSpriteModel();
		if(isVertical())
			chanceLabelSpriteModel.setPosition(new V2d(slotSize * 1.7, slotSize * -2.4));
		else
			chanceLabelSpriteModel.setPosition(new V2d(slotSize * 5.65, slotSize * 0.4));
		frame.add(chancelabel);
		ingredients.add(chancelabel);

		// The craft button sends the recipe id together with its index in craftedItems, looked up
		// at click time.
		Button openButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS));
		openButton.setSize(new V2d(slotSize));
		if(isVertical())
			openButton.setPosition(new V2d(slotSize * 2, slotSize * -5));
		else
			openButton.setPosition(new V2d(slotSize * 6, slotSize * 1.1));
		frame.add(openButton);
		ingredients.add(openButton);
		openButton.setOnClickListener(() -> {
			entityViewListener.sendPacket(new MMONetwork.PacketCraftItemV2(craftedItem.id, craftedItems.indexOf(craftedItem)));
			return true;
		});

		// A separate Item instance is created for the large result slot, the name label and the
		// parameter lines.
		Item item = itemManager.createItemById(craftedItem.id);
		ItemView itemSlot = new ItemView(ctx, item,
				new TextureInfo(MMORTSPack.SLOTS, craftedItem.chance < 0 ? 4 : 3));
		itemSlot.resize(new V2d((int) (slotSize * 1.9)));
		V2d itemSlotPosition;
		if(isVertical())
			itemSlotPosition = new V2d(-slotSize * 1.5, slotSize * -0.9);
		else
			itemSlotPosition = new V2d(slotSize * 0.7, slotSize * 0.65);
		itemSlot.setPosition(itemSlotPosition);
		frame.add(itemSlot);
		ingredients.add(itemSlot);

		// The name wraps at 12 characters in vertical layout and 15 otherwise.
		String description = ClientHelper.wrapText(isVertical() ? 12 : 15, item.getName());
		label = new TextLabel(ctx, new TextInfo(description,
				(int) (slotSize * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
		labelSpriteModel = label.getSpriteModel();
		if(isVertical())
			labelSpriteModel.setPosition(new V2d(-slotSize * 0.2, slotSize * 0.1));
		else
			labelSpriteModel.setPosition(new V2d(slotSize * 1.9, slotSize * 1.6));
		frame.add(label);
		ingredients.add(label);

		ArrayList<TextLabel> tooltipLines = new ArrayList<>();
		// Each extra wrapped line pushes the parameter lines down by 0.3 slot sizes; a name
		// wrapped to 3 lines gives newLines = 2.
		int newLines = description.split("\n").length - 1;
		// Eight empty lines are created and tracked in ingredients so they are removed with the
		// rest; addDescription then writes the item's parameters into them.
		for (int i = 0; i < 8; i++) {
			V2d position;
			if(isVertical())
				position = new V2d(slotSize * -0.2, -slotSize * 0.2 - slotSize * 0.3 * (i + newLines));
			else
				position = new V2d(slotSize * 1.9, slotSize * 1.3 - slotSize * 0.3 * (i + newLines));
			TextInfo textInfo = new TextInfo("", (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
			textInfo.setScaleX(0.9f);
			TextLabel tooltipLine = new TextLabel(ctx, textInfo);
			tooltipLines.add(tooltipLine);
			tooltipLine.getSpriteModel().setPosition(position);
			frame.add(tooltipLine);
			ingredients.add(tooltipLine);
		}
		ArrayList<String> tooltip = ItemDescription.printItemParameters(item, ctx.getNotificationsManager());
		ItemDescription.addDescription(ctx, itemManager, tooltipLines, tooltip, item, true, true, true);
	}
}
