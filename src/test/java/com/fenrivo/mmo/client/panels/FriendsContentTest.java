/*
 * Checks that a FriendsContent opened for one view type requests its own list, listens only for
 * its matching packet, and lists only those names. Switching to clan members with refresh reads
 * the static clanInfo, and allies that arrive while another view is shown are not listed.
 * Headless.receive returning false shows that no listener was registered for a packet class.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class FriendsContentTest {

    private static int lastRequest(Headless h) {
        // Reads the request type of the latest packet sent, which must be a PacketRequestInfo.
        return ((MMONetwork.PacketRequestInfo) h.sent.get(h.sent.size() - 1)).requestType;
    }

    @Test
    void eachViewListsOnlyItsOwnNames() {
        Headless h = new Headless();
        ArrayList<String> names = new ArrayList<>(List.of("a", "b", "c", "d", "e", "f", "g", "h", "i"));
        ArrayList<String> allies = new ArrayList<>(List.of("wolves"));

        FriendsContent friends = new FriendsContent(h.ctx, h.scenario, ViewType.FRIENDS);
        assertEquals(RequestType.GET_FRIENDS.ordinal(), lastRequest(h));
        friends.show(100, 100);
        h.receive(new MMONetwork.PacketFriends(names));
        assertEquals(names, friends.listedNames());
        // nine names at eight a page
        assertEquals(1, friends.pagesCount);
        // The friends view has no listener for clan allies, so receive reports false.
        assertFalse(h.receive(new MMONetwork.PacketClanAllies(allies)));
        friends.hide();

        FriendsContent clan = new FriendsContent(h.ctx, h.scenario, ViewType.CLAN_ALLIES);
        assertEquals(RequestType.GET_CLAN.ordinal(), lastRequest(h));
        clan.show(100, 100);
        assertFalse(h.receive(new MMONetwork.PacketFriends(names)));
        h.receive(new MMONetwork.PacketClanAllies(allies));
        assertEquals(allies, clan.listedNames());

        // no clan yet: the members view lists nothing, ClanContent offers to create one
        clan.refresh(ViewType.CLAN_MEMBERS);
        assertNull(clan.listedNames());
        // clanInfo is static and shared by every FriendsContent, so the test fills it here and
        // empties it again at the end.
        FriendsContent.clanInfo.members = new ArrayList<>(List.of("alice", "bob"));
        FriendsContent.clanInfo.ranks = new ArrayList<>(List.of(0, 2));
        clan.refresh(ViewType.CLAN_MEMBERS);
        assertEquals(List.of("alice", "bob"), clan.listedNames());
        // A name that is not among the members has rank -1.
        assertEquals(-1, FriendsContent.clanInfo.getClanRank("carol"));

        // allies answering after the player left the allies view are dropped
        h.receive(new MMONetwork.PacketClanAllies(new ArrayList<>(List.of("bears"))));
        clan.refresh(ViewType.CLAN_ALLIES);
        // Back on the allies view, the earlier list is shown, not bears.
        assertEquals(allies, clan.listedNames());
        FriendsContent.clanInfo.members = new ArrayList<>();
    }
}
