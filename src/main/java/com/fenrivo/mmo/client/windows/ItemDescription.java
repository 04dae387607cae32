/*
 * Builds a popup that shows one item: its icon, wrapped name, parameter text lines, bonus and
 * damage-type icons and a close button, with sizes and offsets chosen per game type from GS. The
 * constructor does all the layout. It makes a new ItemView of the passed item and fills a fixed
 * pool of text labels through printItemParameters and addDescription. It then hangs everything on
 * itemFrame, inside a screen-sized background on the popup layer. After construction, addButton
 * places extra buttons along the bottom edge and setOnClose registers a callback that close runs
 * after clearing the popup layer.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.DisplayedParam;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.items.ItemValueType;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ItemDescription {

	/**
	 * Parent of every element in the window, including buttons later added by addButton.
	 */
	private final Icon itemFrame;
	private final GameContext ctx;
	/**
	 * Stays null until setOnClose is called; close checks for null before calling it.
	 */
	private OnClickListener closeListener;
	/**
	 * Base unit for every offset and size below, e.g. an icon width of 64 gives 96.
	 */
	private final int iconSize;

	/** Bottom center position for gs omega (bottom pos depend on aspect ratio)
	 */
	private V2d bottomPos;

	/**
	 * Only the item of oldItemView is read; a new view is built and sized here. Each highlight
	 * flag, when false, switches its line to the colour -65536 instead of the default font colour.
	 */
	public ItemDescription(final GameContext ctx, ClientItemManager itemManager, ItemView oldItemView, boolean highlightName, boolean highlightLevel, boolean highlightTH) {
		this.ctx = ctx;
		final ItemView itemView;

		if (GS.isFT()) {
			itemView = new ItemView(ctx, oldItemView.getItem(), true);
		} else if (GS.isOmega()) {
			itemView = new ItemView(ctx, oldItemView.getItem(), false);
			itemView.addBorder(new TextureInfo(CommonPack.FRAMES, 6));
		} else {
			TextureInfo background = new TextureInfo(MMORTSPack.SLOTS, 3);
			itemView = new ItemView(ctx, oldItemView.getItem(), background);
		}

		final Item item = itemView.getItem();
		
		final V2d screenSize = ctx.getLayerManager().getScreenSize();
		iconSize = (int) (UIHelper.getIconSize().getX() * 1.5);
		int labelsCount;
		V2d labelPos = ConstantV2d.V0;

		// MMORTS and FT place the icon and name label now; Omega places them after the parameter
		// lines are filled, and other types keep the label at V0.
		if(GS.isMMORTS()){
			itemView.setPosition(new V2d(iconSize * 1.24, (int)(iconSize * -0.06)));
			labelPos = new V2d(iconSize * (-2), (int)(iconSize * 1.74));
			itemView.resize(new V2d((int)(iconSize * 1.6)));
		} else if(GS.isFT()) {
			itemView.setPosition(new V2d(iconSize, (int)(iconSize * 0.1)));
			labelPos = new V2d((int)(iconSize * -1.7), (int)(iconSize * 1.3));
			itemView.resize(new V2d((int)(iconSize * 1.5)));
		}

		TextureInfo backFrame = new TextureInfo(CommonPack.UI_CONTROLLS, 7);
		// Centred at half the screen size, so the backdrop spans the whole screen.
		Icon background = new Icon(ctx, backFrame, V2d.div(screenSize, 2), V2d.add(screenSize, 4));
		
		int descriptionFontSize = 0;
		// With iconSize 96 this gives 34 for MMO, 24 for MMORTS and 32 for OMEGA.
		switch(GS.gameType){
		case MMO:
			descriptionFontSize = (int)(iconSize / 2.8);
			break;

		case MMORTS:
			descriptionFontSize = iconSize / 4;
			break;
			
		case OMEGA:
			descriptionFontSize = iconSize / 3;
			break;
		}


		boolean wideCharactersInName = ClientHelper.wideCharacters(item.getName());
		// Wrap width is 7 for wide characters, 13 on MMORTS and 14 otherwise. nameLines keeps this
		// first wrap's line count even if the name is re-wrapped below, and the label rows are
		// offset by that count.
		String fixedName = TextUtil.wrapText(item.getName(), ClientHelper.wideCharacters(item.getName()) ? 7 : GS.isMMORTS() ? 13 : 14);
		String [] nameLines = fixedName.split("\n");
		// name wraps to more than two lines: wrap wider and use a smaller font
		if (nameLines.length > 2) {
			fixedName = TextUtil.wrapText(item.getName(), wideCharactersInName ? 11 : GS.isMMORTS() ? 18 : 22);
			// With iconSize 96 the fallback font is 19 on MMORTS and 24 elsewhere.
			descriptionFontSize = iconSize / (GS.isMMORTS() ? 5 : 4);
		}
		
		TextInfo textInfo = new TextInfo("", descriptionFontSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT);
		if(!GS.isMMORTS()){
			textInfo.setSpaceBetweenLines(-0.3f);
		}
		final TextLabel label = new TextLabel(ctx, textInfo, labelPos);
		int paramFontSize = (int)(iconSize / 4.5);

		int maxCharInLine = !GS.isOmega() ? 15 : 28;
		labelsCount = GS.isFT() ? 7 : 15;

		String description = item.hasParam(CommonItemParam.DESCRIPTION) ? item.getParamValue(CommonItemParam.DESCRIPTION).getText() : "";
		ArrayList<String> paramsString = ItemDescription.printItemParameters(item, ctx.getNotificationsManager());
		
		if (!GS.isOmega()) {
			for (String line : paramsString) {
				if (line.length() > 15) {
					paramFontSize = (int)(iconSize / 4.5);
					break;
				}
			}
			// A description over 45 characters gets a smaller font (96/5 = 19) and a wider wrap of
			// 20 characters.
			if (description.length() > 45) {
				paramFontSize = iconSize / 5;
				maxCharInLine = 20;
			}
		}

		if (ClientHelper.wideCharacters(description)) {
			// Compound assignment truncates back to int, so 15 becomes 7, 20 becomes 10 and 28
			// becomes 14.
			maxCharInLine *= 1 / 2.0;
		}

		label.setText(fixedName, highlightName ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);

		ArrayList<TextLabel> itemDescriptions = new ArrayList<TextLabel>();
		// FT rows start at 0.8·iconSize (0.5 for a multi-line name) and step down 0.27·iconSize.
		// With iconSize 96 and a one-line name, y is 76, 50, 24 and so on. MMORTS starts at
		// 1.4·iconSize, moved down 0.3·iconSize per extra name line. Omega rows are placed later.
		for (int i = 0 ; i < labelsCount ; i++) {
			V2d descriptionsPosition = ConstantV2d.V0;
			if (GS.isFT()) {
				int height = nameLines.length > 1 ? (int) (iconSize * 0.5) : (int) (iconSize * 0.8);
				descriptionsPosition = new V2d((int)(iconSize * -1.7), (int) (height - iconSize * i * 0.27));
			} else if (GS.isMMORTS()) {
				descriptionsPosition = new V2d(iconSize * (-2), (int)((int)(iconSize * 1.4) - iconSize * 0.3 * (nameLines.length - 1) - iconSize * i * 0.27));
			} 
			TextInfo info = new TextInfo("", paramFontSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
			TextLabel textLabel = new TextLabel(ctx, info, descriptionsPosition);
			itemDescriptions.add(textLabel);
		}

		CommonPack framePack = GS.isOmega() ? CommonPack.UNIT_FRAME : GS.isFT() ? CommonPack.FRAME : CommonPack.FRAME_B;
		TextureInfo frameTI = new TextureInfo(framePack);
		itemFrame = new Icon(ctx, frameTI);

		// The returned index is the first unused label, which receives the free-text description
		// if one is left.
		int id = addDescription(ctx, itemManager, itemDescriptions, paramsString, item, highlightName, highlightLevel, highlightTH);
		
		// add description (if needed)
		if (itemDescriptions.size() > id && !description.isEmpty()) {
			// Only when fewer than two labels are used does a long description get a smaller font
			// and a wider wrap. Over 100 characters it uses ×0.75 and ×1.4, e.g. font 21 → 15 and
			// width 15 → 21. From 61 to 100 characters it uses ×0.85 and ×1.2. The new TextInfo
			// applies to that one label only.
			if (id < 2 && description.length() > 60) {
				paramFontSize = description.length() > 100 ? (int) (paramFontSize * 0.75f) : (int) (paramFontSize * 0.85f);
				maxCharInLine = description.length() > 100 ? (int) (maxCharInLine * 1.4f) : (int) (maxCharInLine * 1.2f);
				itemDescriptions.get(id).getSpriteModel()
						.setTextInfo(new TextInfo("", paramFontSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT));
			}
			itemDescriptions.get(id).setText(TextUtil.wrapText(description, maxCharInLine), ClientGS.settings.DEFAULT_FONT_COLOR);
		}
		
		V2d position = null;
		// id > 0 means at least one parameter line was filled. That case splits on portrait (width
		// < height) versus landscape. With no lines, a square frame holds just the name, icon and
		// description.
		if(GS.isOmega()){
			itemView.resize(new V2d((int)(iconSize * 1.3)));
			
			if (id > 0) {
				if (screenSize.getX() < screenSize.getY()) {
					position = new V2d((int)(iconSize * 1.5), iconSize * 2.2);
					itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * 3.5, iconSize * 5));
					label.getSpriteModel().setPosition(new V2d(-1.5 * iconSize, 2.4 * iconSize));
					itemView.setPosition(new V2d(-0.85 * iconSize, iconSize));
					itemDescriptions.get(id).getSpriteModel().setPosition(new V2d(iconSize, iconSize));
					
					for (int i = 0 ; i < itemDescriptions.size() ; i++) {
						V2d descriptionsPosition = new V2d(-1.5 * iconSize, 0.3 * iconSize - 0.26 * iconSize * i);
						itemDescriptions.get(i).getSpriteModel().setPosition(descriptionsPosition);
					}
					// bottomPos is assigned only on these Omega paths and is what getBottomCenter
					// returns on Omega.
					bottomPos = new V2d(0, -3 * iconSize);
				} else {
					position = new V2d((int)(iconSize * 2.2), iconSize * 1.5);
					itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * 5, iconSize * 3.5));
					label.getSpriteModel().setPosition(new V2d(-2.3 * iconSize, 1.65 * iconSize));
					itemView.setPosition(new V2d(-1.5 * iconSize, 0));
					for (int i = 0 ; i < itemDescriptions.size() ; i++) {
						V2d descriptionsPosition = new V2d(-0.6 * iconSize, 1.0 * iconSize - 0.26 * iconSize * i);
						itemDescriptions.get(i).getSpriteModel().setPosition(descriptionsPosition);
					}
					bottomPos = new V2d(0, -2.2 * iconSize);
				}
			} else {
				position = new V2d((int)(iconSize * 1.5), iconSize * 1.5);
				itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * 3.5, iconSize * 3.5));
				label.getSpriteModel().setPosition(new V2d(-1.5 * iconSize, 1.7 * iconSize));
				itemView.setPosition(new V2d(0, 0.3 * iconSize));
				itemDescriptions.get(id).getSpriteModel().setPosition(new V2d(-1.5 * iconSize, -0.4 * iconSize));
				bottomPos = new V2d(0, -2.2 * iconSize);
			}
		} else {
			// Non-Omega frames are 4.5×4 iconSize on MMORTS and 4×3 otherwise, with the close
			// button near the top-right corner.
			position = new V2d((int)(iconSize * 1.6), iconSize * 1.12);
			itemFrame.getSpriteModel()
				.setRequestedSize(new V2d(iconSize * (GS.isMMORTS() ? 4.5 : 4.0), iconSize * (GS.isMMORTS() ? 4 : 3)));
		}


		TextureInfo symbolBtnInfo = GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 12) : new TextureInfo(CommonPack.UI_CONTROLLS, 11);
		Button button = new Button(ctx, symbolBtnInfo, position);
		
		// MMORTS replaces the position computed above with its own.
		switch(GS.gameType){
		case MMO:
			button.setSize(UIHelper.getScaledIconSize(0.7));
			break;
			
		case MMORTS:
			button.setSize(new V2d((int)(iconSize * 0.8)));
			button.setPosition(new V2d((int)(iconSize * 1.7), iconSize * 1.44));
			break;
			
		case OMEGA:
			button.setSize(UIHelper.getScaledIconSize(0.5));
			break;
		}
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				close();
				return true;
			}
		});

		// The background goes onto the popup layer first, and the frame hangs under it. close
		// clears that layer, which removes the whole tree.
		ctx.getLayerManager().getPopupLayer().addPlayable(background);

		background.add(itemFrame);
		itemFrame.add(label);
		itemFrame.add(button);
		itemFrame.add(itemView);
		
		// Each modifier key picks the texture "category_" + key, and a positive value gets a "+"
		// prefix. HashMap iteration order is unspecified, so the icon order can vary between runs.
		if (item.hasParam(CommonItemParam.BONUS)) {
			HashMap<String, Integer> bonus = item.getParamValue(CommonItemParam.BONUS).getModifiers();

			int column = 0;
			int row = 0;
			for (String param : bonus.keySet()) {
				int value = bonus.get(param);
				String text = value > 0 ? "+" : "";
				text += value + "%";

				V2d bonusPosition;
				// MMORTS drops the "+" and lays icons in a single row stepping 0.7·iconSize, with
				// the value centred below each icon.
				if(GS.isMMORTS()){
					bonusPosition = new V2d(iconSize * 0.9 + column * iconSize * 0.7, iconSize * (-1.25));
					TextureInfo tip = new TextureInfo(TexturePack.getTexture("category_" + param));
					Icon category = new Icon(ctx, tip, bonusPosition, new V2d((int)(iconSize * 0.6)));
					text = value + "%";

					TextInfo valueInfo = new TextInfo(text, (int)(iconSize * 0.25),  ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
					valueInfo.setAlign(TextAlign.CENTER);
					V2d textPosition = V2d.add(bonusPosition, new V2d(iconSize * 0.0, -iconSize * 0.4));
					TextLabel valueLabel = new TextLabel(ctx, valueInfo, textPosition);

					itemFrame.add(category);
					itemFrame.add(valueLabel);
					column++;
				} else{
					if(GS.isFT()){
						bonusPosition = new V2d(iconSize * 0.4 + column * iconSize * 0.85, -iconSize * 0.84 - iconSize * row * 0.35);
					} else{
						bonusPosition = new V2d(-iconSize * 2.1 + column * iconSize * 0.85, -iconSize * 0.84 - iconSize * row * 0.35);
					}

					// The offset for Omega portrait is applied to a copy, so bonusPosition itself
					// is left unchanged.
					V2d iconPosition = new V2d(bonusPosition);
					if(GS.isOmega() && screenSize.getX() < screenSize.getY()){
						iconPosition.add(new V2d(2.1 * iconSize, 2.3 * iconSize));
					}
					
					TextureInfo tip = new TextureInfo(TexturePack.getTexture("category_" + param));
					Icon category = new Icon(ctx, tip, iconPosition, new V2d((int) (iconSize * 0.3)));
					
					TextInfo valueInfo = new TextInfo(text, (int) (iconSize * 0.15),  ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
					V2d textPosition = V2d.add(iconPosition, new V2d(iconSize * 0.2, iconSize * 0.07));
					TextLabel valueLabel = new TextLabel(ctx, valueInfo, textPosition);

					itemFrame.add(category);
					itemFrame.add(valueLabel);

				    // Two columns per row, and the loop stops once two rows are full, so at most
				    // four bonuses are shown here.
				    if (column == 1) {
				    	row++;
				        column = 0;
				    } else {
				    	column++;
				    }
				    if (row == 2) {
				    	break;
				    }
				}
				
			}
		}

		// On MMORTS, damage-type icons share the bonus row height. A single icon sits at
		// 1.25·iconSize; otherwise they start at 0.9 and step 0.7·iconSize.
		if (item.hasParam(CommonItemParam.DAMAGE_TYPE) && GS.isMMORTS()) {
			ArrayList<String> damageTypes = item.getParamValue(CommonItemParam.DAMAGE_TYPE).getList();
			if (!damageTypes.isEmpty()) {
				for(int i = 0 ; i < damageTypes.size() ; i++){
					double width = iconSize * (damageTypes.size() == 1 ? 1.25 : 0.9);
					V2d iconPosition = new V2d(width + i * iconSize * 0.7, iconSize * (-1.25));
					TextureInfo tip = new TextureInfo(TexturePack.getTexture("category_" + damageTypes.get(i)));
					Icon category = new Icon(ctx, tip, iconPosition, new V2d((int)(iconSize * 0.6)));
					itemFrame.add(category);
				}
			}
		}

		// All labels are attached, including ones left with empty text.
		for (TextLabel desc : itemDescriptions) {
			itemFrame.add(desc);
		}
	}

	/**
	 * Print item txt parameters
	 * 
	 * @param item to print
	 * @param nm used to localize parameter names
	 * @return one text line per displayed parameter
	 */
	public static ArrayList<String> printItemParameters(Item item, NotificationsManager nm) {
		ArrayList<String> lines = new ArrayList<String>();

		// Parameters without an entry in DISPLAYED_PARAMS are skipped. The localisation key is the
		// lower-cased name, using the English locale so casing does not depend on the device
		// locale.
		Set<ItemParam> itemParams = item.getParams().keySet();
		for (ItemParam param : itemParams) {
			DisplayedParam displayedParam = ClientGS.settings.DISPLAYED_PARAMS.get(param.getName());

			if (displayedParam == null)
				continue;
			// A boolean adds just its localised name, and only when true.
			if(param.getValueType() == ItemValueType.BOOLEAN){
				if (item.getParamValue(param).isTrue()) {
					String localizedParam = nm.getString(param.getName().toLowerCase(Locale.ENGLISH));
					lines.add(localizedParam);
				}
			} else if(param.getValueType() == ItemValueType.INTEGER || param.getValueType() == ItemValueType.LONG){
				long intPar;
				if (param.getValueType() == ItemValueType.INTEGER){
					intPar = item.getParam(param);
				} else {
					intPar = item.getParamValue(param).getLong();
				}
				// The "+" sign is added only when the prefix is "+-" and the value is positive.
				// For example, 5 with postfix "%" gives "name: +5%", while 0 or negative values
				// print as they are. Value types other than the four handled here add no line.
				String plus = displayedParam.prefix != null && displayedParam.prefix.equals("+-") && intPar > 0 ? "+" : "";
				String textLine = nm.getString(param.getName().toLowerCase(Locale.ENGLISH)) + ": " + plus + intPar + (displayedParam.postfix != null ? displayedParam.postfix : "");
				lines.add(textLine);
			}  else if(param.getValueType() == ItemValueType.STRING){
				String textLine = nm.getString(param.getName().toLowerCase(Locale.ENGLISH)) + ": " + item.getParamValue(param).getText();
				lines.add(textLine);
			}
		}
		return lines;
	}
	
	/**
	 * Fills labels in this fixed order: subtype (not on Omega), parameter lines, level, matching
	 * ammo name, two-handed. Each line is written only if a label is still free, and the return
	 * value is the number of labels used.
	 */
	public static int addDescription(GameContext ctx, ClientItemManager itemManager, ArrayList<TextLabel> itemDescriptions, ArrayList<String> paramsString, Item item, boolean highlightName, boolean highlightLevel, boolean highlightTH){
		NotificationsManager nm = ctx.getNotificationsManager();
		int id = 0;
		
		// The subtype line is coloured by highlightName, like the title.
		if (!GS.isOmega() && item.hasParam(CommonItemParam.SUBTYPE) && itemDescriptions.size() > 0) {
			String subtype = item.getParamValue(CommonItemParam.SUBTYPE).getText();
			subtype = nm.getString(subtype);
			String typeLine = nm.getString("type") + ": " + subtype;
			itemDescriptions.get(id).setText(typeLine, highlightName ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);
			id++;
		}
		
		// Parameter lines beyond the label pool are dropped.
		for (String line : paramsString) {
			if(itemDescriptions.size() <= id){
				break;
			}
			itemDescriptions.get(id).setText(line, ClientGS.settings.DEFAULT_FONT_COLOR);
			id++;
		}

		if (item.hasParam(CommonItemParam.LEVEL)) {
			int level = item.getParam(CommonItemParam.LEVEL);
			if (itemDescriptions.size() > id) {
				String levelLine = nm.getString("level") + ": " + level;
				itemDescriptions.get(id).setText(levelLine, highlightLevel ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);
				id++;
			}
		}
		
		if (item.hasParam(CommonItemParam.AMMO_TYPE)) {
			int ammoType = item.getParam(CommonItemParam.AMMO_TYPE);
			if (itemDescriptions.size() > id) {
				// Shows the name of the first stackable item whose AMMO_TYPE matches this item's.
				// If none matches, no line is added and id is unchanged.
				for (Item ammo : itemManager.getItems(CommonItemParam.STACKABLE)) {
					if (ammo.hasParam(CommonItemParam.AMMO_TYPE)) {
						int param = ammo.getParam(CommonItemParam.AMMO_TYPE);
						if (param == ammoType) {
							itemDescriptions.get(id).setText(ammo.getName(), highlightLevel ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);
							id++;
							break;
						}
					}
				}
			}
		}
		
		if (item.hasParam(CommonItemParam.TWOHAND)) {
			if (itemDescriptions.size() > id) {
				String twoHandedLine = nm.getString("two_handed");
				itemDescriptions.get(id).setText(twoHandedLine, highlightTH ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);
				id++;
			}
		}
		
		return id;
	}

	public void setOnClose(OnClickListener onClickListener) {
		this.closeListener = onClickListener;
	}

	/**
	 * Clears the entire popup layer, not only this window, and then notifies the listener if one
	 * is set.
	 */
	public void close() {
		ctx.getLayerManager().getPopupLayer().clear();
		if (closeListener != null) {
			closeListener.onClick();
		}
	}

	private V2d getBottomRight() {
		return new V2d(iconSize, getBottom());
	}

	private V2d getBottomLeft() {
		return new V2d(-iconSize, getBottom());
	}

	/**
	 * With iconSize 96 this gives -132 on MMORTS, -268 on vertical Omega and -192 otherwise.
	 */
	private int getBottom() {
		if(GS.isMMORTS()){
			 return (int)(iconSize * (-1.38));
		} else if (GS.isOmega() && ctx.getLayerManager().isVertical()) {
			return (int) (iconSize * (-2.8));
		}
		return iconSize * (-2);
	}

	private V2d getBottomCenter() {
		// Omega depends on bottomPos set during construction, so its value follows the layout
		// branch chosen there.
		if (GS.isOmega()) {
			return bottomPos;
		}
		return new V2d(0, getBottom());
	}

	/**
	 * Position 0, 1 and 2 map to left, centre and right. Any other value keeps the button's own
	 * position, but it is still added to the frame.
	 */
	public void addButton(Button button, int position) {
		if (position == 0) {
			button.setPosition(getBottomLeft());
		} else if (position == 1) {
			button.setPosition(getBottomCenter());
		} else if (position == 2) {
			button.setPosition(getBottomRight());
		}
		itemFrame.add(button);

		// MMORTS then overrides the x position with -1.66, -0.78 or 0.1·iconSize and uses square
		// 0.8·iconSize buttons. Omega uses 1.3×0.5 iconSize, and other types use a square of
		// iconSize.
		if (GS.isOmega()) {
			button.setSize(new V2d(iconSize * 1.3, iconSize/2));
		} else if(GS.isMMORTS()){
			button.setSize(new V2d((int)(iconSize * 0.8)));
			if (position == 0) {
				button.setPosition(new V2d(iconSize * (-1.66), getBottom()));
			} else if (position == 1) {
				button.setPosition(new V2d(iconSize * (-0.78), getBottom()));
			} else if (position == 2) {
				button.setPosition(new V2d(iconSize * 0.1, getBottom()));
			}
		} else {
			button.setSize(new V2d(iconSize));
		}
	}
}
