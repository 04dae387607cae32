/*
 * SPELL_END GameEvent carrying an Icon held in the animation field, fixed at construction.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.client.ui.Icon;

public class SpellEndEvent extends GameEvent {

    private final Icon animation;

    public SpellEndEvent(Icon animation) {
        super(SPELL_END);
        this.animation = animation;
    }

    public Icon getAnimation() {
        return animation;
    }
}
