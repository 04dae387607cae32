/*
 * Shows a gold amount as a clickable coin icon with a short label, such as 12k. Tapping either the
 * icon or the label shows the full amount as a notification. On Omega builds the icon, text size
 * and label offset differ from other builds.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

import java.text.DecimalFormat;

public class GoldCounter extends TextButton {

    /**
     * Groups thousands for the notification text, so 1234567 becomes 1,234,567 under a locale that
     * uses commas.
     */
    private final DecimalFormat formatter = new DecimalFormat("#,###");
    /**
     * Full amount kept for the notification, while the label may show a shortened form.
     */
    private long gold;

    public GoldCounter(GameContext ctx, long gold, int size, boolean bigAndCentered, FontType fontType) {
        super(ctx, createInfo(), new TextInfo(getNumber(gold), createTextSize(size, bigAndCentered), fontType.color, fontType.font,
                TextAlign.LEFT));
        this.gold = gold;
        // Centered labels sit half an icon above the icon's centre; otherwise the label starts to
        // the right of the icon, 0.6 icon sizes away on Omega and 0.5 elsewhere.
        label.getSpriteModel().getTextInfo().setAlign(bigAndCentered ? TextAlign.CENTER : TextAlign.LEFT);
        label.getSpriteModel().setPosition(bigAndCentered ? new V2d(0, -size / 2) : new V2d(size * (GS.isOmega() ? 0.6 : 0.5), 0));
        spriteModel.setRequestedSize(new V2d(size));
        setOnClickListener(this::defaultClick);
    }

    private static TextureInfo createInfo() {
        return GS.isOmega() ? new TextureInfo(CommonPack.UI_ICONS, 7) : new TextureInfo(CommonPack.ITEMS1, 2);
    }

    private static int createTextSize(int size, boolean bigAndCenter) {
        // Omega keeps the full size. Elsewhere a centered label uses a third of it and a side
        // label half, so size 60 gives text 20 or 30.
        return GS.isOmega() ? size : bigAndCenter ? size / 3 : size / 2;
    }

    public boolean defaultClick() {
        ctx.getNotificationsManager().showNotification(formatter.format(gold), ClientGS.NOTIFICATION_SHORT_TIME);
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Also sets the listener on the label, so a tap on the text acts like a tap on the icon.
        super.setOnClickListener(onClickListener);
        label.setOnClickListener(onClickListener);
    }

    public void setNumber(long gold) {
        this.gold = gold;
        label.setText(getNumber(gold));
    }

    /**
     * Values up to 10000 keep full digits, so 10000 shows as 10,000. Larger ones are divided by
     * 1000 with truncation: 12345 becomes 12k. A result still above 10000 is divided again:
     * 25000000 becomes 25000 and then 25m.
     */
    private static String getNumber(long gold) {
        Character c = null;
        if (gold > 10000) {
            gold /= 1000;
            c = 'k';
        }
        if (gold > 10000) {
            gold /= 1000;
            c = 'm';
        }
        return c != null ? String.valueOf(gold) + c : String.format("%,d", gold);
    }

}
