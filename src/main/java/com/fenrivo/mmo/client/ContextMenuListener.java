/*
 * Package-private callbacks: a nearness test for a position, running a numbered command on an
 * entity, and building an entity's menu.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

interface ContextMenuListener {

    boolean isNearHero(V2d entityPosition);

    void execute(EntityView entity, int command);

    void getContextMenu(EntityView entityView);
}
