package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

/**
 * Paged name list: friends (PacketFriends), clan members with their rank (PacketClanMembers) or
 * clan allies (PacketClanAllies). ClanContent extends it for the clan tabs and draws the build and
 * info views itself. The friends view asks for GET_FRIENDS when built, the clan views for GET_CLAN,
 * which the server answers with the clan name, members, gold and available buildings.
 */
public class FriendsContent extends PageTabContent implements PacketListener {

    private static final int NAMES_PER_PAGE = 8;

    /**
     * Outlives the tab, which is built again on every tab click, so the clan shows at once and the
     * GET_CLAN answer brings it up to date.
     */
    protected static final ClanInfo clanInfo = new ClanInfo();

    private final EntityViewListener entityViewListener;
    protected final ArrayList<Button> tabButtons = new ArrayList<>();
    /**
     * The names of the friends view, or the allies in the CLAN_ALLIES view.
     */
    protected ArrayList<String> friends = new ArrayList<>();
    protected ViewType viewType;

    /**
     * The hero's clan. members and ranks run in step; a rank indexes settings.CLAN_RANKS.
     */
    static class ClanInfo {
        String shortName;
        String fullName;
        long gold;
        ArrayList<String> members = new ArrayList<>();
        ArrayList<Integer> ranks = new ArrayList<>();

        /**
         * The hero has a clan once the server lists a member; an empty list means no clan.
         */
        boolean exists() {
            return members != null && !members.isEmpty();
        }

        long getGold() {
            return gold;
        }

        /**
         * The rank of the member uid, or -1 when uid is not a member.
         */
        int getClanRank(String uid) {
            int i = members.indexOf(uid);
            return i == -1 || i >= ranks.size() ? -1 : ranks.get(i);
        }
    }

    public FriendsContent(GameContext ctx, EntityViewListener entityViewListener, ViewType viewType) {
        super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
                new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.entityViewListener = entityViewListener;
        this.viewType = viewType;
        RequestType request = viewType == ViewType.FRIENDS ? RequestType.GET_FRIENDS : RequestType.GET_CLAN;
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(request.ordinal()));
    }

    @Override
    public void show(int slotSize, int margin) {
        if (viewType == ViewType.FRIENDS) {
            entityViewListener.registerPacketListener(MMONetwork.PacketFriends.class, this);
        } else {
            // ClanContent handles all but the allies.
            entityViewListener.registerPacketListener(MMONetwork.PacketClanAllies.class, this);
            entityViewListener.registerPacketListener(MMONetwork.PacketClanMembers.class, this);
            entityViewListener.registerPacketListener(MMONetwork.PacketClanFullName.class, this);
            entityViewListener.registerPacketListener(MMONetwork.PacketClanGold.class, this);
            entityViewListener.registerPacketListener(MMONetwork.PacketInformations.class, this);
            entityViewListener.registerPacketListener(MMONetwork.PacketAvailableBuildings.class, this);
        }
        this.slotSize = slotSize;
        this.margin = margin;
        addFrame();
        addCaption(ctx.getNotificationsManager().getString(viewType == ViewType.FRIENDS ? "friends" : "clan"));
        ArrayList<String> names = listedNames();
        if (names != null) {
            pagesCount = BackpackContent.lastPage(names.size(), NAMES_PER_PAGE);
            if (page > pagesCount) {
                page = 0;
            }
        }
        super.show(slotSize, margin);
        if (names != null) {
            showNames(names);
        }
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
    }

    /**
     * The names of the current view: friends or allies, the members of an existing clan, and none
     * for the views ClanContent draws.
     */
    ArrayList<String> listedNames() {
        switch (viewType) {
            case FRIENDS:
            case CLAN_ALLIES:
                return friends;
            case CLAN_MEMBERS:
                return clanInfo.exists() ? clanInfo.members : null;
            default:
                return null;
        }
    }

    /**
     * One row a name, one column in portrait and two in landscape. A member row starts with its
     * rank; clicking it asks the server to move the member to the next rank of CLAN_RANKS.
     */
    private void showNames(ArrayList<String> names) {
        for (int i = 0; i < NAMES_PER_PAGE && page * NAMES_PER_PAGE + i < names.size(); i++) {
            String name = names.get(page * NAMES_PER_PAGE + i);
            V2d pos = isVertical() ? new V2d(-slotSize * 2.0, slotSize * (1.6 - 0.55 * i))
                    : new V2d(slotSize * (i < 4 ? -3.3 : 0.3), slotSize * (0.35 - 0.5 * (i % 4)));
            V2d iconSize = new V2d((int) (slotSize * 0.4));
            if (viewType == ViewType.CLAN_MEMBERS) {
                int rank = clanInfo.getClanRank(name);
                Button rankButton = new Button(ctx, new TextureInfo(CommonPack.RANKS, Math.max(rank, 0)), pos);
                rankButton.setSize(iconSize);
                rankButton.setOnClickListener(() -> {
                    int next = (rank + 1) % ClientGS.settings.CLAN_RANKS.size();
                    entityViewListener.sendPacket(new MMONetwork.PacketClanMemberRankChange(name, next));
                    return true;
                });
                frame.add(rankButton);
            } else {
                frame.add(new Icon(ctx, new TextureInfo(CommonPack.LIST_ICONS, viewType == ViewType.FRIENDS ? 0 : 1), pos, iconSize));
            }
            TextInfo ti = new TextInfo(name, slotSize / 4, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT,
                    TextAlign.LEFT, 0, true);
            frame.add(new TextLabel(ctx, ti, V2d.add(pos, new V2d((int) (slotSize * 0.4), 0))));
        }
    }

    /**
     * Switches the view and rebuilds the tab.
     */
    protected void refresh(ViewType viewType) {
        this.viewType = viewType;
        refresh();
    }

    /**
     * A clan tab button in the row at buttonsY, centred on the frame.
     */
    protected void addClanTab(int index, int texture, V2d framePos, int buttonsY) {
        Button tab = new Button(ctx, new TextureInfo(CommonPack.CLAN_TABS, texture));
        tab.setSize(new V2d((int) (slotSize * 0.8), (int) (slotSize * 0.5)));
        tab.setPosition(new V2d((int) (framePos.getX() + slotSize * 0.9 * (index - 1.5)), buttonsY));
        tabButtons.add(tab);
        add(tab);
    }

    @Override
    public void onReceivePacket(Object packet) {
        // Friends and allies share the list, so each only lands in its own view.
        if (packet instanceof MMONetwork.PacketFriends) {
            if (viewType == ViewType.FRIENDS) {
                friends = ((MMONetwork.PacketFriends) packet).friends;
                if (isVisible()) {
                    refresh();
                }
            }
        } else if (packet instanceof MMONetwork.PacketClanAllies) {
            if (viewType == ViewType.CLAN_ALLIES) {
                friends = ((MMONetwork.PacketClanAllies) packet).allies;
                if (isVisible()) {
                    refresh();
                }
            }
        }
    }
}
