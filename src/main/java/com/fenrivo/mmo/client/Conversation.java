/*
 * Shows a popup dialog that steps through a list of sentences one at a time: OK moves to the next
 * sentence and Cancel closes the dialog. Both constructors call screenResized, which builds the
 * frame, the text label, the buttons and the item icons for the current sentence. After that, the
 * button listeners change sentenceNr, the label text and the item views. Sentence text may contain
 * "img:item_<id>[:<amount>] " tokens, which extractItemsFromText removes from the text and turns
 * into item views laid out in a row. On close, visible becomes false, sentenceNr becomes -1, and
 * the listener learns whether the dialog was accepted.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.RandomGenerator;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Conversation {

	/**
	 * Static and must be set before extractItemsFromText meets an item token, because items are
	 * created from their id through it.
	 */
	public static ClientItemManager itemManager;
	private final GameContext ctx;
	private final ArrayList<Sentence> sentences;
	private final ConversationListener conversationListener;
	/**
	 * Index of the sentence on screen; set to -1 once the dialog closes.
	 */
	private int sentenceNr;
	/**
	 * Cleared on close, after which screenResized does nothing and isClosed returns true.
	 */
	private boolean visible = true;
	private TextLabel text;
	private Button buttonOk;
	private Button buttonCancel;
	/**
	 * Views for the current sentence's item tokens; getSentenceText replaces this list each time
	 * it runs.
	 */
	private ArrayList<ItemView> itemViews = new ArrayList<>();
	/**
	 * Popup frame that holds the text, the buttons and the item views as children.
	 */
	private Icon shadow;
	/**
	 * Kept in a field so the lambda can unregister itself after the first reply.
	 */
	private PacketListener translatePacketListener;
	/**
	 * Lets screenResized repeat the random OK placement on the buttons it rebuilds.
	 */
	private boolean randomButtonPosition;

	public Conversation(GameContext c, String key, ConversationListener conversationListener) {
		this.ctx = c;
		sentences = new ArrayList<>();
		// Wraps the localized string for key as one sentence with isMy false.
		sentences.add(new Sentence(false, ctx.getNotificationsManager().getString(key)));
		this.conversationListener = conversationListener;

		sentenceNr = 0;
		screenResized(c.getLayerManager().getScreenSize());
	}

	public Conversation(GameContext c, ArrayList<Sentence> sentences, ConversationListener conversationListener) {
		this.ctx = c;
		// The list is stored as given and must not be empty, since index 0 is read at once.
		this.sentences = sentences;
		this.conversationListener = conversationListener;

		sentenceNr = 0;
		screenResized(c.getLayerManager().getScreenSize());
	}

	/**
	 * Matches "img:X " with X ending at the next space, so a token at the very end with no
	 * trailing space is not found. For example, "Take img:item_12:3 now" yields item 12 showing 3
	 * and the text "Take  now". Non-item images are stripped without making a view, unknown ids
	 * are skipped, and a non-numeric id or amount throws NumberFormatException.
	 */
	public static ItemViewsAndTxt extractItemsFromText(GameContext ctx, String txt, boolean withFrame) {
		ArrayList<ItemView> itemViews = new ArrayList<>();
		if (txt.contains("img:")) {
			Matcher matcher = Pattern.compile("img:(.*?) ").matcher(txt);
			while (matcher.find()) {
				String img = matcher.group(1);
				txt = txt.replace("img:" + img, "");

				if (img.startsWith("item_")) {
					// replaceAll removes every "item_" in the token, not only the prefix.
					String idStr = img.replaceAll("item_", "");
					boolean hasAmount = idStr.contains(":");
					int amountValue = 0;

					if (hasAmount) {
						// With more than one colon, only the first two parts are read.
						String[] idAndAmount = idStr.split(":");
						idStr = idAndAmount[0];
						amountValue = Integer.parseInt(idAndAmount[1]);
					}

					int itemId = Integer.parseInt(idStr);
					Item item = itemManager.createItemById(itemId);
					if (item != null) {
						ItemView itemView = new ItemView(ctx, item,
								GS.isFT() && withFrame ? new TextureInfo(CommonPack.FRAME_B) : null);
						// An amount of 0, or no amount, shows no value.
						if (amountValue > 0) {
							itemView.displayValue(amountValue);
						}
						itemViews.add(itemView);
					}
				}
			}
		}

		ItemViewsAndTxt itemViewsAndTxt = new ItemViewsAndTxt();
		itemViewsAndTxt.itemViews = itemViews;
		itemViewsAndTxt.txt = txt;

		return itemViewsAndTxt;
	}

	private boolean isVertical() {
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		// A square screen counts as landscape.
		return screenSize.getX() < screenSize.getY();
	}

	/**
	 * Detaches the old item views from shadow and loads the new sentence's views before wrapping.
	 */
	private String getSentenceText(Sentence sentence) {
		String s = sentence.getText();
		removeItemViews();
		ItemViewsAndTxt itemViewsAndTxt = extractItemsFromText(ctx, s, true);
		itemViews = itemViewsAndTxt.itemViews;
		s = itemViewsAndTxt.txt;

		boolean wideCharacters = ClientHelper.wideCharacters(s);
		int wrapLength;
		if (wideCharacters) {
			wrapLength = 16;
		} else {
			wrapLength = 33;
		}

		// The compound assignment truncates to int: 33 becomes 56 and 16 becomes 27 on Omega in
		// landscape.
		if (GS.isOmega() && !isVertical()) {
			wrapLength *= 1.7f;
		}

		// Wide-character text may be cut inside words; other text goes to ClientHelper.wrapText.
		if (wideCharacters) {
			s = TextUtil.wrapTextCuttingWords(s, wrapLength);
		} else {
			s = ClientHelper.wrapText(wrapLength, s);
		}

		return s;
	}

	private void removeItemViews() {
		// Only detaches the views from shadow; the list itself is left unchanged.
		for (ItemView itemView : itemViews) {
			shadow.remove(itemView);
		}
	}

	/**
	 * Adds each view to shadow only if it is not there yet, then places the views in a row from x
	 * = -2 icon widths, one icon width apart. With iconSize 64, the views sit at x -128, -64 and
	 * 0, at y -64.
	 */
	private void updateIcons() {
		for (int i = 0; i < itemViews.size(); i++) {
			ItemView itemView = itemViews.get(i);
			if (!shadow.getContainedPlayables().contains(itemView)) {
				shadow.add(itemView);
			}

			int iconSize = UIHelper.getIconSize().getX();
			itemView.scale(-iconSize);
			itemView.setPosition(new V2d(-iconSize * 2 + iconSize * i, -iconSize));
			itemView.setItemContainer(item -> {});
		}
	}

	/**
	 * Builds all popup widgets again for the current sentence, but only while the dialog is open.
	 */
	public void screenResized(V2d screenSize) {
		if (visible) {
			V2d center = V2d.div(screenSize, 2);
			// On screens shorter than 500, moves the center 40 units along y.
			if (screenSize.getY() < 500) {
				center.add(0, 40);
			}
			int iconSize = UIHelper.getIconSize().getX();

			// Omega uses one green for both speakers; otherwise the player's own lines are green
			// and other lines are white.
			final int ownColor = GS.isOmega() ? 0xff6a914e : 0xff8eb856;
			final int otherColor = GS.isOmega() ? 0xff6a914e : 0xffffffff;

			if (GS.isOmega()) {
				shadow = new com.fenrivo.mmo.client.ui.Icon(ctx,
						new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.SHADOW), center, V2d.add(screenSize, 4));
			} else if (GS.isMMORTS()) {
				shadow = new com.fenrivo.mmo.client.ui.Icon(ctx,
						new TextureInfo(CommonPack.FRAME_B), center, new V2d(iconSize * 6, iconSize * 3));
			} else {
				shadow = new com.fenrivo.mmo.client.ui.Icon(ctx,
						new TextureInfo(CommonPack.CHAT_FRAME), center, new V2d(iconSize * 6, iconSize * 4));
			}

			ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
			// Also fills itemViews, which updateIcons lays out below.
			String s = getSentenceText(sentences.get(sentenceNr));

			int pad = iconSize / 3;
			text = new TextLabel(ctx,
					new TextInfo(s, pad, sentences.get(sentenceNr).isMy() ? ownColor : otherColor, GS.isOmega() ? ClientGS.settings.DEFAULT_BOLD_FONT : ClientGS.settings.DEFAULT_FONT));
			shadow.add(text);

			if (GS.isOmega()) {
				buttonOk = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
						new TextInfo(ctx.getNotificationsManager().getString("accept"), pad, 0xff000000, ClientGS.settings.DEFAULT_BOLD_FONT));
				buttonCancel = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS, 1),
						new TextInfo(ctx.getNotificationsManager().getString("decline"), pad, 0xff000000, ClientGS.settings.DEFAULT_BOLD_FONT));
			} else {
				buttonOk = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.OK));
				buttonCancel = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.CANCEL));
			}

			shadow.add(buttonOk);
			shadow.add(buttonCancel);

			updateIcons();

			buttonOk.setOnClickListener(() -> {
                // Pre-increment checks the next index; stepping past the last sentence closes the
                // dialog with true.
                if (++sentenceNr < sentences.size()) {
                    text.setText(getSentenceText(sentences.get(sentenceNr)), sentences.get(sentenceNr).isMy() ? ownColor : otherColor);
                    updateIcons();
                } else {
                    sentenceNr = -1;
                    ctx.getLayerManager().getPopupLayer().remove(shadow);
                    removeItemViews();
                    visible = false;
                    if (conversationListener != null) {
                        conversationListener.onConversationEnd(true);
                    }
                }
                return true;
            });
			buttonCancel.setOnClickListener(() -> {
                // Closes with false from any sentence.
                sentenceNr = -1;
                ctx.getLayerManager().getPopupLayer().remove(shadow);
                removeItemViews();
                visible = false;
                if (conversationListener != null) {
                    conversationListener.onConversationEnd(false);
                }
                return true;
            });

			if (GS.isOmega()) {
				buttonOk.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize));
				buttonCancel.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize));
			} else {
				buttonOk.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
				buttonCancel.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
			}

			if (GS.isOmega()) {
				text.getSpriteModel().setPosition(new V2d((int) (-iconSize * (isVertical() ? 2.8d : 4.4d)), (int) (iconSize * 2.6d)));
			} else if (GS.isMMORTS()) {
				text.getSpriteModel().setPosition(new V2d((int) (-iconSize * 2.8d), iconSize * 1));
			} else {
				text.getSpriteModel().setPosition(new V2d((int) (-iconSize * 2.8d), (int) (iconSize * 1.8d)));
			}

			updateIcons();

			// Horizontal button offset in icon widths: 2 for Omega landscape, 1.5 for Omega
			// portrait or square, 1 otherwise.
			float offsetX;
			if (GS.isOmega()) {
				if (screenSize.getX() > screenSize.getY()) {
					offsetX = 2f;
				} else {
					offsetX = 1.5f;
				}
			} else {
				offsetX = 1;
			}
			int offsetY = -iconSize * 2;
			if (GS.isOmega() && isVertical()) {
				offsetY = -iconSize * 3;
			}
			// The MMORTS value replaces any earlier offsetY.
			if (GS.isMMORTS()) {
				offsetY = (int) (-iconSize * 0.5d);
			}
			// With offsetX 2 and iconSize 64, OK sits at x 128 and Cancel at x -128.
			buttonOk.setPosition(new V2d((int) (offsetX * iconSize), offsetY));
			if (!shadow.getContainedPlayables().contains(buttonOk)) {
				buttonCancel.setPosition(new V2d(0, offsetY));
			} else {
				buttonCancel.setPosition(new V2d((int) (-offsetX * iconSize), offsetY));
			}

			// The rebuilt buttons start at their default places, so the random placement is
			// applied again.
			if (randomButtonPosition) {
				setRandomButtonPosition();
			}
		}
	}

	/**
	 * Adds the translate button only when the current sentence contains ": ". Call it only after
	 * screenResized has built shadow while the dialog was open.
	 */
	public void setEntityViewListener(EntityViewListener listener) {
		// Captured when this method is called, so the button translates this sentence even after
		// OK moves on.
		String sentence = sentences.get(sentenceNr).getText();
		if (sentence.contains(": ")) {
			int iconSize = UIHelper.getIconSize().getX();
			Button button = new Button(ctx,
					new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.TRANSLATE));
			button.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * (GS.isOmega() ? 0.8d : 0.5d))));
			button.setPosition(new V2d(iconSize * 2.5d, -iconSize * (GS.isOmega() ? 1d : 1.5d)));
			shadow.add(button);
			button.setOnClickListener(() -> {
                shadow.remove(button);

                // Only the parts before and after the first ": " are sent; any text after a second
                // ": " is dropped.
                String[] msg = sentence.split(": ");
                String name = msg[0];
                String txt = msg[1];
                listener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + name.replaceAll(" ", "+") + " " + txt));
                // Handles only the first packet received, then unregisters; the label takes that
                // packet's text and color.
                translatePacketListener = packet -> {
                    if (packet instanceof MMONetwork.PacketChatMsgColored) {
                        MMONetwork.PacketChatMsgColored msgPacket = (MMONetwork.PacketChatMsgColored) packet;
                        text.setText(msgPacket.msg, msgPacket.color);
                    }
                    listener.unregisterPacketListener(translatePacketListener);
                };
                listener.registerPacketListener(MMONetwork.PacketChatMsgColored.class, translatePacketListener);

                return true;
            });
		}
	}

	public boolean isClosed() {
		return !visible;
	}

	/**
	 * The flag makes screenResized repeat this placement after a rebuild.
	 */
	public void setRandomButtonPosition() {
		randomButtonPosition = true;
		V2f p = buttonOk.getSpriteModel().getPosition();
		// The offset is added to the current position, so repeated calls add up.
		buttonOk.getSpriteModel().setPosition(new V2d(p.getX() + (RandomGenerator.nextInt(5) - 3) * UIHelper.getIconSize().getX(), p.getY() + RandomGenerator.nextInt(4) * UIHelper.getIconSize().getX()));
		// Removes Cancel, so OK is the only way to close the dialog.
		shadow.remove(buttonCancel);
	}
}
