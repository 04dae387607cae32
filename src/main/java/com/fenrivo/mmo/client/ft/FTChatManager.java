/*
 * Shows chat on the HUD as a fixed pool of TextLabels with a shadow behind them, and moves the
 * gravepack below the visible lines. setScreenSize must run first: it creates the labels, and
 * addMessage ignores messages until a screen size is known. Each incoming message is wrapped into
 * one or more lines in msgs, which updateChat copies into the labels. Scheduled TICK events later
 * drop the oldest line. Clicking a line opens a popup to expand, translate, ignore or report it.
 * Expanding switches between 4 and 10 lines, rebuilds the labels and replays the raw-message
 * archive.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.Message;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class FTChatManager extends Playable implements ChatManager {
	/**
	 * Visible wrapped lines, oldest first. The list never holds more than linesCount entries,
	 * since updateChat indexes labels by position.
	 */
	private final ArrayList<Message> msgs = new ArrayList<>(3);
	/**
	 * Recent raw messages kept for replay after expand. The trimming in addMessage keeps at most
	 * 11.
	 */
	private final ArrayList<Message> msgsArchive = new ArrayList<>(3);
	private final ArrayList<TextLabel> labels = new ArrayList<>(3);
	private V2d screenSize;
	private final Gravepack gravepack;
	private final Icon shadow;
	private int linesCount = 4;
	private int margin;
	private boolean expanded;
	/**
	 * Time of the last automatic line removal. Removals are spaced at least 20 seconds apart.
	 */
	private long lastRemovedChatTime = System.currentTimeMillis();

	private final EntityViewListener entityViewListener;
	private final UIWindowListener windowListener;

	public FTChatManager(GameContext ctx, Gravepack gravepack, EntityViewListener entityViewListener, UIWindowListener windowListener) {
		super(ctx);
		shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 15), ConstantV2d.V0);
		this.gravepack = gravepack;
		this.entityViewListener = entityViewListener;
		this.windowListener = windowListener;
	}

	@Override
	public boolean onEvent(Event o) {
		// Within 20 s of the last removal the tick is re-queued for 15 s later. Otherwise one
		// oldest line is dropped, and further removals depend on ticks already queued.
		if (o.getEventType() == GameEvent.TICK) {
			if (System.currentTimeMillis() - lastRemovedChatTime < 20000) {
				ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 15000);
			} else {
				if (!msgs.isEmpty()) {
					lastRemovedChatTime = System.currentTimeMillis();
					msgs.remove(0);
					updateChat();
					updateBackground();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void addMessage(String id, String msg, int color) {
		if (ClientGS.SCREENSHOTS) {
			return;
		}
		L.d("rcv messagefrom " + id + " msg: " + msg);
		if (screenSize == null) {
			return;
		}
		addWrapMessage(id, msg, color, msg);
		// The oldest entry is trimmed before the add, so the archive settles at 11 messages.
		if (msgsArchive.size() > 10) {
			msgsArchive.remove(0);
		}
		msgsArchive.add(new Message(msg, color, null, id));
	}

	private void addWrapMessage(String id, String msg, int color, String wholeMessage) {
		// Every wrapped segment repeats the "id: " prefix, so its length is subtracted when
		// choosing split points.
		final String m = id + ": " + msg;
		final int fontSize = UIHelper.getIconSize().getX();
		final int width;
		// Landscape screens reserve 3.7 font sizes of width and portrait screens 2.7.
		if (screenSize.getX() > screenSize.getY()) {
			width = (int) (screenSize.getX() - fontSize * 3.7);
		} else {
			width = (int) (screenSize.getX() - fontSize * 2.7);
		}
		// number of trailing characters to cut so the line fits into width
		int lastCutPos;
		// This counts how many trailing characters must be cut before the measured prefix is
		// narrower than width. If nothing fits, the count reaches m.length().
		for (lastCutPos = 0; lastCutPos < m.length(); lastCutPos++) {
			String candidate = m.substring(0, m.length() - lastCutPos);
			if ((int) ctx.getGameListener().measureText(candidate, ClientGS.settings.DEFAULT_FONT, fontSize / 3).getX() < width) {
				break;
			}
		}
		// The count becomes the length of the fitting prefix. Fewer than 5 fitting characters
		// drops the message entirely.
		lastCutPos = m.length() - lastCutPos;
		if (lastCutPos < 5) {
			return;
		}
		if (m.length() > lastCutPos) {
			// The split point in msg is the fitting length minus "id: ". For example, id "Bob"
			// with 60 fitting characters splits msg at 55, and the tail recurses until every piece
			// fits. If the prefix alone does not fit (splitPos ≤ 0), nothing is added.
			int splitPos = lastCutPos - id.length() - 2;
			if (splitPos > 0) {
				addWrapMessage(id, msg.substring(0, splitPos), color, wholeMessage);
				addWrapMessage(id, msg.substring(splitPos), color, wholeMessage);
			}

		} else {
			// When all lines are used, the oldest is dropped first to keep msgs within the label
			// pool.
			if (msgs.size() == linesCount) {
				msgs.remove(0);
			}
			msgs.add(new Message(m, color, wholeMessage, id));
			updateChat();
			updateBackground();
			// Every added line queues its own tick 30 s later, which drives the removals in
			// onEvent.
			ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 30000);
		}
	}

	private void updateBackground() {
		final int fontSize = UIHelper.getIconSize().getX();
		if (msgs.size() > 0) {
			// The shadow is inserted at the start of the HUD list only if it is absent, so
			// repeated calls never add it twice.
			if (!ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(shadow)) {
				ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
			}
			// The shadow's y moves by a third of a font size per visible line, offset by margin
			// and the top margin.
			shadow.setPosition(new V2d((int) (screenSize.getX() / 2 + fontSize * 1.5), (int) (screenSize.getY() - fontSize / 3 * msgs.size() + fontSize * 1.85 - margin - UIHelper.getTopMargin())));
		} else {
			ctx.getLayerManager().getHudLayer().remove(shadow);
		}
		updateGravepack();
	}

	private void updateGravepack() {
		final int fontSize = UIHelper.getIconSize().getX();
		final int x = (int) (UIHelper.getIconSize().getX() * 1.5);
		if (msgs.size() > 0) {
			// The gravepack is placed after the chat lines: a third of a font size per line plus a
			// sixth, then the margins.
			gravepack.setPosition(new V2d(x + UIHelper.getLeftMargin(), msgs.size() * fontSize / 3 + fontSize / 6 + margin + UIHelper.getTopMargin()));
		} else {
			gravepack.setPosition(new V2d(x + UIHelper.getLeftMargin(), margin + UIHelper.getTopMargin()));
		}
	}

	private void updateChat() {
		// Every label is blanked before refilling, so labels beyond msgs.size() show nothing. Each
		// message records its label, which lets the click handlers find it.
		for (TextLabel label : labels) {
			label.setText(null);
		}
		for (int i = 0; i < msgs.size(); i++) {
			labels.get(i).setText(msgs.get(i).text, msgs.get(i).color);
			msgs.get(i).label = labels.get(i);
		}
	}

	@Override
	public void setScreenSize(V2d screenSize) {
		this.screenSize = screenSize;
		final int fontSize = UIHelper.getIconSize().getX();
		final int x = (int) (fontSize * 1.6);
		final int y0 = screenSize.getY();
		final int step = fontSize / 3;
		// On the first call the shadow and labels are created. Later calls only re-lay them out.
		if (labels.size() == 0) {
			ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
			createLabels();
		}
		shadow.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() + 4, fontSize * 4));
		updateBackground();
		for (int i = 0; i < linesCount; i++) {
			// Labels step a third of a font size apart from the screen height, with index 0 at y0
			// minus the margins.
			labels.get(i).getSpriteModel().setPosition(new V2d(x, y0 - i * step - margin - fontSize * 0.1 - UIHelper.getTopMargin()));
			labels.get(i).getSpriteModel().getTextInfo().setPrivateData(null);
		}
		updateGravepack();
	}


	@Override
	public void clear() {
		msgs.clear();
		updateChat();
		updateBackground();
	}

	public void setMargin(int margin) {
		this.margin = margin;
		// Margin changes apply immediately once a layer manager exists, by re-running the full
		// layout.
		if (ctx.getLayerManager() != null) {
			setScreenSize(ctx.getLayerManager().getScreenSize());
		}
	}

	/**
	 * The old labels are removed from the HUD and msgs is cleared, so the visible lines are lost
	 * until expand replays the archive.
	 */
	private void createLabels() {
		for (TextLabel label : labels) {
			ctx.getLayerManager().getHudLayer().remove(label);
		}
		labels.clear();
		msgs.clear();
		final int fontSize = UIHelper.getIconSize().getX();
		for (int i = 0; i < linesCount; i++) {
			final TextLabel label = new TextLabel(ctx, new TextInfo(null, fontSize / 3, 0xffffffff));
			ctx.getLayerManager().getHudLayer().addPlayable(label);
			labels.add(label);
			label.setOnClickListener(() -> {
				// The message is found by the label assigned in updateChat. A blank label matches
				// no message and opens nothing.
				for (Message msg : msgs) {
					if (msg.label == label) {
						windowListener.onWindowOpened();
						V2d displaySize = ctx.getLayerManager().getScreenSize();
						Icon backgr = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(displaySize, 2), V2d.add(displaySize, 4));
						ctx.getLayerManager().getPopupLayer().addPlayable(backgr);
						TextButton buttonExpand = addButton("expand", fontSize, 0);
						TextButton buttonTranslate = addButton("translate", fontSize, 1);
						TextButton buttonIgnore = addButton("ignore", fontSize, 2);
						TextButton buttonReport = addButton("report", fontSize, 3);
						backgr.add(buttonExpand);
						// Report, ignore and translate are offered only when a hero is known and
						// the message came from someone else. Expand and close are always shown.
						if ( entityViewListener.getHero() != null && !msg.id.equals(entityViewListener.getHero().getUId())) {
							backgr.add(buttonReport);
							backgr.add(buttonIgnore);
							backgr.add(buttonTranslate);
						}
						buttonReport.setOnClickListener(() -> {
							ctx.getLayerManager().getPopupLayer().clear();
							windowListener.onWindowClosed();
							new Conversation(ctx, "confirmation", confirmed -> {
								if (confirmed) {
									// Spaces in the id become '+', so the id forms a single token
									// ahead of the whole unwrapped message.
									entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/report " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
								}
								ctx.getLayerManager().getPopupLayer().clear();
							});
							return true;
						});
						buttonTranslate.setOnClickListener(() -> {
							entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
							ctx.getLayerManager().getPopupLayer().clear();
							windowListener.onWindowClosed();
							return true;
						});
						buttonIgnore.setOnClickListener(() -> {
							ctx.getLayerManager().getPopupLayer().clear();
							windowListener.onWindowClosed();
							new Conversation(ctx, "confirmation", confirmed -> {
								if (confirmed) {
									entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/ignore " + msg.id));
								}
								ctx.getLayerManager().getPopupLayer().clear();
							});
							return true;
						});
						buttonExpand.setOnClickListener(() -> {
							expand();
							ctx.getLayerManager().getPopupLayer().clear();
							windowListener.onWindowClosed();
							return true;
						});

						Button buttonClose = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
						buttonClose.setPosition(new V2d(0, fontSize*2));
						buttonClose.setSize(new V2d(fontSize));
						backgr.add(buttonClose);
						buttonClose.setOnClickListener(() -> {
							ctx.getLayerManager().getPopupLayer().clear();
							windowListener.onWindowClosed();
							return true;
						});
					}
				}
				return true;
			});
			// A long press skips the popup and sends the translate command directly.
			label.setOnLongClickListener(()-> {
				for (Message msg : msgs) {
					if (msg.label == label) {
						entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
					}
				}
				return true;
			});
		}
	}

	private TextButton addButton(String text, int fontSize, int j) {
		TextButton btn = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString(text), fontSize / 3, 0xffffffff, ClientGS.settings.DEFAULT_BOLD_FONT));
		// j sets vertical slots one font size apart: j 0 at +fontSize, 1 at 0, 2 at -fontSize and
		// 3 at -2·fontSize. The close button sits above them at 2·fontSize.
		btn.setPosition(new V2d(0, -(j - 1) * fontSize));
		btn.getSpriteModel().setRequestedSize(new V2d(fontSize * 6, fontSize));
		return btn;
	}

	public void expand() {
		expanded = !expanded;
		// Pending ticks are cancelled because the labels and msgs are rebuilt below.
		ctx.getTaskExecutor().removeTask(this, GameEvent.TICK);
		if (expanded) {
			linesCount = 10;
			shadow.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, 7));
		} else {
			linesCount = 4;
			shadow.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, 15));
		}
		createLabels();
		setScreenSize(ctx.getLayerManager().getScreenSize());
		// The archive is replayed through addWrapMessage rather than addMessage, so it is not
		// archived again. Only the last linesCount wrapped lines stay visible.
		for (Message msg : msgsArchive) {
			addWrapMessage(msg.id, msg.text, msg.color, msg.text);
		}
	}
}
