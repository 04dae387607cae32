/*
 * Base for panel contents on the window layer. It tracks every Playable it places there so that
 * hide can remove them all. It also places the frame and caption from the screen size, slot size
 * and margin. addFrame has to run before addCaption, because the caption reads the frame's
 * position. refresh rebuilds the panel by calling hide and then show with the stored sizes.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public abstract class TabContent {
	
	protected Icon frame;
	protected int slotSize, margin;
	TextLabel caption;
	/**
	 * Holds everything this panel has put on the window layer; add skips duplicates, so no
	 * playable is placed twice.
	 */
	final ArrayList<Playable> icons = new ArrayList<Playable>();
	final GameContext ctx;
	
	TabContent(final GameContext ctx){
		this.ctx = ctx;
	}
	public void show(final int slotSize, final int margin) {
		this.slotSize = slotSize;
		this.margin = margin;
		visible = true;
	}
	
	public void add(final Playable playable){
		if(!icons.contains(playable)){
			ctx.getLayerManager().getWindowLayer().addPlayable(playable);
			icons.add(playable);
		}
	}
	
	public void remove(final Playable playable){
		// Removes the playable from the layer only if this panel was tracking it.
		if(icons.remove(playable)){
			ctx.getLayerManager().getWindowLayer().remove(playable);
		}
	}
	
	private boolean visible;
	/**
	 * Takes every tracked playable off the layer and empties the list, so the next show starts
	 * from nothing.
	 */
	public void hide() {
		for(final Playable p : icons)
			ctx.getLayerManager().getWindowLayer().remove(p);
		icons.clear();
		visible = false;
	}
	
	boolean isVertical(){
		// Portrait only when width is below height; a square screen counts as horizontal.
		return getScreenSize().getX() < getScreenSize().getY();
	}
	
	V2d getScreenSize(){
		return ctx.getLayerManager().getScreenSize();
	}
	
	public void refresh(){
		hide();
		show(slotSize, margin);
	}
	
	/**
	 * Frame textures are scaled by slotSize/34 (MMORTS vertical) or slotSize/64 (other modes), so
	 * a 64-pixel slot gives scale 1 in the latter case. MMORTS horizontal instead requests an
	 * explicit 13.4 by 5 slot size.
	 */
	void addFrame(){
		final V2d ss = getScreenSize();
		if(GS.isMMORTS()){
			final Pack pack = isVertical() ? MMORTSPack.BACK : OmegaPack.BIG_FRAME_H;
			frame = new Icon(ctx, new TextureInfo(pack));
			if(isVertical()){
				frame.getSpriteModel().scale(slotSize / 34.0);
				frame.setPosition(new V2d(ss.getX() / 2, ss.getY() - margin - slotSize*3.12));
			}else{
				frame.setPosition(new V2d(ss.getX() / 2, ss.getY() - margin + slotSize*1.06));
				frame.getSpriteModel().setRequestedSize(new V2d(slotSize*13.4, slotSize*5));
			}
		}else{
			frame = new Icon(ctx, new TextureInfo(isVertical() ? OmegaPack.BIG_FRAME_V : OmegaPack.BIG_FRAME_H));
			frame.getSpriteModel().scale(slotSize / 64.0);
			frame.setPosition(new V2d(ss.getX() / 2, ss.getY() - margin - slotSize / 10.0 - slotSize*(isVertical() ? 3.25 : 1.95)));	
		}
		add(frame);
	}

	void addCaption(final String text) {
		final V2d pos = frame.getSpriteModel().getPosition().toV2d();
		final TextInfo ti = new TextInfo(text, (int) (slotSize* 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT);
		ti.setAlign(TextAlign.CENTER);
		int y;
		int x;
		if(GS.isMMORTS()){
			final V2d ss = getScreenSize();
			if(isVertical()){
				y = (int) (ss.getY() - margin + slotSize * 2.55);
				x = getScreenSize().getX() / 2;
			}else{
				y = (int) (ss.getY() - margin + slotSize * 3.35);
				x = getScreenSize().getX() / 2 + slotSize * 3;
			}
		}else{
			// Outside MMORTS the caption sits above the frame's center: 3 slots higher when
			// vertical (2.3 + 0.7) and 1.7 slots higher when horizontal.
			final double top = isVertical() ? pos.getY() + slotSize * 2.3 : pos.getY() + slotSize;
			y = (int) (top + slotSize*0.7);
			x = getScreenSize().getX() / 2;
		}
		add(caption = new TextLabel(ctx, ti, new V2d(x, y)));
	}

	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Default does nothing; a subclass overrides it to react to swipes.
	 */
	public void fling(V2d touch, V2d dir){
		
	}
}
