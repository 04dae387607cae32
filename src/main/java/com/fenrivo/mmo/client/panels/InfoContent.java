/*
 * Holds the player info tab's text, split into pages. The public constructor requests the hero's
 * stats. show registers for the answer, pages the stored text and draws the current page. hide
 * unregisters, and each answer replaces the text, redrawing only while the tab is visible.
 * Subclasses change the caption, the packet type, the paging and how a page is drawn by overriding
 * register, onReceivePacket, splitPages and showPage.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Player info tab: asks for the hero's stats with PacketGetPlayerStats and shows the text of the
 * PacketInformations answer, wrapped and paged. QuestLogContent pages its log the same way.
 */
public class InfoContent extends PageTabContent implements PacketListener {

    protected final EntityViewListener entityViewListener;
    private final String captionKey;
    private String text = "";

    public InfoContent(GameContext ctx, EntityViewListener entityViewListener) {
        // Only this public constructor sends the stats request; the package-private one sends
        // nothing, so a subclass sends its own request.
        this(ctx, entityViewListener, "info");
        entityViewListener.sendPacket(new MMONetwork.PacketGetPlayerStats(entityViewListener.getHero().getUId()));
    }

    InfoContent(GameContext ctx, EntityViewListener entityViewListener, String captionKey) {
        super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
                new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.entityViewListener = entityViewListener;
        this.captionKey = captionKey;
    }

    @Override
    public void show(int slotSize, int margin) {
        // Registering on every show pairs with the unregister in hide, so packets reach this tab
        // only while it is shown.
        register();
        this.slotSize = slotSize;
        this.margin = margin;
        addFrame();
        addCaption(ctx.getNotificationsManager().getString(captionKey));
        ArrayList<String> pages = splitPages(text);
        // pagesCount is the last page index, so three pages give 2.
        pagesCount = pages.size() - 1;
        // A page kept from an earlier show stays if it is still in range; page 4 of text that now
        // has two pages resets to 0.
        if (page > pagesCount) {
            page = 0;
        }
        super.show(slotSize, margin);
        showPage(pages.get(page));
        if (captionKey.equals("info")) {
            // The settings window; of the back windows only MMORTS's has a tab for it.
            TextButton settings = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(
                    ctx.getNotificationsManager().getString("settings"), slotSize / 4, 0xffffffff, ClientGS.settings.DEFAULT_BOLD_FONT));
            settings.getSpriteModel().setRequestedSize(new V2d(slotSize * 2, slotSize / 2));
            // The button sits 2.9 slots below the centre in portrait and 1.6 in landscape.
            settings.setPosition(new V2d(0, -slotSize * (isVertical() ? 2.9 : 1.6)));
            settings.setOnClickListener(() -> {
                entityViewListener.closeForeground();
                ctx.getGameListener().openSettingsWindow();
                // Returning true consumes the tap, so it goes no further.
                return true;
            });
            frame.add(settings);
        }
    }

    void register() {
        // Only PacketInformations is listened for; subclasses register their own packet type
        // instead.
        entityViewListener.registerPacketListener(MMONetwork.PacketInformations.class, this);
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void onReceivePacket(Object packet) {
        if (packet instanceof MMONetwork.PacketInformations) {
            setText(((MMONetwork.PacketInformations) packet).txt);
        }
    }

    void setText(String text) {
        // A null text is stored as an empty one, so a later split still has a string to work on.
        this.text = text != null ? text : "";
        // While hidden, the new text is only stored and is paged at the next show.
        if (isVisible()) {
            refresh();
        }
    }

    /**
     * Characters a line, halved for wide (e.g. CJK) characters.
     */
    int wrapWidth(String text) {
        int width = isVertical() ? 32 : 64;
        return ClientHelper.wideCharacters(text) ? width / 2 : width;
    }

    /**
     * Never empty, so page 0 always exists.
     */
    ArrayList<String> splitPages(String text) {
        // A page holds 16 wrapped lines in portrait and 9 in landscape.
        return splitLines(ClientHelper.wrapText(wrapWidth(text), text), isVertical() ? 16 : 9);
    }

    /**
     * Groups the lines of text into pages of linesPerPage lines.
     */
    static ArrayList<String> splitLines(String text, int linesPerPage) {
        ArrayList<String> pages = new ArrayList<>();
        String[] lines = text.split("\n");
        // The last page takes whatever lines are left: 20 lines at 9 a page give pages of 9, 9 and
        // 2.
        for (int i = 0; i < lines.length; i += linesPerPage) {
            pages.add(String.join("\n", Arrays.copyOfRange(lines, i, Math.min(i + linesPerPage, lines.length))));
        }
        return pages;
    }

    /**
     * The page text, its first line at the top left of the frame.
     */
    void showPage(String pageText) {
        V2d pos = isVertical() ? new V2d(-slotSize * 2.2, slotSize * 2.5) : new V2d(-slotSize * 3.7, slotSize * 1.3);
        frame.add(new TextLabel(ctx, new TextInfo(pageText, slotSize / 4, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_FONT), pos));
    }
}
