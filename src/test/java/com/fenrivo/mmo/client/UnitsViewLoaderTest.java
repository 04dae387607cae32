/*
 * Feeds single definition lines to UnitsViewLoader.parseLine and checks the prototype stored under
 * each line's leading id: its class, spec, composition, size, flags, state list and state
 * replacements. It then checks the defaults for a line without flags and the placeholder for an
 * unknown class name. Finally it checks that create() on a prototype returns a new instance that
 * shares the prototype's params.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.NotImplementedEntityView;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UnitsViewLoaderTest {

    @Test
    void definitionLinesBecomePrototypes() {
        // Dynamic proxies stand in for the listeners, answering null and false to every call,
        // which is enough to build views without a running game.
        GameContext ctx = new GameContext((GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(),
                new Class<?>[]{GameListener.class}, (proxy, method, args) -> null));
        ContextMenuListener cml = (ContextMenuListener) Proxy.newProxyInstance(ContextMenuListener.class.getClassLoader(),
                new Class<?>[]{ContextMenuListener.class}, (proxy, method, args) -> false);
        HashMap<Integer, EntityView> prototypes = new HashMap<>();

        // Id 3, class Unit, spec knight with parts joined by &, size 64 by 96, and colon-joined
        // flags. States are split by commas, and a state with ; parts such as attack;spell;200 is
        // replaced by spell for 200, while death;run has no length and gets -1. The trailing word
        // woman sets the woman flag.
        UnitsViewLoader.parseLine(prototypes, "3 Unit knight&hat&cape size:64.96 param:life_not_full:hide_on_minimap "
                + "states:stop,walk,attack;spell;200,death;run woman", ctx, cml);
        EntityView knight = prototypes.get(3);
        assertInstanceOf(Unit.class, knight);
        assertEquals(3, knight.getId());
        EntityViewParams params = knight.params;
        assertEquals("knight", knight.getSpec());
        assertEquals(List.of("hat", "cape"), params.composition);
        assertEquals(new V2d(64, 96), knight.getViewSize());
        assertEquals(ShowLifeBar.SHOW_NOT_FULL, params.showLifeBar);
        assertFalse(knight.isDisplayedOnMiniMap());
        // Only the plain states stop and walk are listed; attack and death appear only as keys of
        // stateReplaces.
        assertEquals(List.of(UnitStateDefinitions.STOP, UnitStateDefinitions.WALK), params.states);
        assertEquals(UnitStateDefinitions.SPELL, params.stateReplaces.get(UnitStateDefinitions.ATTACK).state);
        assertEquals(200, params.stateReplaces.get(UnitStateDefinitions.ATTACK).length);
        assertEquals(-1, params.stateReplaces.get(UnitStateDefinitions.DEATH).length);
        assertTrue(knight.isWoman());

        // Without flags a type shows its life bar and its minimap point.
        UnitsViewLoader.parseLine(prototypes, "4 Unit wolf", ctx, cml);
        assertEquals(ShowLifeBar.SHOW, prototypes.get(4).params.showLifeBar);
        assertTrue(prototypes.get(4).isDisplayedOnMiniMap());

        // An unknown class gives a placeholder with no params, which shows nothing.
        UnitsViewLoader.parseLine(prototypes, "5 Dragon dragon", ctx, cml);
        EntityView unknown = prototypes.get(5);
        assertInstanceOf(NotImplementedEntityView.class, unknown);
        assertNull(unknown.getTextureInfo(UnitStateDefinitions.STOP));
        assertFalse(unknown.isDisplayedOnMiniMap());

        // Each created entity is a fresh one of the same class and type, sharing the type's params.
        EntityView copy = knight.create();
        assertInstanceOf(Unit.class, copy);
        assertNotSame(knight, copy);
        assertEquals(3, copy.getId());
        // The params object is shared, not copied, so a change to it shows in every entity of that
        // type.
        assertSame(params, copy.params);
        assertInstanceOf(NotImplementedEntityView.class, unknown.create());
    }
}
