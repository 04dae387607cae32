/*
 * Builds an FTToolbox on the Headless fixture, whose notes and sent lists record notifications and
 * outgoing packets. It has two items defined from tab-separated lines and a fire button of
 * requested size 200. The tests check skill slots and their lock, casting a spell while the button
 * is held, mirroring on resize, and a cooldown shade that lasts through rebuilds. Each test gets a
 * fresh instance, so these lists start empty.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.CooldownPerkEvent;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ft.FTToolbox;
import com.fenrivo.mmo.client.panels.Headless;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The FTToolbox FTGUI builds around its fire button, on a headless portrait screen.
 */
class ToolboxTest {
    final Headless h = new Headless();
    final FTToolbox toolbox;

    ToolboxTest() {
        // The toolbox schedules through the context's task executor, so one must be set before it
        // is built.
        h.ctx.setTaskExecutor(new TaskExecutor());
        ClientItemManager items = new ClientItemManager();
        items.addItem("3\t2\t-\tPotion\tCAN_USE:0");
        items.addItem("32\t7\t-\tLight\tSPELL:true MANA:15");
        Button fire = new Button(h.ctx, new TextureInfo(CommonPack.JOYSTICK_FIRE));
        fire.getSpriteModel().setRequestedSize(new V2d(200));
        toolbox = new FTToolbox(h.ctx, items, h.scenario, fire);
    }

    @Test
    void skillsTakeTheFirstSlotsAndWaitForTheServer() {
        toolbox.addItem(3);
        toolbox.addItem(3);
        toolbox.updateSkills(new ArrayList<>(List.of(7)));
        assertEquals(2, toolbox.buttons.size());
        // Adding the same item twice stacks one button with a count of 2 instead of making a
        // second slot.
        assertEquals(2, toolbox.toolboxButtons.get(3).getCount());
        // hotkey 2 uses the potion; hotkey 1 is the skill, locked until ready and after one use
        toolbox.activate(1);
        toolbox.activate(0);
        toolbox.setSkillsReady();
        toolbox.activate(0);
        toolbox.activate(0);
        toolbox.setVisible(false);
        toolbox.activate(0);
        assertEquals(List.of("wait", "skill_active"), h.notes);
        assertEquals(3, ((MMONetwork.PacketItemAction) h.sent.get(0)).itemId);
        assertEquals(7, ((MMONetwork.PacketUseSkill) h.sent.get(1)).skillId);
        assertEquals(2, h.sent.size());
    }

    @Test
    void aSpellCastsWhileHeldAndMarksEnoughMana() {
        toolbox.addItem(32);
        // The button's child count before mana is set, so the enough-mana marker shows as one more
        // child.
        int plain = toolbox.toolboxButtons.get(32).getContainedPlayables().size();
        toolbox.setMana(15);
        CountButton spell = toolbox.toolboxButtons.get(32);
        assertEquals(plain + 1, spell.getContainedPlayables().size());
        V2d at = spell.getSpriteModel().getPosition().toV2d();
        // Touch starts casting 32 and release ends it. The second release, with no cast open,
        // sends nothing. The next touch starts again, the first stop sends the packet that reads
        // -1, and the second stop sends nothing.
        spell.onEvent(new UIEvent(GameEvent.CLICK_TOUCH, at, at));
        spell.onEvent(new UIEvent(GameEvent.CLICK_RELEASED, at, at));
        spell.onEvent(new UIEvent(GameEvent.CLICK_RELEASED, at, at));
        spell.onEvent(new UIEvent(GameEvent.CLICK_TOUCH, at, at));
        toolbox.stop();
        toolbox.stop();
        assertEquals(List.of(32, 32, 32, -1), h.sent.stream().map(p -> p instanceof MMONetwork.PacketStartCastSpell s
                ? s.spellId : ((MMONetwork.PacketEndCastSpell) p).spellId).toList());
    }

    @Test
    void slotsMirrorAroundTheFireButton() {
        toolbox.addItem(3);
        float x = toolbox.buttons.get(0).getSpriteModel().getPosition().getX();
        toolbox.resize(true);
        // In portrait the slot's x only changes sign, so the fire button sits at x 0.
        assertEquals(-x, toolbox.buttons.get(0).getSpriteModel().getPosition().getX());
    }

    @Test
    void cooldownShadeOutlivesRebuildsUntilItEnds() {
        toolbox.updateSkills(new ArrayList<>(List.of(3)));
        // Skill buttons are keyed apart from items by this offset, so skill 3 and item 3 get
        // different buttons.
        int key = 3 + Toolbox.SKILL_KEY_OFFSET;
        int plain = toolbox.toolboxButtons.get(key).getContainedPlayables().size();
        toolbox.setCooldownSkill(3, 5);
        toolbox.setSkillsReady();
        // The shade set before setSkillsReady survives that rebuild.
        assertEquals(plain + 1, toolbox.toolboxButtons.get(key).getContainedPlayables().size());
        toolbox.onEvent(new CooldownPerkEvent(3, 5));
        // The cooldown event for skill 3 removes the shade, and the rebuild that adding item 3
        // causes does not bring it back.
        assertEquals(plain, toolbox.toolboxButtons.get(key).getContainedPlayables().size());
        toolbox.addItem(3);
        assertEquals(plain, toolbox.toolboxButtons.get(key).getContainedPlayables().size());
    }
}
