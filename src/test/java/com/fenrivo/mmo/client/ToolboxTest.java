package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.CooldownPerkEvent;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.task.TaskExecutor;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToolboxTest {

    /**
     * Lays out one silent button per skill, then one per item id, and records what each click
     * would use.
     */
    private static class TestToolbox extends Toolbox {
        final List<Integer> used = new ArrayList<>();
        ArrayList<Integer> skills = new ArrayList<>();

        TestToolbox() {
            super(new GameContext((GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(),
                    new Class<?>[]{GameListener.class}, (proxy, method, args) -> null)), null, null);
            new LayerManager(ctx);
            ctx.setTaskExecutor(new TaskExecutor());
        }

        @Override
        public void show() {
            if (!visible) {
                return;
            }
            close();
            for (int skill : skills) {
                addButton(skill + SKILL_KEY_OFFSET);
            }
            for (Integer id : toolboxItems) {
                if (toolboxButtons.containsKey(id)) {
                    toolboxButtons.get(id).incCount();
                } else {
                    addButton(id);
                }
            }
        }

        private void addButton(int key) {
            CountButton button = new CountButton(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 10));
            button.setClickSound(null);
            button.setOnClickListener(() -> used.add(key));
            toolboxButtons.put(key, button);
            buttons.add(button);
            ctx.getLayerManager().getHudLayer().addPlayable(button);
        }

        @Override
        public void updateSkills(ArrayList<Integer> skills) {
            this.skills = skills;
            show();
        }

        @Override
        public void setSkillsReady() {
        }

        @Override
        public void setUseSkill(int skillId) {
        }
    }

    @Test
    void itemsStackByIdAndLeaveOneAtATime() {
        TestToolbox toolbox = new TestToolbox();
        toolbox.addItem(7);
        toolbox.addItem(7);
        toolbox.addItem(9);
        assertEquals(2, toolbox.buttons.size());
        assertEquals(2, toolbox.toolboxButtons.get(7).getCount());

        toolbox.removeItem(7);
        assertEquals(1, toolbox.toolboxButtons.get(7).getCount());
        toolbox.removeItem(42);
        toolbox.removeItem(7);
        assertEquals(List.of(9), toolbox.toolboxItems);

        toolbox.clear();
        assertTrue(toolbox.buttons.isEmpty());
        assertTrue(toolbox.ctx.getLayerManager().getHudLayer().getContainedPlayables().isEmpty());
    }

    @Test
    void hotkeysClickTheButtonAtTheirIndexWhileShown() {
        TestToolbox toolbox = new TestToolbox();
        toolbox.addItem(7);
        toolbox.addItem(9);
        toolbox.activate(1);
        toolbox.activate(5);
        assertEquals(List.of(9), toolbox.used);

        toolbox.setVisible(false);
        assertTrue(toolbox.ctx.getLayerManager().getHudLayer().getContainedPlayables().isEmpty());
        toolbox.activate(0);
        assertEquals(List.of(9), toolbox.used);
        toolbox.setVisible(true);
        toolbox.activate(0);
        assertEquals(List.of(9, 7), toolbox.used);
    }

    @Test
    void cooldownShadeOutlivesRebuildsUntilItEnds() {
        TestToolbox toolbox = new TestToolbox();
        toolbox.updateSkills(new ArrayList<>(List.of(3)));
        int key = 3 + Toolbox.SKILL_KEY_OFFSET;
        int plain = toolbox.toolboxButtons.get(key).getContainedPlayables().size();

        toolbox.setCooldownSkill(3, 5);
        assertEquals(plain + 1, toolbox.toolboxButtons.get(key).getContainedPlayables().size());
        toolbox.addItem(7);
        assertEquals(plain + 1, toolbox.toolboxButtons.get(key).getContainedPlayables().size());

        toolbox.onEvent(new CooldownPerkEvent(3, 5));
        assertEquals(plain, toolbox.toolboxButtons.get(key).getContainedPlayables().size());
        toolbox.addItem(7);
        assertEquals(plain, toolbox.toolboxButtons.get(key).getContainedPlayables().size());
    }
}
