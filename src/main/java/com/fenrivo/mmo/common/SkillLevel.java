package com.fenrivo.mmo.common;

/**
 * A skill's level and the xp gathered towards the next level.
 */
public class SkillLevel {
    private int level;
    private int xp;

    public SkillLevel() {
    }

    public SkillLevel(int level, int xp) {
        this.level = level;
        this.xp = xp;
    }

    public int getLevel() {
        return level;
    }

    public int getXp() {
        return xp;
    }
}
