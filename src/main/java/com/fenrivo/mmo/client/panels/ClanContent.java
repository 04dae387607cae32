/*
 * Builds the clan panel on top of the friends panel. When the player has a clan, or always on
 * MMORTS, it shows tabs for members, info, buildings and allies. When not, it shows a create
 * button that leads through a two-step name prompt. The build view lays out one page of
 * server-supplied building ids as a grid, using the column and row cursor shared with
 * addBuildButton. The info view shows a gold counter, message, gold and announcement buttons, and
 * an announcement label. onReceivePacket stores incoming clan data in clanInfo and fills those
 * widgets only if the info view has already created them.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class ClanContent extends FriendsContent {
    private final EntityViewListener entityViewListener;
    private TextLabel announcementLabel;
    /**
     * Grid cursor used by addBuildButton; show resets both to 0 before each build layout, and
     * addBuildButton wraps column back to 0 while advancing row.
     */
    private int column = 0;
    private int row = 0;
    /**
     * Building type ids from the last PacketAvailableBuildings; null until that packet arrives, in
     * which case the build view adds no buttons.
     */
    private ArrayList<Integer> buildings;
    /**
     * Created only while laying out the info view, so it stays null until then and onReceivePacket
     * must check it.
     */
    private GoldCounter clanGold;

    public ClanContent(GameContext ctx, EntityViewListener entityViewListener) {
        // MMORTS opens on the build view, other modes on the member list.
        super(ctx, entityViewListener, GS.isMMORTS() ? ViewType.BUILD : ViewType.CLAN_MEMBERS);
        this.entityViewListener = entityViewListener;
    }

    @Override
    public void show(final int slotSize, int margin) {
        super.show(slotSize, margin);
        caption.setText(ctx.getNotificationsManager().getString("clan"));
        V2d pos = frame.getSpriteModel().getPosition().toV2d();

        // Vertical screens put the buttons 2.3 slots below the frame position instead of 1; for
        // example, slotSize 100 and y 200 give 430 or 300.
        int buttonsY = isVertical() ?
                (int) (pos.getY() + slotSize * 2.3) : (int) (pos.getY() + slotSize);
        // MMORTS skips the clan-existence check, so it never reaches the create-clan branch.
        if (GS.isMMORTS() || clanInfo.exists()) {
            if (!GS.isMMORTS()) {
                updateClanName(clanInfo.shortName, clanInfo.fullName);
                // Clearing first keeps repeated calls to show from stacking duplicate tabs;
                // listeners are then attached by index, 0 members, 1 info, 2 build, 3 allies.
                tabButtons.clear();
                for (int i = 0; i < 4; i++) {
                    addClanTab(i, i, pos, buttonsY);
                }
                tabButtons.get(0).setOnClickListener(() -> {
                    refresh(ViewType.CLAN_MEMBERS);
                    return true;
                });

                tabButtons.get(3).setOnClickListener(() -> {
                    // The old allies list is emptied before switching, so stale entries are not
                    // shown while the request below is pending.
                    friends.clear();
                    refresh(ViewType.CLAN_ALLIES);
                    entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_CLAN_ALLIES.ordinal()));
                    return true;
                });
                tabButtons.get(1).setOnClickListener(() -> {
                    refresh(ViewType.CLAN_INFO);
                    // The reply is handled in onReceivePacket, which fills announcementLabel only
                    // once this view has created it.
                    entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_CLAN_ANNOUNCEMENT.ordinal()));
                    return true;
                });
                tabButtons.get(2).setOnClickListener(() -> {
                    // Switching to buildings always starts from the first page.
                    page = 0;
                    refresh(ViewType.BUILD);
                    return true;
                });
            }


            if (viewType == ViewType.BUILD) {
                column = 0;
                row = 0;
                if (buildings != null) {

                    // Buildings per page: MMORTS shows 16 on vertical and 10 on horizontal
                    // screens; other modes show 12.
                    int limit =
                            GS.isMMORTS() ?
                                    isVertical() ? 16 : 10 :
                                    12;
                    // pagesCount holds the last page index, not a count: 25 buildings at 12 per
                    // page give ceil(2.08) = 3, minus 1 = 2. An empty list gives -1.
                    pagesCount = (int) Math.ceil((float) buildings.size() / limit) - 1;
                    for (int i = 0; i < limit; i++) {
                        // Page 2 at 12 per page covers indexes 24 to 35; with 25 buildings the
                        // loop adds index 24 and then breaks.
                        int index = page * limit + i;
                        if (index >= buildings.size()) {
                            break;
                        }
                        int buildType = buildings.get(index);
                        // Icon ids are keyed by the building type as a string; -1 tells
                        // addBuildButton to fall back to the entity texture.
                        if (ClientGS.settings.BUILDINGS_ICONS.containsKey(String.valueOf(buildType))) {
                            addBuildButton(buildType, ClientGS.settings.BUILDINGS_ICONS.get(String.valueOf(buildType)));
                        } else {
                            addBuildButton(buildType, -1);
                        }
                    }
                }
                updatePageButtons();
            } else if (viewType == ViewType.CLAN_INFO) {
                // The three buttons sit 0.8 slots apart, centred on the frame x and 1.4 slots
                // above buttonsY; Omega draws them from a different texture pack.
                Button clanMessageButton = new Button(ctx,
                        GS.isOmega() ?
                                new TextureInfo(CommonPack.CONTEXT_BUTTONS, 10) :
                                new TextureInfo(CommonPack.UI_CONTROLLS, 19),
                        new V2d((int) (pos.getX() - slotSize * 0.8), buttonsY - slotSize * 1.4));
                Button addGoldButton = new Button(ctx,
                        GS.isOmega() ?
                                new TextureInfo(CommonPack.CONTEXT_BUTTONS, 14) :
                                new TextureInfo(CommonPack.UI_CONTROLLS, 20),
                        new V2d(pos.getX(), buttonsY - slotSize * 1.4));

                Button announcementButton = new Button(ctx,
                        GS.isOmega() ?
                                new TextureInfo(CommonPack.CONTEXT_BUTTONS, 23) :
                                new TextureInfo(CommonPack.UI_CONTROLLS, 21),
                        new V2d((int) (pos.getX() + slotSize * 0.8), buttonsY - slotSize * 1.4));


                // The counter starts from the stored clan gold, and its size is 0.35 slots on
                // Omega and 0.7 otherwise.
                clanGold = new GoldCounter(ctx, clanInfo.getGold(), (int) (slotSize * (GS.isOmega() ? 0.35 : 0.7)), false, GS.isOmega() ? FontType.OMEGA : FontType.BLACK);
                clanGold.setPosition(new V2d(pos.getX() - slotSize * 0.6, buttonsY - slotSize * 0.7));

                clanMessageButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8)));
                addGoldButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8)));
                announcementButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8)));

                add(clanGold);
                add(addGoldButton);
                add(clanMessageButton);
                int rank = clanInfo.getClanRank(entityViewListener.getHero().getUId());
                // A rank of -1 short-circuits before the rank lookup. The announcement button gets
                // its listener below but is only added when the rank's privileges include
                // "announce".
                if (rank != -1 && ClientGS.settings.CLAN_RANKS.get(rank).getPrivileges().contains("announce")) {
                    add(announcementButton);
                }

                // The label starts empty and is filled when a PacketInformations arrives.
                TextInfo textInfo = new TextInfo("", (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
                announcementLabel = new TextLabel(ctx, textInfo, new V2d(getScreenSize().getX() / 2f - slotSize * (isVertical() ? 2 : 3.4), buttonsY - slotSize * 2));
                add(announcementLabel);

                clanMessageButton.setOnClickListener(() -> {
                    ctx.getGameListener().showTextInput(TextInputType.TEXT, text -> {
                        // Clan messages go out as a chat command prefixed with "/cmsg ".
                        entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/cmsg " + text));
                    }, "", "");
                    return true;
                });

                announcementButton.setOnClickListener(() -> {
                    ctx.getGameListener().showTextInput(TextInputType.UNLIMITED_TEXT, text -> {
                        // Announcements use unlimited-length input and are sent as a chat command
                        // prefixed with "/anno ".
                        entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/anno " + text));
                    }, "", "");
                    return true;
                });

                addGoldButton.setOnClickListener(() -> {
                    String message = ctx.getNotificationsManager().getString("add_gold") + " ";
                    ctx.getGameListener().showTextInput(TextInputType.NUMBER,
                            text -> {
                                // Input that does not parse as a long, such as text or a value
                                // beyond the long range, is dropped and nothing is sent.
                                try {
                                    entityViewListener.sendPacket(new MMONetwork.PacketClanGoldAddV2(Long.parseLong(text)));
                                } catch (NumberFormatException ignored) {
                                }
                            },
                            message, "");
                    return true;
                });
                // The info view has no pages, so paging is reset before the page buttons are
                // updated.
                pagesCount = 0;
                page = 0;
                updatePageButtons();
            }


        } else {
            // The label is black on Omega and white otherwise.
            TextButton clanCreateButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString("create"), (int) (slotSize / 3.5), GS.isOmega() ? 0xFF000000 : 0xFFFFFFFF, ClientGS.settings.DEFAULT_BOLD_FONT));
            clanCreateButton.setSize(new V2d(slotSize * 1.5, slotSize / 2.5));
            clanCreateButton.setPosition(new V2d(pos.getX(), buttonsY));
            add(clanCreateButton);
            clanCreateButton.setOnClickListener(() -> {
                // The level is checked at click time, so the button is shown even to players below
                // the minimum.
                if (entityViewListener.getLevel() >= ClientGS.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE) {
                    askForShortClanName();
                } else {
                    // The "%1" placeholder in the localized message is replaced with the required
                    // level.
                    String txt = ctx.getNotificationsManager().getString("create_clan_level_limit").replace("%1", String.valueOf(ClientGS.settings.MINIMUM_LEVEL_FOR_CLAN_CREATE));
                    ctx.getNotificationsManager().showNotification(txt, ClientGS.NOTIFICATION_LONG_TIME);
                }
                return true;
            });
        }

    }

    /**
     * Places one building button at the current grid cursor, adds it to the window layer and to
     * icons, and makes a click send PacketNewClanBuildingInfo for the building. It then advances
     * column and row.
     */
    private void addBuildButton(final int itemId, int textureId) {
        V2d vs = getScreenSize();
        boolean vertical = vs.getX() < vs.getY();

        int buttonSize = (int) (slotSize * 0.6);
        V2d pos;
        // A textureId of -1 means no clan building icon exists, so the entity texture for itemId
        // is used instead.
        TextureInfo textureInfo = textureId == -1 ? ctx.getEntityViewMaker().getTexture(itemId) : new TextureInfo(CommonPack.CLAN_BUILDINGS, textureId);

        if (GS.isMMORTS()) {
            // MMORTS starts 3 or 9 button widths left of centre, steps 2 button widths per column
            // and moves up 4 button heights per row. For example, width 1000, buttonSize 60,
            // horizontal, column 2 gives 500 - 540 + 240 = 200.
            pos = new V2d(vs.getX() / 2 - (vertical ? 3 : 9) * buttonSize + column * buttonSize * 2,
                    (int) (vs.getY() - margin + buttonSize * 1.5 - row * 4 * buttonSize));
        } else {
            // Other modes step rows upward by 1.8 button sizes on Omega and 2 otherwise.
            pos = new V2d(vs.getX() / 2 +
                    (int) (vertical ? -slotSize * 1.2 : -slotSize * 3) +
                    column * buttonSize * 2, vs.getY() - margin - buttonSize * 3.5 - row * (GS.isOmega() ? 1.8 : 2) * buttonSize);
        }
        Button buildButton = new Button(ctx, textureInfo, pos);
        if (GS.isMMORTS()) {
            if (textureId == -1) {
                // On MMORTS the fallback entity texture is shown at the last frame of its pack.
                textureInfo.setPosition(textureInfo.getPack().getLength() - 1);
            }
            // The scale divisor depends on the pack frame width, so wide packs shrink more; for
            // example, buttonSize 60 with width 120 divides by 60, giving scale 1.
            if (textureInfo.getPack().getSize().getX() > 100) {
                buildButton.getSpriteModel().scale(buttonSize / (float) 60);
            } else if (textureInfo.getPack().getSize().getX() > 90) {
                buildButton.getSpriteModel().scale(buttonSize / (float) 45);
            } else {
                buildButton.getSpriteModel().scale(buttonSize / (float) 30);
            }
        } else {
            buildButton.getSpriteModel().setRequestedSize(new V2d(buttonSize * 2));
        }
        ctx.getLayerManager().getWindowLayer().addPlayable(buildButton);

        icons.add(buildButton);
        buildButton.setOnClickListener(() -> {
            entityViewListener.sendPacket(new MMONetwork.PacketNewClanBuildingInfo(itemId));
            return true;
        });
        column++;
        if (GS.isMMORTS()) {
            // && binds tighter than ||, so rows wrap at 4 on vertical and 10 on horizontal
            // screens. With 16 and 10 per page, that gives 4 rows of 4 or a single row of 10.
            if ((column == 4 && vertical) || column == 10 && !vertical) {
                column = 0;
                row++;
            }
        } else {
            // Other modes wrap at 3 or 6 columns, so a page of 12 fills 4 rows vertically or 2
            // rows horizontally.
            if ((column == 3 && vertical) || column == 6 && !vertical) {
                column = 0;
                row++;
            }
        }
    }

    @Override
    public void onReceivePacket(Object object) {
        // The friends panel handles the packet first; the clan-specific cases below add to that.
        super.onReceivePacket(object);
        if (object instanceof MMONetwork.PacketClanGold) {
            MMONetwork.PacketClanGold pkt = (MMONetwork.PacketClanGold) object;
            // Gold is stored even when no counter exists, so the next info view starts with the
            // current amount.
            clanInfo.gold = pkt.gold;
            if (clanGold != null) {
                clanGold.setNumber(pkt.gold);
            }
            L.d(" clan gold " + pkt.gold);
        } else if (object instanceof MMONetwork.PacketClanMembers) {
            MMONetwork.PacketClanMembers pkt = (MMONetwork.PacketClanMembers) object;
            clanInfo.members = pkt.members;
            clanInfo.ranks = pkt.ranks;
            // Member and building updates redraw only while the panel is visible; otherwise the
            // data waits in fields for the next show.
            if (isVisible()) {
                refresh();
            }
            L.d(" PacketClanMembers");
        } else if (object instanceof MMONetwork.PacketClanFullName) {
            MMONetwork.PacketClanFullName pkt = (MMONetwork.PacketClanFullName) object;
            clanInfo.shortName = pkt.clanName;
            clanInfo.fullName = pkt.fullName;
            updateClanName(pkt.clanName, pkt.fullName);
            L.d(" PacketClanFullName");
        } else if (object instanceof MMONetwork.PacketInformations) {
            MMONetwork.PacketInformations pkt = (MMONetwork.PacketInformations) object;
            // Announcement text that arrives before the info view has built its label is
            // discarded.
            if (announcementLabel != null) {
                announcementLabel.setText(pkt.txt);
                // The wrapped text set here replaces the unwrapped text set just above.
                setAnnouncementTxt(pkt.txt);
            }
        } else if (object instanceof MMONetwork.PacketAvailableBuildings) {
            buildings = ((MMONetwork.PacketAvailableBuildings) object).buildings;
            if (isVisible()) {
                refresh();
            }
        }
    }

    private void setAnnouncementTxt(String text) {
        // Lines wrap at 40 characters on vertical screens and 80 on horizontal ones.
        text = ClientHelper.wrapText(isVertical() ? 40 : 80, text);
        announcementLabel.setText(text);
    }

    private void updateClanName(String clanName, String fullName) {
        // The caption reads as the localized clan word, then the short name in brackets, then the
        // full name.
        caption.setText(ctx.getNotificationsManager().getString("clan") + " [" + clanName + "] " + fullName);
    }

    /**
     * Two-step prompt: a short name longer than 4 characters reopens this prompt recursively.
     * Otherwise the full name is asked for and both names are sent in PacketClanCreate; the full
     * name is not checked here.
     */
    private void askForShortClanName() {
        ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("enter_clan_short_name"), ClientGS.NOTIFICATION_LONG_TIME);
        String caption = ctx.getNotificationsManager().getString("short_clan_name");
        ctx.getGameListener().showTextInput(TextInputType.TEXT, name -> {
            if (name.length() > 4) {
                askForShortClanName();
            } else {
                ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("enter_clan_full_name"), ClientGS.NOTIFICATION_LONG_TIME);
                String captionFull = ctx.getNotificationsManager().getString("clan_full_name");
                ctx.getGameListener().showTextInput(TextInputType.TEXT, fullName -> {
                    entityViewListener.sendPacket(new MMONetwork.PacketClanCreate(name, fullName));
                }, captionFull, "");
            }
        }, caption, "");
    }


}
