/*
 * Runs a two-party trade window. Our backpack and gold are shown in the storage area, our current
 * offer sits in one frame and the other player's offer in a second frame. Local edits change
 * itemsOffer and goldOffer in place and send the complete offer through updateOffer. These edits
 * are selling from the backpack in itemClicked, clicking an offered item to withdraw it, and
 * entering a gold amount. An incoming PacketMultiTrade rebuilds everything through refresh and
 * restarts a countdown, and the accept button appears only when that countdown ends. Accept
 * packets set one flag per side; once both are set the window closes without sending a decline,
 * and any other close sends one.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.RpgCategory;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork.PacketItemAction;
import com.fenrivo.mmo.common.network.MMONetwork.PacketMultiTrade;
import com.fenrivo.mmo.common.network.MMONetwork.PacketMultiTradeAccept;
import com.fenrivo.mmo.common.network.MMONetwork.PacketMultiTradeOffer;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.esotericsoftware.kryonet.Client;

import java.util.ArrayList;
import java.util.Collections;

public class MultiTradeWindow extends GameWindow implements EventReceiver, PacketListener {
    private final GameContext ctx;
    private final String player;
    private final Client client;
    private final EntityViewListener entityViewListener;
    private final GoldCounter backpackGoldCounter;
    private final Icon ourFrame;
    private final GoldCounter offerGoldCounter;
    private final Button acceptButton;
    private final com.fenrivo.mmo.client.ui.Number countNumber;
    private final Icon playerFrame;
    private final GoldCounter playerGoldCounter;
    private final Icon acceptIcon;
    /**
     * Every ItemView placed in either frame, kept so that refresh can detach them all before
     * building the new ones.
     */
    private final ArrayList<ItemView> items = new ArrayList<>();
    /**
     * Set only when accepts from both sides have arrived; close then skips the decline packet.
     */
    private boolean acceptSent;
    /**
     * Seconds left before the accept button replaces countNumber; each PacketMultiTrade resets it
     * to TRADE_CONFIRMATION_TIME.
     */
    private int count;
    private boolean playerAccepted;
    private boolean weAccepted;
    /**
     * Item ids we offer, one entry per unit, so a repeated id means a quantity above one; the list
     * is changed in place by addItemToOffer and the withdraw callback, and replaced on refresh.
     */
    private ArrayList<Integer> itemsOffer;
    private long goldOffer;
    /**
     * Read by itemClicked to count how many units of an id we hold.
     */
    private ArrayList<Integer> backpackItems;

    public MultiTradeWindow(GameContext ctx, String player, Client client, ClientItemManager itemManager, ArrayList<Integer> playerItems,
                            long playerGold, ArrayList<Integer> itemsOffer, long goldOffer, ArrayList<Integer> backpackItems,
                            long backpackGold, UIWindowListener listener, EntityViewListener entityViewListener) {
        super(ctx, listener, itemManager);
        this.ctx = ctx;
        this.player = player;
        this.client = client;
        this.itemsOffer = itemsOffer;
        this.goldOffer = goldOffer;
        this.entityViewListener = entityViewListener;
        this.backpackItems = backpackItems;
        // The window receives both trade packet types until close unregisters it.
        entityViewListener.registerPacketListener(PacketMultiTrade.class, this);
        entityViewListener.registerPacketListener(PacketMultiTradeAccept.class, this);
        boolean vertical = ctx.getLayerManager().isVertical();

        addBackground();

        setStorageItems(backpackItems, null, 0, -1);
        String yourOffer = TextUtil.wrapLine(ctx.getNotificationsManager().getString("your_offer"), 11);
        TextInfo titleInfo = new TextInfo(yourOffer, (int) (UIHelper.getIconSize().getX() * 0.35), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        TextLabel title = new TextLabel(ctx, titleInfo);

        TextInfo nameInfo = new TextInfo(player + ":", (int) (UIHelper.getIconSize().getX() * 0.35), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        TextLabel name = new TextLabel(ctx, nameInfo);

        // With slotSize 100, Omega gives 40 when vertical or 30 when horizontal, and other modes
        // give 85.
        int goldSize = (int) (GS.isOmega() ? slotSize * (vertical ? 0.4 : 0.3) : slotSize * 0.85);
        FontType goldFontType = GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK;
        backpackGoldCounter = new GoldCounter(ctx, backpackGold, goldSize, false, goldFontType);
        addSpace(backpackGoldCounter, 0);


        // getTradePos reads backpackGoldCounter's position, so the counter must already be
        // assigned and placed by addSpace.
        V2d tradePos = getTradePos();
        V2d ourFrameP = new V2d(tradePos);

        // This shift runs after tradePos has been taken, so the trade frames are laid out from the
        // unshifted position.
        if (GS.isOmega() && vertical) {
            backpackGoldCounter.getSpriteModel().setPosition(V2d.add(backpackGoldCounter.getSpriteModel().getPosition(), new V2d(slotSize, slotSize * 0.32)));
        }


        // With slotSize 100 outside Omega, our frame sits 200 right of tradePos and 150 below it;
        // Omega uses 136 when vertical and 178 otherwise.
        ourFrameP = new V2d(tradePos.getX() + slotSize * 2, ourFrameP.getY() - slotSize * (GS.isOmega() ? (vertical ? 1.36 : 1.78) : 1.5));

        // MMORTS takes the backpack counter off the window and places our frame at +150 or +80 on
        // x (vertical or horizontal) and -130 on y.
        if (GS.isMMORTS()) {
            remove(backpackGoldCounter);
            ourFrameP = new V2d(tradePos.getX() + slotSize * (vertical ? 1.5 : 0.8), tradePos.getY() - slotSize * 1.3);
        }

        ourFrame = new Icon(ctx, new TextureInfo(GS.isOmega() ? OmegaPack.BIG_FRAME_H : (GS.isMMORTS() ? CommonPack.CHAT_FRAME : CommonPack.FRAME_NARROW_A)), ourFrameP);
        ourFrame.getSpriteModel().setRequestedSize(new V2d(slotSize * 5, slotSize * ((vertical && GS.isOmega()) ? 1.9 : 2)));
        add(ourFrame);

        FontType offerGoldFontType = GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK;
        int offerGoldSize = (int) (GS.isOmega() ? slotSize * 0.4 : slotSize * 0.85);

        offerGoldCounter = new GoldCounter(ctx, goldOffer, offerGoldSize, false, offerGoldFontType);
        // Outside MMORTS the counter is attached to our frame; it is still positioned and updated
        // either way.
        if (!GS.isMMORTS()) {
            ourFrame.add(offerGoldCounter);
        }
        offerGoldCounter.setPosition(new V2d(slotSize * -0.5, slotSize * 0.5));
        title.getSpriteModel().setPosition(new V2d(-slotSize * 2.4, slotSize * 0.85));

        ourFrame.add(title);

        // By default the backpack counter itself opens the gold prompt; FT adds a separate button
        // 2.5 slots to its right instead.
        Button goldButton = backpackGoldCounter;

        if (GS.isFT()) {
            TextureInfo info = GS.isOmega() ? new TextureInfo(CommonPack.UI_CONTROLLS, 3) : new TextureInfo(CommonPack.ACTION_BUTTONS, 1);
            goldButton = new Button(ctx, info);
            goldButton.setPosition(new V2d(backpackGoldCounter.getSpriteModel().getPosition().getX() + slotSize * 2.5, backpackGoldCounter.getSpriteModel().getPosition().getY()));
            goldButton.setSize(new V2d((int) (slotSize * 0.8)));
            add(goldButton);
        }

        goldButton.setOnClickListener(() -> {
            String prompt = ctx.getNotificationsManager().getString("offer_gold") + " ";
            ctx.getGameListener().showTextInput(TextInputType.NUMBER, new TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    try {
                        // The cap is the backpackGold passed to this constructor, so entering 500
                        // with 300 in the backpack offers 300. Text that does not parse is
                        // ignored, and nothing is sent.
                        long offer = Math.min(Long.parseLong(text), backpackGold);
                        MultiTradeWindow.this.goldOffer = offer;
                        offerGoldCounter.setNumber(offer);
                        updateOffer();
                    } catch (NumberFormatException ignored) {
                    }
                }
            }, prompt, "");
            return true;
        });

        TextureInfo acceptTexture = new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 18);
        acceptButton = new Button(ctx, acceptTexture);
        acceptButton.setPosition(new V2d((slotSize * 2), slotSize * 0.5));
        acceptButton.setSize(new V2d((int) (slotSize * (GS.isMMORTS() ? 0.6 : 0.8))));
        // The countdown number takes the accept button's spot and covers it until onEvent swaps
        // the two.
        V2d acceptPos = acceptButton.getSpriteModel().getPosition().toV2d();
        FontType countFontType = GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK;
        countNumber = new com.fenrivo.mmo.client.ui.Number(ctx, acceptPos, 0L, countFontType, (int) (slotSize * 0.5), TextAlign.CENTER);
        // Shows the counter at its full value, but no tick is scheduled here, so the countdown
        // first runs when a PacketMultiTrade arrives.
        resetCounter();

        acceptButton.setOnClickListener(() -> {
            // Only sends the accept; the local flags and textures change when a
            // PacketMultiTradeAccept comes back through onReceivePacket.
            client.sendTCP(new PacketMultiTradeAccept(player, true));
            return true;
        });
        V2d playerFrameP;
        if (GS.isOmega()) {
            playerFrameP = new V2d(tradePos.getX() + slotSize * 2, tradePos.getY() - slotSize * (vertical ? 3.2 : 3.83));
        } else if (GS.isMMORTS()) {
            playerFrameP = new V2d(tradePos.getX() + slotSize * (vertical ? 1.5 : 6.2), tradePos.getY() - slotSize * (vertical ? 3.5 : (GS.isMMORTS() ? 1.3 : 1.5)));
        } else {
            // With slotSize 100 and no special mode, the other player's frame sits 700 right and
            // 150 down when horizontal, or 200 right and 350 down when vertical.
            playerFrameP = new V2d(tradePos.getX() + slotSize * (vertical ? 2 : 7), tradePos.getY() - slotSize * (vertical ? 3.5 : (GS.isMMORTS() ? 1.3 : 1.5)));
        }

        playerFrame = new Icon(ctx, new TextureInfo(GS.isOmega() ? OmegaPack.BIG_FRAME_H : (GS.isMMORTS() ? CommonPack.CHAT_FRAME : CommonPack.FRAME_NARROW_A)), playerFrameP);
        // Matches our frame's size so that the two offers line up.
        playerFrame.getSpriteModel().setRequestedSize(ourFrame.getSpriteModel().getRequestedSize());
        add(playerFrame);

        FontType playerGoldFontType = GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK;
        int playerGoldSize = (int) (GS.isOmega() ? slotSize * 0.4 : slotSize * 0.85);
        playerGoldCounter = new GoldCounter(ctx, playerGold, playerGoldSize, false, playerGoldFontType);

        if (!GS.isMMORTS()) {
            playerFrame.add(playerGoldCounter);
        }
        // The other player's gold counter and name reuse our counter's and title's positions, so
        // both frames have the same layout.
        playerGoldCounter.setPosition(offerGoldCounter.getSpriteModel().getPosition());
        name.getSpriteModel().setPosition(title.getSpriteModel().getPosition());
        playerFrame.add(name);

        TextureInfo acceptIconTexture = new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 17);
        acceptIcon = new Icon(ctx, acceptIconTexture);
        acceptIcon.setPosition(new V2d((slotSize * 2), slotSize * 0.5));
        acceptIcon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * (GS.isMMORTS() ? 0.6 : 0.8))));
        playerFrame.add(acceptIcon);

        // This needs itemsOffer, ourFrame and playerFrame to be set already, which is why it comes
        // last.
        setTradeItems(playerItems);
    }

    /**
     * Clears both accept flags and their textures and loads the new backpack and gold values. The
     * server's ourGold replaces any local goldOffer. It then rebuilds the item views of both
     * frames from the new lists.
     */
    public void refresh(ArrayList<Integer> playerItems, long playerGold, ArrayList<Integer> itemsOffer, long ourGold,
                        ArrayList<Integer> backpackItems, long backpackGold) {
        this.backpackItems = backpackItems;
        acceptSent = false;
        playerAccepted = false;
        weAccepted = false;
        acceptButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 18));
        acceptIcon.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 17));
        setStorageItems(backpackItems, null, 0, -1);
        backpackGoldCounter.setNumber(backpackGold);
        offerGoldCounter.setNumber(ourGold);
        goldOffer = ourGold;
        playerGoldCounter.setNumber(playerGold);
        // Each view lives in only one frame, and removing it from both avoids tracking which one.
        for (ItemView item : items) {
            ourFrame.remove(item);
            playerFrame.remove(item);
        }
        items.clear();
        this.itemsOffer = itemsOffer;
        setTradeItems(playerItems);
    }

    /**
     * Omega horizontal ignores the counter and returns a fixed point; with slotSize 100 that is
     * (-15, 280). Omega vertical moves 150 left and 50 up. Other modes return the counter's
     * position.
     */
    private V2d getTradePos() {
        V2d tradePos = backpackGoldCounter.getSpriteModel().getPosition().toV2d();
        boolean vertical = ctx.getLayerManager().isVertical();

        if (GS.isOmega()) {
            if (vertical) {
                tradePos = new V2d(tradePos.getX() - slotSize * 1.5, tradePos.getY() + slotSize * 0.5);
            } else {
                tradePos = new V2d(-slotSize * 0.15, (int) (slotSize * 2.8));
            }
        } else {
            tradePos = new V2d(tradePos.getX(), tradePos.getY());
        }
        return tradePos;
    }

    /**
     * Lays each list out as a row starting two slots left of the frame's centre, one slot apart
     * (1.05 in MMORTS). With slotSize 100 the fourth item (i=3) sits at x = -200 + 300 = 100.
     */
    private void setTradeItems(ArrayList<Integer> playerItems) {
        for (int i = 0; i < itemsOffer.size(); i++) {
            Item item = itemManager.createItemById(itemsOffer.get(i));
            ItemView view = new ItemView(ctx, item, !GS.isOmega());
            ourFrame.add(view);
            items.add(view);
            view.setPosition(new V2d(-slotSize * 2 + slotSize * (GS.isMMORTS() ? 1.05 : 1) * i, -slotSize * 0.4));
            view.resize(new V2d(slotSize));
            view.setItemContainer(itemView -> {
                // The cast selects remove(Object), which drops the first matching id. Without it,
                // remove(int) would treat the id as an index. The view stays until the next
                // refresh rebuilds the frames.
                itemsOffer.remove((Integer) itemView.getItem().getId());
                updateOffer();
            });
        }
        for (int i = 0; i < playerItems.size(); i++) {
            Item item = itemManager.createItemById(playerItems.get(i));
            ItemView view = new ItemView(ctx, item, !GS.isOmega());
            playerFrame.add(view);
            items.add(view);
            view.setPosition(new V2d(-slotSize * 2 + slotSize * (GS.isMMORTS() ? 1.05 : 1) * i, -slotSize * 0.4));
            view.resize(new V2d(slotSize));
            view.setItemContainer((itemView) -> {
                // Clicking one of the other player's items opens its description and asks the
                // server to inspect that item.
                new ItemDescription(ctx, itemManager, view, true, true, true);
                entityViewListener.sendPacket(new PacketItemAction(ItemAction.INSPECT.ordinal(), itemView.getItem().getId(), 0, 1));
            });
        }
    }

    @Override
    public void itemClicked(ItemView itemView, int index) {
        ItemDescription description = new ItemDescription(ctx, itemManager, itemView, true, true, true);
        // Counts the units of this id in the backpack; a second, multi-unit button is offered only
        // when more than one is held.
        final int frequency = Collections.frequency(backpackItems, itemView.getItem().getId());

        Button btn = GS.isOmega() ? new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                new TextInfo(ctx.getNotificationsManager().getString("sell"), UIHelper.getIconSize().getX() / 3, 0xFF000000,
                        ClientGS.settings.DEFAULT_BOLD_FONT)) : new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, RpgCategory.SELL_ITEM));
        Button btnAll = null;

        if (GS.isOmega() && frequency > 1) {
            btnAll = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                    new TextInfo(ctx.getNotificationsManager().getString("sell") + " X", UIHelper.getIconSize().getX() / 3, 0xFF000000,
                            ClientGS.settings.DEFAULT_BOLD_FONT));
        } else if (frequency > 1) {
            btnAll = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, RpgCategory.MULTIPLE_SELL_ITEM));
        }

        // A lone sell button goes in slot 1; with a multi-unit button they take slots 0 and 2.
        description.addButton(btn, btnAll != null ? 0 : 1);

        if (btnAll != null) {
            description.addButton(btnAll, 2);
            btnAll.setClickSound(null);
        }
        btn.setOnClickListener(() -> {
            addItemToOffer(itemView.getItem().getId(), 1);
            description.close();
            return true;
        });
        if (btnAll != null) {
            btnAll.setOnClickListener(() -> {
                String info = ctx.getNotificationsManager().getString("quantity") + ": ";
                // The prompt defaults to the held count, and larger entries are capped to it;
                // holding 4 and entering 10 offers 4. Zero or a negative number adds nothing but
                // still sends the offer.
                ctx.getGameListener().showTextInput(TextInputType.NUMBER, (text) -> {
                    try {
                        int amount = Integer.parseInt(text);
                        if (amount > frequency) {
                            amount = frequency;
                        }
                        addItemToOffer(itemView.getItem().getId(), amount);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }, info, String.valueOf(frequency));
                // The description closes as soon as the prompt opens; the entry handler only needs
                // the captured id and frequency.
                description.close();
                return true;
            });
        }
    }

    private void updateOffer() {
        // Each packet carries the full id list, joined by TextUtil, and the gold amount, not a
        // change from the last offer.
        PacketMultiTradeOffer offer = new PacketMultiTradeOffer(player, TextUtil.joinString(itemsOffer), goldOffer);
        client.sendTCP(offer);
    }

    private void addItemToOffer(int id, int frequency) {
        // Appends the id once per unit, then sends a single offer for the whole batch.
        for (int i = 0; i < frequency; i++) {
            itemsOffer.add(id);
        }
        updateOffer();
    }

    public String getPlayer() {
        return player;
    }

    /**
     * An accept naming the other player marks them as ready; any other name is treated as our own
     * accept. A decline changes nothing here, because onReceivePacket closes the window instead.
     */
    public void setAccept(String player, boolean accept) {
        if (accept) {
            if (this.player.equals(player)) {
                playerAccepted = true;
                acceptIcon.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 0 : 16));
            } else {
                weAccepted = true;
                acceptButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isMMORTS() ? 12 : 0));
            }
        }
    }

    public boolean isBothAccepted() {
        return playerAccepted && weAccepted;
    }

    private void resetCounter() {
        // Cancels any pending tick first, so a restart never leaves two countdowns running.
        ctx.getTaskExecutor().removeTask(this, GameEvent.tickEvent);
        remove(countNumber);
        count = ClientGS.settings.TRADE_CONFIRMATION_TIME;
        countNumber.setNumber(count);
        ourFrame.add(countNumber);
        // Hides the accept button until the new countdown ends; the caller must schedule the first
        // tick.
        ourFrame.remove(acceptButton);
    }

    @Override
    protected void closeButtonClicked() {
        // Only sends a decline; the window closes here when a decline packet arrives in
        // onReceivePacket.
        client.sendTCP(new PacketMultiTradeAccept(getPlayer(), false));
    }

    // Ticks the confirmation countdown; the accept button appears once it runs out.
    @Override
    public boolean onEvent(Event event) {
        // With a confirmation time of 3, the first tick shows 2 and schedules another, the second
        // shows 1, and the third reaches 0 and swaps in the accept button without rescheduling.
        count--;
        if (count > 0) {
            countNumber.setNumber(count);
            ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 1000);
        } else {
            ourFrame.remove(countNumber);
            ourFrame.add(acceptButton);
        }
        return false;
    }

    @Override
    public void refresh() {
        // A refresh with no arguments ends the trade: close sends a decline unless both sides had
        // accepted.
        close();
    }

    @Override
    public void close() {
        // acceptSent is true only after both accepts, so a finished trade is not followed by a
        // decline.
        if (!acceptSent) {
            client.sendTCP(new PacketMultiTradeAccept(getPlayer(), false));
        }
        // Unregistering and cancelling the tick stop packets and timer events from reaching a
        // closed window.
        entityViewListener.unregisterPacketListener(this);
        ctx.getTaskExecutor().removeTask(this, GameEvent.tickEvent);
        super.close();
    }

    @Override
    public void onReceivePacket(Object p) {
        if (p instanceof PacketMultiTrade) {
            PacketMultiTrade trade = (PacketMultiTrade) p;
            // resetCounter cancels the old tick before the new one is added, so exactly one tick
            // is pending. refresh then rebuilds the views with the server's lists.
            resetCounter();
            ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 1000);
            refresh(trade.playerItems, trade.playerGold, trade.ourItems, trade.ourGold, trade.backpackItems,
                    trade.backpackGold);
        } else if (p instanceof PacketMultiTradeAccept) {
            PacketMultiTradeAccept accept = (PacketMultiTradeAccept) p;
            if (accept.accept) {
                setAccept(accept.player, true);
                // Both flags may be set by different packets in either order; the check after each
                // accept closes the window on whichever arrives second.
                if (isBothAccepted()) {
                    acceptSent = true;
                    close();
                }
            } else {
                close();
            }
        }
    }
}
