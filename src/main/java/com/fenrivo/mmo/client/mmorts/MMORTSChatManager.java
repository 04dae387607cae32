/*
 * Shows incoming chat as up to seven wrapped lines of HUD text over a frame sized to the line
 * count, and lets the player open a translate, ignore or report popup on another player's line.
 * addMessage passes text to addWrapMessage, which appends each fitting line to msgs, rebinds the
 * fixed labels in updateChat, resizes the frame in updateBackground and places the gravepack from
 * the frame's height. setScreenSize must run first: it creates and lays out the labels, and
 * addMessage drops everything while screenSize is null. Each shown line schedules a tick 30 s
 * later, and onEvent then removes the oldest line, at most one per 20 s.
 */
package com.fenrivo.mmo.client.mmorts;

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

/**
 * Class gets messages
 * Should disappear in 30 seconds
 */
public class MMORTSChatManager extends Playable implements ChatManager {
    /**
     * Lines currently shown, oldest first; index i is drawn by labels.get(i), and the count is
     * capped at linesCount.
     */
    private final ArrayList<Message> msgs = new ArrayList<>(3);
    /**
     * Unwrapped messages as received; it holds at most 11 entries, because the oldest is dropped
     * only once the size exceeds 10, before the add.
     */
    private final ArrayList<Message> msgsArchive = new ArrayList<>(3);
    private final ArrayList<TextLabel> labels = new ArrayList<>(3);
    private final int linesCount = 7;
    private int margin;
    /**
     * Starts at construction time, so no line can be aged out within 20 s of creating the manager.
     */
    private long lastRemovedChatTime = System.currentTimeMillis();
    private V2d screenSize;
    private final Icon shadow;
    private final Gravepack gravepack;
    private final EntityViewListener entityViewListener;
    private final UIWindowListener windowListener;

    public MMORTSChatManager(GameContext ctx, Gravepack gravepack, EntityViewListener entityViewListener, UIWindowListener windowListener) {
        super(ctx);
        this.shadow = new Icon(ctx, new TextureInfo(MMORTSPack.CHAT_FRAME), ConstantV2d.V0);
        this.gravepack = gravepack;
        this.entityViewListener = entityViewListener;
        this.windowListener = windowListener;
    }

    @Override
    public void addMessage(String id, String msg, int color) {
        if (ClientGS.SCREENSHOTS) {
            return;
        }
        L.d("rcv messagefrom " + id + " msg: " + msg);
        // Wrapping needs the screen width, and labels exist only after setScreenSize, so messages
        // arriving earlier are discarded rather than queued.
        if (screenSize == null) {
            return;
        }
        // split text
        addWrapMessage(id, msg, color, msg);
        if (msgsArchive.size() > 10) {
            msgsArchive.remove(0);
        }
        msgsArchive.add(new Message(msg, color, null, id));
    }

    /**
     * origMsg stays the full unsplit message through every recursive call and is stored on each
     * line, so report and translate act on the whole text even when a fragment is clicked.
     */
    private void addWrapMessage(String id, String msg, int color, String origMsg) {
        String text;
        if (!id.isEmpty()) {
            text = id + ": " + msg;
        } else {
            text = msg;
        }
        final int iconSize = UIHelper.getIconSize().getX();
        // Example: an 800 px wide screen with 64 px icons leaves 704 px per line, measured at font
        // size 16 (iconSize / 4).
        int width = (int) (screenSize.getX() - iconSize * 1.5);
        int i;
        // Shortens the text one character at a time from the end until the measured width fits; i
        // counts the characters cut.
        for (i = 0; i < text.length(); i++) {
            String substring = text.substring(0, text.length() - i);
            final V2d measured = ctx.getGameListener().measureText(substring, ClientGS.settings.DEFAULT_FONT, iconSize / 4).toV2d();
            if (measured.getX() < width) {
                break;
            }
        }
        // i becomes the length of the longest prefix that fits, or 0 if nothing fits.
        i = text.length() - i;
        // A fitting prefix shorter than 5 characters drops the message.
        if (i < 5) {
            return;
        }
        if (text.length() > i) {
            // split the message body, leaving room for the "id: " prefix
            int index = i - id.length() - 2;
            // Example: "Bob: " plus 100 characters with a 60-character fitting prefix gives index
            // 60 - 3 - 2 = 55, so the first piece "Bob: " plus 55 characters fits and the other 45
            // are wrapped again. If index is not positive, the message is dropped.
            if (index > 0) {
                addWrapMessage(id, msg.substring(0, index), color, origMsg);
                addWrapMessage(id, msg.substring(index), color, origMsg);
            }
        } else {
            // At seven lines the oldest is dropped, so updateChat never needs more labels than
            // exist.
            if (msgs.size() == linesCount) {
                msgs.remove(0);
            }
            msgs.add(new Message(text, color, origMsg, id));

            // Every stored line queues its own tick, so each line later prompts one removal
            // attempt in onEvent.
            updateChat();
            updateBackground();
            // remove on tick
            ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 30000);
        }
    }

    private void updateBackground() {
        final int iconSize = UIHelper.getIconSize().getX();
        if (!msgs.isEmpty()) {
            // The frame is inserted at the front of the HUD list, and only if it is not already
            // there.
            if (!ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(shadow)) {
                ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
            }
            float divider = 0;
            switch (msgs.size()) {
                case 1:
                    divider = 1.75f;
                    break;
                case 2:
                    divider = 2.1f;
                    break;
                case 3:
                    divider = 2.4f;
                    break;
                case 4:
                    divider = 2.5f;
                    break;
                case 5:
                    divider = 2.6f;
                    break;
                case 6:
                    divider = 2.65f;
                    break;
                case 7:
                    divider = 2.75f;
                    break;
            }
            shadow.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() - iconSize * 1.4, iconSize / divider * msgs.size()));
            // Centred horizontally with a 0.6-icon shift; vertically its centre is offset by half
            // its height from the screen height minus the top and chat margins.
            shadow.setPosition(new V2d((int) (screenSize.getX() / 2 - iconSize * 0.6), (int) (screenSize.getY() - shadow.getSpriteModel().getRequestedSize().getY() / 2 - iconSize * 0.2 - margin - UIHelper.getTopMargin())));
        } else {
            ctx.getLayerManager().getHudLayer().remove(shadow);
        }
        // updateGravepack reads the frame height set just above, so it must follow the resize.
        updateGravepack();
    }

    private void updateGravepack() {
        final int iconSize = UIHelper.getIconSize().getX();
        final int xGap = (int) (UIHelper.getIconSize().getX() * 0.2);
        if (!msgs.isEmpty()) {
            // The gravepack moves by the frame height plus margins, falling back to a 0.2-icon gap
            // when no lines are shown.
            gravepack.setPosition(new V2d(xGap + UIHelper.getLeftMargin(), shadow.getSpriteModel().getRequestedSize().getY() + UIHelper.getTopMargin() + margin + iconSize * 0.4));
        } else {
            gravepack.setPosition(new V2d(xGap + UIHelper.getLeftMargin(), UIHelper.getTopMargin() + margin + iconSize * 0.2));
        }
    }

    private void updateChat() {
        for (TextLabel label : labels) {
            // Blanks every label first so those beyond the current line count show nothing.
            label.setText(null);
        }
        for (int i = 0; i < msgs.size(); i++) {
            labels.get(i).setText(msgs.get(i).text, msgs.get(i).color);
            // Links the message to its label; the click handler finds the clicked message by this
            // reference.
            msgs.get(i).label = labels.get(i);
        }
    }

    @Override
    public void setScreenSize(V2d screenSize) {
        this.screenSize = screenSize;
        int xGap;
        final int iconSize = UIHelper.getIconSize().getX();
        xGap = (int) (UIHelper.getIconSize().getX() * 0.2);
        int yGap = iconSize / 3;
        // Labels are created once; later calls only reposition them, and creating them also
        // empties msgs.
        if (labels.isEmpty()) {
            ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
            createLabels();
        }
        updateBackground();
        for (int i = 0; i < linesCount; i++) {
            // Line i sits yGap (iconSize / 3) below line i - 1, starting from the screen height
            // minus both margins and 0.4 icon.
            labels.get(i).getSpriteModel().setPosition(new V2d(xGap, screenSize.getY() - i * yGap - margin - iconSize * 0.4 - UIHelper.getTopMargin()));
            labels.get(i).getSpriteModel().getTextInfo().setPrivateData(null);
        }
        updateGravepack();
    }

    @Override
    public boolean onEvent(Event e) {
        if (e.getEventType() == GameEvent.TICK) {
            // A tick within 20 s of the last removal is deferred by 15 s rather than lost, so
            // every queued tick eventually removes at most one line.
            if (System.currentTimeMillis() - lastRemovedChatTime < 20000) {
                ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 15000);
            } else if (!msgs.isEmpty()) {
                lastRemovedChatTime = System.currentTimeMillis();
                msgs.remove(0);
                updateChat();
                updateBackground();
            }
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Only visible lines are cleared; msgsArchive keeps its entries.
        msgs.clear();
        updateChat();
        updateBackground();
    }

    public void setMargin(int margin) {
        this.margin = margin;
        // Without a layer manager the margin is only stored and takes effect on the next
        // setScreenSize.
        if (ctx.getLayerManager() != null) {
            setScreenSize(ctx.getLayerManager().getScreenSize());
        }
    }

    private void createLabels() {
        for (TextLabel label : labels) {
            ctx.getLayerManager().getHudLayer().remove(label);
        }
        labels.clear();
        // Old messages point at removed labels, so they are discarded with them.
        msgs.clear();
        final int iconSize = UIHelper.getIconSize().getX();
        L.d("icon=" + iconSize);
        for (int i = 0; i < linesCount; i++) {
            TextInfo textInfo = new TextInfo(null, iconSize / 4, -1);
            // add labels to hud
            TextLabel label = new TextLabel(ctx, textInfo);
            ctx.getLayerManager().getHudLayer().addPlayable(label);
            labels.add(label);
            // user clicked on text label
            label.setOnClickListener(() -> {
                for (Message m : msgs) {
                    // The popup opens only for a message bound to this label, while a hero exists,
                    // and whose sender id differs from the hero's id.
                    if (m.label == label && entityViewListener.getHero() != null && !m.id.equals(entityViewListener.getHero().getUId())) {
                        // actions
                        windowListener.onWindowOpened();
                        final V2d center = V2d.div(ctx.getLayerManager().getScreenSize(), 2);
                        final Icon icon = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), center, new V2d(iconSize * 4, iconSize * 4));
                        ctx.getLayerManager().getPopupLayer().addPlayable(icon);

                        final TextButton translateBut = addButton("translate", iconSize, 1);
                        final TextButton ignoreBut = addButton("ignore", iconSize, 2);
                        final TextButton reportBut = addButton("report", iconSize, 3);

                        icon.add(reportBut);

                        icon.add(ignoreBut);

                        icon.add(translateBut);

                        // actions
                        reportBut.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            // show conversation
                            new Conversation(ctx, "confirmation", confirmed -> {
                                // The report command carries the sender id with spaces replaced by
                                // '+', then the whole original message; the popup is cleared
                                // whether or not the player confirms.
                                if (confirmed) {
                                    // send report
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/report " + m.id.replaceAll(" ", "+") + " " + m.wholeMessage));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });
                            return true;
                        });
                        translateBut.setOnClickListener(() -> {
                            // Translate sends at once, with no confirmation step.
                            entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + m.id.replaceAll(" ", "+") + " " + m.wholeMessage));
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            return true;
                        });
                        ignoreBut.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            // show conversation
                            new Conversation(ctx, "confirmation", confirmed -> {
                                // Unlike report and translate, the ignore command sends the id
                                // with its spaces unchanged.
                                if (confirmed) {
                                    // send ignore
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/ignore " + m.id));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });
                            return true;
                        });

                        // close button
                        final Button closeBut = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
                        closeBut.setPosition(new V2d(iconSize * 1.44, iconSize * 1.44));
                        closeBut.setSize(new V2d((int) (iconSize * 0.75)));
                        icon.add(closeBut);
                        closeBut.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            return true;
                        });
                    }
                }
                return true;
            });
        }
    }

    /**
     * Buttons are placed relative to the popup frame: pos 1, 2 and 3 give y offsets of 0.55, -0.45
     * and -1.45 icon heights, each button 4 icons wide and 1 icon high.
     */
    private TextButton addButton(String tag, int iconSize, int pos) {
        final TextButton button = new TextButton(ctx,
            new TextureInfo(CommonPack.TEXT_BUTTONS),
            new TextInfo(ctx.getNotificationsManager().getString(tag), iconSize / 3, -1, ClientGS.settings.DEFAULT_BOLD_FONT));
        button.setPosition(new V2d(0, iconSize * 1.55 - iconSize * pos));
        button.getSpriteModel().setRequestedSize(new V2d(iconSize * 4, iconSize));
        return button;
    }
}
