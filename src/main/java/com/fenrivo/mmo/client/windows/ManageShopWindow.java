/*
 * Drives the owner's shop-management window, showing the shop's sell items in row 0 and its buy
 * items in a later row below a gold counter, with four buttons beside the counter. The add-sell
 * and add-buy buttons switch `state` from NORMAL into a modify mode that swaps the grid for
 * storage items, and `switchNormal` redraws both shop rows. `itemClicked` reads `state` and the
 * clicked row to choose a packet or a chain of number prompts (`setCount`, then `setPrice`). Each
 * action is sent as a network packet, and the packet listener registered in the constructor is
 * removed in `close`.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Collections;

public class ManageShopWindow extends GameWindow implements PacketListener {
	private final EntityViewListener entityViewListener;
    private final ArrayList<Integer> storageItems;
    private final int buyRow;
    private final int freeSpace;
    /**
     * Starts in NORMAL, and only the add-sell button and `switchNormal` change it, so it also
     * decides what a click in `itemClicked` does.
     */
    private State state = State.NORMAL;
    private final Button addSellButton, addBuyButton;
    private final ArrayList<ItemPriceCount> sellItems, buyItems;
    private ItemView currentItemView;

    public ManageShopWindow(GameContext ctx,
			EntityViewListener entityViewListener, UIWindowListener uiWindowListener,
			ClientItemManager itemManager, ArrayList<Integer> sellStorageItems,
			ArrayList<Integer> storageItems, int freeSpace, long goldAmount,
			ArrayList<ItemPriceCount> sellItems, ArrayList<ItemPriceCount> buyItems) {
        super(ctx, uiWindowListener, itemManager);
        this.entityViewListener = entityViewListener;
        this.storageItems = storageItems;
        this.freeSpace = freeSpace;
        this.sellItems = sellItems;
        this.buyItems = buyItems;
        // This registration must be undone in `close`, or the listener stays registered after the
        // window is gone.
        entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
        addBackground();

        // The sell row is drawn before `addSpace` inserts the counter, so sell items sit in row 0
        // and the buy row comes after the counter.
        updateItems(sellItems, 0);
        boolean vertical = this.ctx.getLayerManager().isVertical();

        // With a slot size of 100, the counter is 30 in the OMEGA game type and 70 in any other.
        int counterSize = GS.isOmega() ? (int) (0.3 * slotSize) : (int) (0.7 * slotSize);
        GoldCounter counter = new GoldCounter(ctx, goldAmount, counterSize, false,
        		GS.gameType == GAME.OMEGA ? FontType.OMEGA_BOLD : FontType.BLACK);
        // The buy row index comes from `addSpace`, which is given 4 rows in vertical layout and 2
        // otherwise, and is stored because `switchNormal` and the add-buy click redraw at it.
        buyRow = addSpace(counter, vertical ? 4 : 2);
        updateItems(buyItems, buyRow);

        // The four buttons are placed right to left from the close button's x in steps of 0.7 slot
        // (add-gold at -2.1, take-gold at -1.4, add-sell at -0.7, add-buy at 0), each 0.2 slot
        // above the counter.
        V2d pos = new V2d(closeButton.getSpriteModel().getPosition().getX() - 2.1 * slotSize,
        		counter.getSpriteModel().getPosition().getY() + 0.2 * slotSize); 

		Button addGoldButton = new Button(this.ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 9), pos);
        addGoldButton.setSize(new V2d((int) (0.7 * slotSize)));
		add(addGoldButton);

        pos = new V2d(closeButton.getSpriteModel().getPosition().getX() - 1.4 * slotSize,
        		counter.getSpriteModel().getPosition().getY() + 0.2 * slotSize);

		Button takeGoldButton = new Button(this.ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 8), pos);
        takeGoldButton.setSize(new V2d((int) (0.7 * slotSize)));
		add(takeGoldButton);

        pos = new V2d(closeButton.getSpriteModel().getPosition().getX() - 0.7 * slotSize,
        		counter.getSpriteModel().getPosition().getY() + 0.2 * slotSize);
		addSellButton = new Button(this.ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 7), pos);
        addSellButton.setSize(new V2d((int) (0.7 * slotSize)));
		add(addSellButton);

        pos = new V2d(closeButton.getSpriteModel().getPosition().getX(),
        		counter.getSpriteModel().getPosition().getY() + 0.2 * slotSize);
		addBuyButton = new Button(this.ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 6), pos);
        addBuyButton.setSize(new V2d((int) (0.7 * slotSize)));
		add(addBuyButton);

		// The counter is raised only after the buttons have been placed, so their y comes from its
		// earlier position.
		counter.getSpriteModel().getPosition().add(new V2d(0, 0.2 * slotSize));

        addSellButton.setOnClickListener(() -> {
        	// A second click in either modify mode falls to `switchNormal`, so this button toggles
        	// between normal and modify mode.
        	if(state == State.NORMAL) {
        		setStorageItems(storageItems, null, 0, 0);
        		state = State.MODIFY_SELL;
        		addSellButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, 1));
        		remove(addBuyButton);
        	} else {
        		switchNormal();
        	}
        	return true;
        });

        addBuyButton.setOnClickListener(() -> {
        	if(state == State.NORMAL) {
        		addSellButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, 1));
        		remove(addBuyButton);
        		// Here the grid at the buy row is filled with `sellStorageItems` instead of the
        		// shop's buy list, with no prices.
        		setStorageItems(sellStorageItems, null, buyRow, 0);
        		state = State.MODIFY_BUY;
        		remove(addBuyButton);
        	}
        	return true;
        });

		addGoldButton.setOnClickListener(() -> {
			// Empty or unparsable input sends nothing, and a number sends that gold amount as a
			// positive value.
			this.ctx.getGameListener().showTextInput(TextInputType.NUMBER, input -> {
				if(!input.isEmpty()) {
					try {
						entityViewListener.sendPacket(new MMONetwork.PacketHouseGold(Long.parseLong(input)));
					} catch (NumberFormatException e) {
						
					}
				}
			}, this.ctx.getNotificationsManager().getString("add_gold"), "");
			return true;
		});

		takeGoldButton.setOnClickListener(() -> {
			this.ctx.getGameListener().showTextInput(TextInputType.NUMBER, input -> {
				if(!input.isEmpty()) {
					try {
						// The parsed amount is negated, so taking 50 gold sends -50.
						entityViewListener.sendPacket(new MMONetwork.PacketHouseGold(-Long.parseLong(input)));
					} catch (Exception ignored) {
						
					}
				}
			}, this.ctx.getNotificationsManager().getString("take_gold"), "");
			return true;
		});
    }

    /**
     * Splits the items into three lists with matching indexes, so item i, its price and its count
     * stay lined up for `setStorageItems`, and an empty list passes three empty lists.
     */
    private void updateItems(ArrayList<ItemPriceCount> items, int row) {
    	ArrayList<Integer> itemIds = new ArrayList<>();
    	ArrayList<Integer> prices = new ArrayList<>();
    	ArrayList<Integer> counts = new ArrayList<>();

    	for(ItemPriceCount i : items) {
    		itemIds.add(i.itemId);
    		prices.add(i.price);
    		counts.add(i.count);
    	}

        setStorageItems(itemIds, prices, row, 0, counts);
    }

    /**
     * Redraws both rows from the lists given to the constructor, and re-adding the add-buy button
     * undoes its removal on entering a modify mode.
     */
    private void switchNormal() {
		addSellButton.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, 7));
		add(addBuyButton);
		state = State.NORMAL;
		updateItems(sellItems, 0);
		updateItems(buyItems, buyRow);
	}

    @Override
    public void close() {
    	entityViewListener.unregisterPacketListener(this);
        super.close();
    }

	@Override
	public void itemClicked(ItemView itemView, int row) {
		int itemId = itemView.getItem().getId();
        // The index and core id are read now and captured by the button handlers below, while
        // `currentItemView` is overwritten by each later click.
        int itemIdx = getItemIdx(itemView, row);
        currentItemView = itemView;
		
        ctx.getGameListener().hideTextInput();
		
		int coreId = currentItemView.getItem().getCoreId();
		ItemDescription description = new ItemDescription(ctx,
				itemManager, currentItemView, true, true, true);
        // Button texture 7 is used in NORMAL and texture 6 in either modify mode.
        Button actionButton = new Button(ctx, state == State.NORMAL ?
				new TextureInfo(CommonPack.ACTION_BUTTONS, 7) : new TextureInfo(CommonPack.ACTION_BUTTONS, 6));
		description.addButton(actionButton, 1);

		if (state == State.NORMAL) {
			if (row == 0) {
				// The description closes as soon as the quantity prompt is shown, without waiting
				// for its input.
				actionButton.setOnClickListener(() -> {
					int value = itemView.getValue();
					if(value > 1) {
						String text = ctx.getNotificationsManager().getString("quantity") + ": ";
						ctx.getGameListener().showTextInput(TextInputType.NUMBER, input -> {
							int count = value;
							try {
								int amount = Integer.parseInt(input);
								// With a stack of 5, typing 8 keeps 5, and a free space of 3 then
								// lowers it to 3, so -3 is sent, while non-numeric input sends
								// nothing.
								if(amount <= count) {
									count = amount;
								}
								if(count > freeSpace) {
									count = freeSpace;
								}
								entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(),
										coreId, itemIdx, -count));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}, text, String.valueOf(value));
					} else {
						entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(),
								coreId, itemIdx, -1));
					}
					description.close();
					return true;
				});
			} else {
				actionButton.setOnClickListener(() -> {
					description.close();
					// The buy row always sends the whole stack value, negated.
					entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_BUY.ordinal(),
							coreId, itemIdx, -currentItemView.getValue()));
					return true;
				});
			}
		} else {
			boolean sell = row == 0;
			// For the sell row, the limit is the number of times the item id appears in
			// `storageItems`, and the buy row uses a fixed limit of 999, so it always goes through
			// `setCount`.
			int frequency = sell ? Collections.frequency(storageItems, itemId) : 999;
			actionButton.setOnClickListener(() -> {
				description.close();

				if(frequency > 1) {
					setCount(itemId, frequency, sell);
				} else {
					// Only a sell item found at most once reaches here, so it skips the quantity
					// prompt and sets a count of 1.
					setPrice(itemId, 1, true);
				}
				return true;
			});
		}
	}

	/**
	 * A typed amount above `max` is lowered to `max` before the price prompt, and the sell prompt
	 * starts filled with `max`.
	 */
	private void setCount(int itemId, int max, boolean sell) {
		String text = ctx.getNotificationsManager().getString("quantity") + ": ";
		ctx.getGameListener().showTextInput(TextInputType.NUMBER, input -> {
			try {
				int amount = Integer.parseInt(input);
				if(amount > max) {
					amount = max;
				}
				setPrice(itemId, amount, sell);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}, text, sell ? String.valueOf(max) : "");
	}

	private void setPrice(int itemId, int count, boolean sell) {
		String text = ctx.getNotificationsManager().getString("set_price") + ": ";
		ctx.getGameListener().showTextInput(TextInputType.NUMBER, input -> {
			try {
				int price = Integer.parseInt(input);
				// A price of zero or less sends nothing, and a positive one sends the action with
				// item id, price and count in that order.
				if(price > 0) {
					entityViewListener.sendPacket(new MMONetwork.PacketItemAction((sell ?
							ItemAction.ADD_SELL : ItemAction.ADD_BUY).ordinal(),
							itemId, price, count));
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}, text, "");
	}

	@Override
    public void onReceivePacket(Object packet) {

    }

	enum State {NORMAL, MODIFY_SELL, MODIFY_BUY}
}
