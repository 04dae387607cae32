package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemViewsAndTxt;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

/**
 * Quest log tab: asks for GET_QUEST_LOG and shows PacketQuestLog one quest a page. Quests are
 * separated by an empty line; "img:item_<id>[:n] " tags in a quest become item icons under its
 * text, and tapping one shows the item.
 */
public class QuestLogContent extends InfoContent {

    private final ClientItemManager itemManager;

    public QuestLogContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        super(ctx, entityViewListener, "quest_log");
        this.itemManager = itemManager;
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_QUEST_LOG.ordinal()));
    }

    @Override
    void register() {
        entityViewListener.registerPacketListener(MMONetwork.PacketQuestLog.class, this);
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketQuestLog) {
            setText(((MMONetwork.PacketQuestLog) packet).questLog);
        }
    }

    @Override
    ArrayList<String> splitPages(String text) {
        return splitQuests(text);
    }

    /**
     * One entry a quest, blank lines between quests dropped. Never empty.
     */
    static ArrayList<String> splitQuests(String log) {
        ArrayList<String> quests = new ArrayList<>();
        for (String quest : log.split("\n\\s*\n")) {
            if (!quest.trim().isEmpty()) {
                quests.add(quest.trim());
            }
        }
        if (quests.isEmpty()) {
            quests.add("");
        }
        return quests;
    }

    @Override
    void showPage(String quest) {
        // A tag needs a space after it, which one at the end of a line lacks.
        ItemViewsAndTxt extracted = Conversation.extractItemsFromText(ctx, quest.replace("\n", " \n") + " ", false);
        super.showPage(ClientHelper.wrapText(wrapWidth(extracted.txt), extracted.txt.trim()));
        for (int i = 0; i < extracted.itemViews.size(); i++) {
            ItemView itemView = extracted.itemViews.get(i);
            itemView.resize(new V2d((int) (slotSize * 0.8)));
            itemView.setPosition(isVertical() ? new V2d(slotSize * (-2.0 + 0.9 * i), -slotSize * 2.6)
                    : new V2d(slotSize * (-3.4 + 0.9 * i), -slotSize * 1.5));
            itemView.setItemContainer(clicked -> {
                new ItemDescription(ctx, itemManager, clicked, true, true, true);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), clicked.getItem().getId(), 0, 1));
            });
            frame.add(itemView);
        }
    }
}
