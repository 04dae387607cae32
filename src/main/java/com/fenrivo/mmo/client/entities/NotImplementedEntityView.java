package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;

/**
 * Stands for a definition line whose class is not found. It has no params, so it draws nothing
 * and cannot be clicked, but it still takes its place among the entities.
 */
public class NotImplementedEntityView extends EntityView {

    public NotImplementedEntityView(GameContext ctx) {
        super(ctx);
    }
}
