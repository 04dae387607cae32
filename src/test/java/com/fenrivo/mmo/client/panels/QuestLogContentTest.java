/*
 * Opens QuestLogContent through Headless, sends it a quest log, and checks that each quest becomes
 * a page. It also checks that an img:item_ tag shows as an ItemView carrying the item and the
 * count given in the tag.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QuestLogContentTest {

    /**
     * Collects only the ItemViews that are direct children of the frame, without descending into
     * their children.
     */
    private static ArrayList<ItemView> itemViews(QuestLogContent log) {
        ArrayList<ItemView> views = new ArrayList<>();
        for (Playable p : log.frame.getContainedPlayables()) {
            if (p instanceof ItemView) {
                views.add((ItemView) p);
            }
        }
        return views;
    }

    @Test
    void eachQuestIsAPageAndItsTagsBecomeItems() {
        Headless h = new Headless();
        Conversation.itemManager = new ClientItemManager();
        // Adds item 5, named Ring, from a tab-separated line and sets the manager statically on
        // Conversation; the log's tag refers to this item.
        Conversation.itemManager.addItem("5\tRing\t\t7");
        QuestLogContent log = new QuestLogContent(h.ctx, h.scenario, Conversation.itemManager);
        assertEquals(RequestType.GET_QUEST_LOG.ordinal(), ((MMONetwork.PacketRequestInfo) h.sent.get(0)).requestType);
        log.show(100, 100);
        // Two quests separated by blank lines: the first has no tag, so page 0 shows no ItemView,
        // and page 1 shows item_5 with count 2.
        h.receive(new MMONetwork.PacketQuestLog("Kill 3 wolves\n \n\nBring img:item_5:2\nto Ann"));
        assertEquals(1, log.pagesCount);
        assertEquals(0, itemViews(log).size());
        log.page = 1;
        log.refresh();
        assertEquals(1, itemViews(log).size());
        assertEquals(5, itemViews(log).get(0).getItem().getId());
        assertEquals(2, itemViews(log).get(0).getValue());
        // an empty log still has its one empty page
        assertEquals(1, QuestLogContent.splitQuests("\n\n").size());
    }
}
