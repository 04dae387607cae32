/*
 * Shows the end-of-match popup: a frame on the popup layer with the winning side, one tile per
 * entry of the players list, a countdown label, a play-time label and a close button. The
 * constructor tells the scenario the window opened, builds everything in display(), then starts
 * the countdown from stats entry 0. updateLabel queues a tick event through the task executor, and
 * onEvent answers each tick by calling updateLabel again until the count drops below zero. close()
 * and the close button report back through the window listener.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;

public class GameOverWindow implements Window, EventReceiver {

    private final GameContext ctx;
    private final UIWindowListener windowListener;
    /**
     * Compared against token 3 of each player entry, and used to build the race_ key for the
     * winners heading.
     */
    private final String win;
    private final ArrayList<String> players;
    /**
     * Entry 0 is the countdown start in seconds and entry 1 the play time passed to
     * TextUtil.secondsToText, so both must be present.
     */
    private final ArrayList<Integer> stats;
    /**
     * Used as a factory: display() calls create() once per player and casts the result to Unit.
     */
    private final EntityView skeletonEntity;
    private int seconds;

    public GameOverWindow(GameContext ctx, Scenario windowListener, String win, ArrayList<Integer> stats, ArrayList<String> players, EntityView skeletonEntity) {
        this.ctx = ctx;
        this.windowListener = windowListener;
        this.win = win;
        this.players = players;
        this.stats = stats;
        this.skeletonEntity = skeletonEntity;
        windowListener.onWindowOpened();
        // display() must run before updateLabel() because display() is what assigns restartLabel.
        display();
        // updateLabel decrements first, so a start value of 10 shows 9 at once and then counts
        // down once per second to 0.
        seconds = stats.get(0);
        updateLabel();
    }

    private void updateLabel() {
        seconds--;
        // When seconds goes negative no tick is queued, which ends the countdown loop.
        if(seconds>=0) {
            restartLabel.setText(ctx.getNotificationsManager().getString("reset").replaceAll("%1", String.valueOf(seconds)));
            ctx.getTaskExecutor().addTask(this, GameEvent.tickEvent, 1000);
        }
    }

    private void display(){
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        // The layout unit is a sixth of the shorter screen side, in integer math: on 1920x1080
        // iconY is 180, so the frame is 972 wide and 180*174/40 = 783 high.
        int shorterSide = screenSize.getX()>screenSize.getY()?screenSize.getY():screenSize.getX();
        int iconY = shorterSide/6;
        int iconX = iconY*216/40;

        Icon frame = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), center, new V2d(iconX, iconY*174/40));
        ctx.getLayerManager().getPopupLayer().addPlayable(frame);
        TextLabel label = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("winners")+": "+ctx.getNotificationsManager().getString("race_"+win).toUpperCase()+"!", iconY/5, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
        label.getSpriteModel().setPosition(new V2d(0, 1.9*iconY));
        TextLabel topPlayersLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("top_players")+":", iconY/7, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
        topPlayersLabel.getSpriteModel().setPosition(new V2d(0, 1.4*iconY));
        frame.add(label);
        frame.add(topPlayersLabel);
        int column = 0;
        int row = 0;
        for(String s : players) {
            // Entries are space-separated: token 0 is shown as the name, 1 as points and 2 as
            // kills, 3 is matched against win, and 4 holds '&'-separated parts for the unit
            // composition; fewer than five tokens throws.
            String[] tokens = s.split(" ");
            String winString = tokens[3];
            Button icon = new Button(ctx, new TextureInfo(CommonPack.ITEM_FRAME));
            // A unit is built only to resolve the STOP texture for this composition, and its packs
            // are loaded before the icon uses that texture.
            Unit u = (Unit) skeletonEntity.create();
            u.setComposition(new ArrayList<>(Arrays.asList(tokens[4].split("&"))));
            TextureInfo t = u.getTextureInfo(UnitStateDefinitions.STOP);
            for(Pack p : t.getPacks()) {
                ctx.getGameListener().loadEntityPack(u, p);
            }
            TextLabel playerNameText = new TextLabel(ctx, new TextInfo(tokens[0], iconY/8, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
            playerNameText.getSpriteModel().setPosition(new V2d(0, -iconY*0.3));
            TextLabel playerPointsText = new TextLabel(ctx, new TextInfo(tokens[1], iconY/8, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
            playerPointsText.getSpriteModel().setPosition(new V2d(iconY*0.25, iconY*0.35));
            TextLabel playerKillsText = new TextLabel(ctx, new TextInfo(tokens[2], iconY/8, -256, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
            playerKillsText.getSpriteModel().setPosition(new V2d(-iconY*0.25, iconY*0.35));
            Icon uIcon = new Icon(ctx, t);
            icon.add(uIcon);
            icon.add(playerNameText);
            icon.add(playerPointsText);
            if(winString.equals(win)) {
                Icon beer = new Icon(ctx, new TextureInfo(TexturePack.getTexture("items/beer")), new V2d(iconY*0.2, iconY*0.05));
                icon.add(beer);
            }
            // The kills text is attached only when the count is not the literal string 0.
            if(!tokens[2].equals("0"))icon.add(playerKillsText);
            frame.add(icon);
            uIcon.getSpriteModel().setRequestedSize(new V2d((int)(iconY*1.2)));
            icon.getSpriteModel().setRequestedSize(new V2d((int)(iconY*0.9)));

            // Five columns at -2 to +2 iconY, with rows stepping down by iconY from 0.6 iconY;
            // with iconY 180 the sixth player lands at (-360, -72).
            icon.setPosition(new V2d(-2*iconY + column*iconY, 0.6*iconY - iconY*row));
            column++;
            if(column==5) {
                row++;
                column = 0;
            }
        }
        Button closeBtn = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), new V2d(2.35*iconY, (int)(1.85*iconY)));
        closeBtn.setSize(new V2d((int)(iconY*0.5)));
        // Clears the whole popup layer, not just this frame, before closing.
        closeBtn.setOnClickListener(()->{
            ctx.getLayerManager().getPopupLayer().clear();
            close();
            return true;
        });
        frame.add(closeBtn);
        restartLabel = new TextLabel(ctx, new TextInfo("", iconY/6, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT));
        restartLabel.getSpriteModel().setPosition(new V2d(-2.44*iconY, -1.96*iconY));
        frame.add(restartLabel);
        TextLabel playTimeLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("play_time").replaceAll("%1", TextUtil.secondsToText(stats.get(1))), iconY/6, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.RIGHT));
        playTimeLabel.getSpriteModel().setPosition(new V2d(2.44*iconY, -1.96*iconY));
        frame.add(playTimeLabel);
    }

    @Override
    public void fling(V2d dir, V2d point) {

    }

    @Override
    public void close() {
        clear();
        // updateLabel() then queues no further tick
        seconds = 0;
        windowListener.onWindowClosed();
    }

    @Override
    public void refresh() {
        // display() adds a new frame to the popup layer and reassigns restartLabel, so later ticks
        // write to the new label.
        clear();
        display();
    }

    private void clear(){

    }

    TextLabel restartLabel;

    @Override
    public boolean onEvent(Event event){
        int type = event.getEventType();
        // tick event scheduled by updateLabel
        if(type==GameEvent.TICK){
            updateLabel();
            return true;
        }
        return false;
    }
}
