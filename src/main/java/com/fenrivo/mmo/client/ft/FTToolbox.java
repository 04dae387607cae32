/*
 * Builds the hero's quick-action buttons around a fire button: skill buttons first, then one
 * button per distinct toolbox item. Each state setter (mana, flip, skill list, ready flag, used
 * skill) stores its value and calls show. Only while visible, show computes screen slots relative
 * to the fire button and hands them to display, which rebuilds every button, so each change
 * redraws the whole toolbox. The skill-ready and casting flags are shared between the button
 * listeners and later redraws, and stop ends a cast that is still open.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class FTToolbox extends Toolbox {
    private final Button fireButton;
    /**
     * When true, slot x offsets are multiplied by -1 and the side columns move to the opposite
     * screen edge.
     */
    private boolean flip;
    private ArrayList<Integer> skills = new ArrayList<>();
    /**
     * True only between setSkillsReady and the next skill use or skill list update; while false,
     * tapping a skill shows a notice instead of sending a packet.
     */
    private boolean skillsReady = false;

    public FTToolbox(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener, Button fireButton) {
        super(ctx, itemManager, entityViewListener);
        this.fireButton = fireButton;
    }

    /**
     * Set when a spell item is touched and cleared on release or by stop, so one start-cast packet
     * is matched by at most one end-cast packet.
     */
    private boolean casting;
    private int currentMana;
    /**
     * Skill id in use, or -1 for none; it picks that skill's texture and the notice shown when a
     * skill is tapped while not ready.
     */
    private int activeSkill =-1;

    public void setMana(int mana) {
        currentMana = mana;
        show();
    }

    public void resize(boolean flip) {
        this.flip = flip;
        show();
    }

    @Override
    public void updateSkills(ArrayList<Integer> skills) {
        this.skills = skills;
        skillsReady = false;
        activeSkill =-1;
        show();
        L.d("update skills");
    }

    @Override
    public void setSkillsReady() {
        activeSkill =-1;
        skillsReady = true;
        show();
        L.d("skills ready");
    }

    @Override
    public void setUseSkill(int useSkill) {
        L.d("skill use=" + useSkill);
        activeSkill = useSkill;
        skillsReady = false;
        show();
    }

    private void display(ArrayList<V2d> slots) {
        close();
        int slotNum = 0;
        // slotNum advances with each skill even after the slots run out, so skills past the last
        // slot are skipped and items then find no free slot either.
        for (int i = 0; i < skills.size(); i++,slotNum++) {
            if (slotNum<slots.size()) {
                int spell = skills.get(i);
                // The active skill gets SKILLS frame 0, otherwise a ready toolbox gets control
                // frame 10 and a not-ready one SKILLS frame 1; the skill's own icon is SKILLS
                // frame spell+2, so skill 3 shows frame 5.
                CountButton skillBtn = new CountButton(ctx,spell==activeSkill ? new TextureInfo(CommonPack.SKILLS,0): skillsReady ? new TextureInfo(CommonPack.UI_CONTROLLS, 10): new TextureInfo(CommonPack.SKILLS, 1));
                TextureInfo spellCastBtnTI = new TextureInfo(CommonPack.SKILLS, spell+2);
                Icon spellCast = new Icon(ctx, spellCastBtnTI);
                skillBtn.add(spellCast);
                skillBtn.setPosition(slots.get(slotNum));
                skillBtn.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
                spellCast.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
                skillBtn.setOnClickListener(() -> {
                    // The packet is sent once and readiness is cleared locally at once, so a
                    // second tap before the next setSkillsReady only shows a notice.
                    if (skillsReady) {
                        entityViewListener.sendPacket(new MMONetwork.PacketUseSkill(spell));
                        skillsReady = false;
                        activeSkill = spell;
                        show();
                    } else {
                        if(activeSkill!=-1) {
                            ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("skill_active"), 1);
                        } else {
                            ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("wait"), 1);
                        }
                    }
                    return true;
                });
                // Skill keys are offset by 100000 so they do not collide with item ids in the
                // shared button map that the item loop checks.
                toolboxButtons.put(spell+100000,skillBtn);
                buttons.add(skillBtn);
                ctx.getLayerManager().getHudLayer().addPlayable(skillBtn);
            }
        }

        for (Integer itemId : toolboxItems) {
            Item item = itemManager.createItemById(itemId);
            // Repeated ids in toolboxItems share one button whose count is raised; only the first
            // occurrence takes a slot.
            if (toolboxButtons.containsKey(item.getId())) {
                CountButton itemButton = toolboxButtons.get(item.getId());
                itemButton.incCount();
            } else if (slotNum<slots.size()) {
                CountButton itemButton = new CountButton(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 10));
                itemButton.setPosition(slots.get(slotNum++));
                ItemView itemView = new ItemView(ctx, item, false);
                Icon icon = new Icon(ctx, itemView.getSpriteModel().getTextureInfo());
                itemButton.add(icon);
                itemButton.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
                icon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
                toolboxButtons.put(item.getId(), itemButton);
                // Items without the SPELL param are used with a single tap; spells are cast by
                // holding the button.
                if (!item.hasParam(CommonItemParam.SPELL)) {
                    itemButton.setOnClickListener(() -> {
                        L.d("use item=" + item.getId());
                        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), item.getId(), -1, 1));
                        return true;
                    });
                } else {
                    // The mana marker appears only when the spell has a MANA cost that current
                    // mana covers, e.g. cost 20 with 25 mana shows it and with 15 does not;
                    // setMana redraws so it follows mana changes.
                    if (item.hasParam(CommonItemParam.MANA) && item.getParam(CommonItemParam.MANA) <= currentMana) {
                        Icon manaCost = new Icon(ctx, new TextureInfo(CommonPack.UI_ICONS, 1), UIHelper.getScaledIconSize(0.2));
                        manaCost.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.3));
                        itemButton.add(manaCost);
                    }
                    // The click only consumes the tap, since the cast is driven by the touch and
                    // release listeners.
                    itemButton.setOnClickListener(() -> true);
                    itemButton.setOnTouchListener(() -> {
                        L.d("start cast");
                        casting = true;
                        entityViewListener.sendPacket(new MMONetwork.PacketStartCastSpell(item.getId()));
                        return true;
                    });
                    itemButton.setOnClickReleasedListener(() -> {
                        // A release ends the cast only if a start was recorded; otherwise it
                        // returns false and leaves the release unhandled.
                        if (casting) {
                            L.d("end cast");
                            casting = false;
                            entityViewListener.sendPacket(new MMONetwork.PacketEndCastSpell(item.getId()));
                            return true;
                        } else {
                            return false;
                        }
                    });
                }
                ctx.getLayerManager().getHudLayer().addPlayable(itemButton);
                buttons.add(itemButton);
            }
        }
    }

    @Override
    public void show() {
        if(visible) {
            V2d realScreenSize = ctx.getLayerManager().getScreenSize();
            ArrayList<V2d> slots = new ArrayList<>();
            V2d position = fireButton.getSpriteModel().getPosition().toV2d();
            V2d size = fireButton.getSpriteModel().getRequestedSize();
            int btnSize = UIHelper.getIconSize().getX();
            int btnHalfSize = (int)(btnSize * 0.5f);
            int flipNum = flip ? -1 : 1;
            // Four slots hug the fire button; with its width 100 and icon size 60 (integer
            // division) they sit at offsets (-80,-20), (-80,30), (-50,70) and (0,80), x negated
            // when flipped.
            slots.add(V2d.add(position, new V2d( (((-size.getX() / 2) - (btnSize / 2)) * flipNum), (-size.getX() / 2) + (btnSize / 2))));
            slots.add(V2d.add(position, new V2d((-size.getX() / 2 - (btnSize / 2)) * flipNum, (btnSize / 2))));
            slots.add(V2d.add(position, new V2d((-size.getX() / 2) * flipNum, (size.getX() / 2) + (btnSize / 3))));
            slots.add(V2d.add(position, new V2d(0, (size.getX() / 2) + (btnSize / 2))));
            // rightSide and leftSide are x anchors for the columns near the screen edges; flipping
            // swaps them, with rightSide then using the left margin.
            int rightSide = flip ? btnHalfSize + UIHelper.getLeftMargin() : realScreenSize.getX() - btnHalfSize - UIHelper.getRightMargin();
            int leftSide = flip ? realScreenSize.getX() - UIHelper.getRightMargin() : 0;
            // A screen wider than tall gets two extra slots in the rightSide column.
            if (realScreenSize.getX() > realScreenSize.getY()) {
                int y=(position.getY() + (size.getX() / 2)) + (btnSize / 3) + btnSize;
                slots.add(new V2d(rightSide - (size.getX() * flipNum) / 2,y));
                slots.add(new V2d(rightSide, (position.getY() + (size.getX() / 2)) + (btnSize / 2) + btnSize));
            }
            // Each of the 12 passes adds two slots, giving 30 slots in landscape and 28 in
            // portrait.
            for (int i = 0; i < 12; i++) {
                if (realScreenSize.getX() > realScreenSize.getY()) {
                    // In landscape the rows of the first two slots extend away from the button in
                    // steps of 0.9 icon widths, starting 1.4 widths out; with width 100 and icon
                    // 60 the x offsets run -134, -188, -242.
                    slots.add(V2d.add(position, new V2d((-size.getX() / 2f - btnSize * 1.4 - 0.9 * btnSize * i) * flipNum, (-size.getX() / 2) + (btnSize / 2))));
                    slots.add(V2d.add(position, new V2d(flipNum * (-size.getX() / 2f - btnSize * 1.4 - 0.9 * btnSize * i), (btnSize / 2))));
                } else if (i < 3) {
                    float y = position.getY() + size.getX() / 2f + btnSize / 3f + btnSize;
                    slots.add(new V2d(rightSide - (size.getX() * flipNum) / 2, y + 0.9 * btnSize * i));
                    slots.add(new V2d(rightSide, position.getY() + size.getX() / 2f + btnSize / 2f + btnSize + 0.9 * btnSize * i));
                } else {
                    slots.add(new V2d(leftSide + flipNum * btnSize*0.5, position.getY() + size.getX() / 2f + btnSize / 3f + btnSize + 0.9 * btnSize * (i - 3)));
                    slots.add(new V2d(leftSide + flipNum * btnSize*1.35, position.getY() + size.getX() / 2f + btnSize / 2f + btnSize + 0.9 * btnSize * (i - 3)));
                }
            }
            display(slots);
        }
    }

    public void stop() {
        // Sends -1 as the spell id because the item being cast is not recorded outside its button
        // listeners.
        if(casting) {
            L.d("end cast");
            casting = false;
            entityViewListener.sendPacket(new MMONetwork.PacketEndCastSpell(-1));
        }
    }
}
