/*
 * Skills panel that asks the server for skill levels when built and draws one progress bar per
 * skill, a page at a time, inside the frame the base class builds. While shown it listens for the
 * skills-levels packet and stores the skill map and the next-level XP map; hide stops the
 * listening. show must build the frame and caption before showSkills runs, because the bar
 * positions are offsets from the frame's position. Page state and the page buttons come from
 * PageTabContent.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SkillsContent extends PageTabContent implements PacketListener{

	private final EntityViewListener entityViewListener;
	public SkillsContent(GameContext ctx, final EntityViewListener entityViewListener) {
		super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)), 
			new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
		this.entityViewListener = entityViewListener;
		// The skill list is requested only once, here; each reply is stored by onReceivePacket.
		entityViewListener.sendPacket(new MMONetwork.PacketGetSkills());
	}
	
	@Override
	public void hide() {
		super.hide();
		entityViewListener.unregisterPacketListener(this);
	}
	
	@Override
	public void show(int slotSize, int margin) {
		// The listener is registered on every show and removed on hide, so packets are handled
		// only while the panel is open.
		entityViewListener.registerPacketListener(MMONetwork.PacketSkillsLevels.class , this);
		this.slotSize = slotSize;
		this.margin = margin;
		addFrame();
		addCaption(ctx.getNotificationsManager().getString("skills"));
		super.show(slotSize, margin);
		// skills stays null until the first packet arrives; after that, later shows redraw from
		// the stored maps.
		if(skills != null)
			showSkills();
	}
	
	private void showSkills(){
		int elementsPerPage;
		if(GS.isMMORTS()){
			if(isVertical())
				elementsPerPage = 9;
			else
				elementsPerPage = 16;
		}else{
			if(isVertical())
				elementsPerPage = 7;
			else
				elementsPerPage = 8;
		}
		// pagesCount holds the last zero-based page index: 10 skills at 8 per page gives
		// ceil(1.25) - 1 = 1, and no skills gives -1.
		pagesCount = (int) (Math.ceil( (float)skills.size() / elementsPerPage) - 1);
		final V2d pos = frame.getSpriteModel().getPosition().toV2d();
		final Set<Integer> set = skills.keySet();
		// Pages follow the HashMap key order, which need not be sorted by skill id.
		final ArrayList<Integer> list = new ArrayList<Integer>(set);
		int col = 0;
		int row = 0;
		int pageRow = 0;
		// Starts at the first skill of the current page; page 1 at 8 per page starts at index 8.
		for(int i = page * elementsPerPage; i < list.size(); i++){
			final int skillId = list.get(i);
			final SkillLevel skill = skills.get(skillId);
			V2d p;
			if(isVertical()){
				p = new V2d(pos.getX() + ( GS.isFT() ? slotSize * 0.4 : 0), (int) (pos.getY() + slotSize * ( GS.isFT() ? 2.4 : 4 ) - slotSize * pageRow * ( GS.isFT() ? 0.8 : 1.1 )) );
			}else{
				// MMORTS lays out four columns 3 slots apart at -4.5, -1.5, 1.5 and 4.5 slots;
				// other modes use two columns at -1.8 and +1.8 slots.
				double x = GS.isMMORTS() && !isVertical() ? (-slotSize*4.5 + slotSize * col * 3) : slotSize * 1.8 * ( col == 0 ? -1 : 1 );
				p = new V2d(x + pos.getX() + (GS.isFT() ? slotSize / 2.0f : 0), pos.getY() + slotSize * 0.9 - slotSize * row * 0.8);
			}
			final ProgressBar progressBar = new ProgressBar(ctx, (int) (slotSize / 2.3), p, "bar");
			// The fill is the XP as a percent of the next-level XP, so 50 of 200 gives 25; the
			// label shows rounded values.
			progressBar.setProgress(skill.getXp() * 100 / nextLevelXp.get(skillId), ClientHelper.roundValue(skill.getXp()) + "/" + ClientHelper.roundValue(nextLevelXp.get(skillId)));
			final DecimalFormat format = new DecimalFormat("#,###");
			// A tap shows the exact values with thousands separators, so 12345 reads as 12,345.
			progressBar.setOnClickListener(() -> {
				ctx.getNotificationsManager().showNotification(format.format(skill.getXp()) + " / " + format.format(nextLevelXp.get(skillId)), ClientGS.NOTIFICATION_SHORT_TIME);
				return true;
			});
			// FT shows a skill icon with its level to the left of the bar; other modes put a "name
			// (level)" label above it.
			if(GS.isFT()){
				final Icon icon = new Icon(ctx, new TextureInfo(CommonPack.SKILLS_ICONS, skillId), new V2d(-slotSize * 2.3 * 0.8, 0));
				icon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8)));
				progressBar.add(icon);
				icon.add(new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(0, -slotSize / 4), skill.getLevel(), FontType.BLACK, UIHelper.getIconSize().getX() / 2, TextAlign.CENTER));
			}else{
				final TextInfo ti = new TextInfo(ctx.getNotificationsManager().getString("skill_"+skillId) + " (" + skill.getLevel() +")", slotSize / 4, -1);
				ti.setAlign(TextAlign.CENTER);
				progressBar.add(new TextLabel(ctx, ti, new V2d(0, slotSize * (GS.isMMORTS() ? 0.5 : 0.6))));
			}
			add(progressBar);
			pageRow++;
			col++;
			// wrap to the next grid row after 4 (MMORTS) or 2 columns
			if(col == (GS.isMMORTS() ? 4 : 2)){
				row++;
				col = 0;
			}
			// pageRow counts the bars drawn, so the loop stops after one page.
			if(pageRow == elementsPerPage)
				break;
		}
	}

	private HashMap<Integer, SkillLevel> skills;
	/**
	 * Keyed by the same skill ids as skills; each value is the bar's maximum and the divisor for
	 * its percent.
	 */
	private HashMap<Integer, Integer> nextLevelXp;
	@Override
	public void onReceivePacket(Object o) {
		if(o instanceof MMONetwork.PacketSkillsLevels){
			MMONetwork.PacketSkillsLevels p = (MMONetwork.PacketSkillsLevels) o;
			this.skills = p.skills;
			this.nextLevelXp = p.nextLevelXp;
			// While hidden, the data is only stored; the next show draws it.
			if(isVisible()){
				showSkills();
				updatePageButtons();
			}
		}
	}

}
