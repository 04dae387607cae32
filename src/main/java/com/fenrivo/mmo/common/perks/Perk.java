package com.fenrivo.mmo.common.perks;

import java.util.ArrayList;

/**
 * One node of a perk tree, as PerksLoader reads it.
 */
public class Perk {
    private final int id;
    private final String category;
    private final int level;
    private final ArrayList<Integer> parentIds;
    private final int viewId;
    private final PerkType type;
    private final boolean implemented;
    private final String name;
    private final String description;

    public Perk(int id, String category, int level, ArrayList<Integer> parentIds, int viewId, PerkType type,
                boolean implemented, String name, String description) {
        this.id = id;
        this.category = category;
        this.level = level;
        this.parentIds = parentIds;
        this.viewId = viewId;
        this.type = type;
        this.implemented = implemented;
        this.name = name;
        this.description = description;
    }

    /**
     * Boxed, so that list.remove(perk.getId()) removes the id rather than an index.
     */
    public Integer getId() {
        return id;
    }

    /**
     * One of the PERK_CATEGORIES names.
     */
    public String getCategory() {
        return category;
    }

    /**
     * The category attribute level needed to learn it.
     */
    public int getLevel() {
        return level;
    }

    /**
     * The perks that must be learned first; [-1] for a root perk.
     */
    public ArrayList<Integer> getParentIds() {
        return parentIds;
    }

    /**
     * The slot in the tree picture, 0 to 13.
     */
    public int getViewId() {
        return viewId;
    }

    public PerkType getType() {
        return type;
    }

    public boolean isImplemented() {
        return implemented;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
