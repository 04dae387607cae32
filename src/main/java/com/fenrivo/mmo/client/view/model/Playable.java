/*
 * Base for drawable game objects that own one main sprite model and a list of nested playables,
 * forming a tree for hierarchical rendering. By default the parent's sprite is drawn before its
 * children, and events are received but not handled.
 */
package com.fenrivo.mmo.client.view.model;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;

import java.util.ArrayList;

public abstract class Playable implements EventReceiver {

    protected SpriteModel spriteModel;  // Main sprite model
    protected final ArrayList<Playable> playables = new ArrayList<>();
    protected final GameContext ctx;

    protected Playable(GameContext ctx) {
        this.ctx = ctx;
    }

    public SpriteModel getSpriteModel() {
        return spriteModel;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers alter the hierarchy.
     */
    public ArrayList<Playable> getContainedPlayables() {
        return playables;
    }

    /**
     * To render Playables in hierarchical order
     */
    public void add(Playable p) {
        // Duplicates are skipped by equals. Only a child that already has a sprite when added gets
        // relative positioning turned on; a sprite assigned to it later is not flagged here.
        if (!playables.contains(p)) {
            playables.add(p);
            if (p.getSpriteModel() != null) {
                p.getSpriteModel().setContainsRelativePositioning(true);
            }
        }
    }

    public boolean drawParentFirst() {
        return true; // default, main sprite is drawn first, then contained playables in order
    }

    @Override
    public boolean onEvent(Event e) {
        return false;
    }
}
