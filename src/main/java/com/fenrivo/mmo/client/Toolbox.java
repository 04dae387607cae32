package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.CooldownPerkEvent;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Skill and quick-item buttons on the HUD. Subclasses lay the buttons out in show(); this class
 * keeps the item list, the hotkeys and the skill cooldowns.
 */
public abstract class Toolbox implements EventReceiver {

    /**
     * Skill buttons are keyed by skill id plus this offset, item buttons by item id.
     */
    static final int SKILL_KEY_OFFSET = 100000;

    protected final GameContext ctx;
    protected final ClientItemManager itemManager;
    protected final EntityViewListener entityViewListener;
    /**
     * The pending end of each skill key cooling down. A skill button put here while its skill
     * cools down gets the cooldown shadow, so the shadow survives every rebuild of the buttons.
     */
    private final HashMap<Integer, CooldownPerkEvent> cooldowns = new HashMap<>();
    private final HashMap<Integer, Icon> cooldownShadows = new HashMap<>();
    protected final HashMap<Integer, CountButton> toolboxButtons = new HashMap<>() {
        @Override
        public CountButton put(Integer key, CountButton button) {
            if (cooldowns.containsKey(key)) {
                addCooldownShadow(key, button);
            }
            return super.put(key, button);
        }
    };
    /**
     * Buttons in slot order; hotkey 1 is the first.
     */
    protected final ArrayList<CountButton> buttons = new ArrayList<>();
    /**
     * One entry per item the server put in the toolbox, so an id may repeat.
     */
    protected final ArrayList<Integer> toolboxItems = new ArrayList<>();
    protected boolean visible = true;

    protected Toolbox(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener) {
        this.ctx = ctx;
        this.itemManager = itemManager;
        this.entityViewListener = entityViewListener;
    }

    /**
     * Rebuilds every button from the current state. Does nothing while hidden.
     */
    public abstract void show();

    public abstract void updateSkills(ArrayList<Integer> skills);

    public abstract void setSkillsReady();

    public abstract void setUseSkill(int skillId);

    /**
     * Takes every button off the HUD.
     */
    public void close() {
        for (CountButton button : buttons) {
            ctx.getLayerManager().getHudLayer().remove(button);
        }
        buttons.clear();
        toolboxButtons.clear();
        cooldownShadows.clear();
    }

    public void addItem(int itemId) {
        toolboxItems.add(itemId);
        show();
    }

    /**
     * Removes one entry of the item, so a stack shrinks by one.
     */
    public void removeItem(int itemId) {
        if (toolboxItems.remove(Integer.valueOf(itemId))) {
            show();
        }
    }

    /**
     * Forgets the items on a map change; the server sends them again.
     */
    public void clear() {
        toolboxItems.clear();
        close();
        show();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            show();
        } else {
            close();
        }
    }

    /**
     * Hotkeys 1..6 give index 0..5; an index without a button does nothing.
     */
    public void activate(int index) {
        if (visible && index >= 0 && index < buttons.size()) {
            buttons.get(index).click();
        }
    }

    /**
     * Shades the skill's button for time seconds. A new cooldown of the same skill replaces the
     * running one.
     */
    public void setCooldownSkill(int perkId, int time) {
        int key = perkId + SKILL_KEY_OFFSET;
        CooldownPerkEvent end = new CooldownPerkEvent(perkId, time);
        CooldownPerkEvent previous = cooldowns.put(key, end);
        if (previous != null) {
            ctx.getTaskExecutor().removeTask(this, previous);
        }
        CountButton button = toolboxButtons.get(key);
        if (button != null && !cooldownShadows.containsKey(key)) {
            addCooldownShadow(key, button);
        }
        ctx.getTaskExecutor().addTask(this, end, time * 1000L);
    }

    @Override
    public boolean onEvent(Event e) {
        if (e.getEventType() == GameEvent.COOLDOWN_PERK) {
            int key = ((CooldownPerkEvent) e).getPerkId() + SKILL_KEY_OFFSET;
            cooldowns.remove(key);
            Icon shadow = cooldownShadows.remove(key);
            CountButton button = toolboxButtons.get(key);
            if (shadow != null && button != null) {
                button.remove(shadow);
            }
            return true;
        }
        return false;
    }

    private void addCooldownShadow(int key, CountButton button) {
        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.COOLDOWN_SHADOW));
        shadow.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
        button.add(shadow);
        cooldownShadows.put(key, shadow);
    }
}
