/*
 * Checks how UI events reach buttons. An Icon passes a UI event down through nested offsets,
 * asking later-added children first, while a Button does not forward to its own children. Each
 * event type goes to its own listener, whose answer decides whether the event is consumed. The
 * test also checks that the minimap places a tile position inside the area within its border.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ButtonTest {

    /**
     * A proxy GameListener that answers null to every call.
     */
    private final GameContext ctx = new GameContext((GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(),
            new Class<?>[]{GameListener.class}, (proxy, method, args) -> null));
    private final List<String> calls = new ArrayList<>();

    private Button button(V2d position, int size) {
        Button button = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), position);
        button.setSize(new V2d(size));
        button.setClickSound(null);
        return button;
    }

    /**
     * Uses the same point for both position arguments of the UIEvent.
     */
    private static UIEvent event(int type, int x, int y) {
        return new UIEvent(type, new V2d(x, y), new V2d(x, y));
    }

    @Test
    void clickReachesButtonInsideIconsInTheirFrame() {
        Icon window = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), new V2d(400, 300), new V2d(200));
        Icon panel = new Icon(ctx, new TextureInfo(CommonPack.FRAME), new V2d(50, 0));
        Button close = button(new V2d(20, 10), 20);
        // calls.add returns true, so this listener consumes every tap it gets.
        close.setOnClickListener(() -> calls.add("close"));
        window.add(panel);
        panel.add(close);

        // 400 + 50 + 20 = 470, 300 + 10 = 310 is the button centre on screen
        assertTrue(window.onEvent(event(GameEvent.SINGLE_CLICK, 475, 305)));
        assertEquals(List.of("close"), calls);
        // a tap on the window itself is left for the map
        assertFalse(window.onEvent(event(GameEvent.SINGLE_CLICK, 400, 300)));
        // non-UI events are neither cast nor forwarded
        assertFalse(window.onEvent(GameEvent.tickEvent));

        // the listener's answer decides whether the tap is consumed
        close.setOnClickListener(() -> {
            calls.add("declined");
            return false;
        });
        // A tap at the exact centre reaches the button, but its listener declines, so the tap is
        // not consumed.
        assertFalse(window.onEvent(event(GameEvent.SINGLE_CLICK, 470, 310)));
        assertEquals(List.of("close", "declined"), calls);
    }

    @Test
    void laterChildrenAnswerFirstAndButtonsDoNotForward() {
        Icon window = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), new V2d(0, 0));
        Button under = button(new V2d(0, 0), 40);
        under.setOnClickListener(() -> calls.add("under"));
        Button over = button(new V2d(0, 0), 40);
        over.setOnClickListener(() -> calls.add("over"));
        Button inner = button(new V2d(0, 0), 10);
        inner.setOnClickListener(() -> calls.add("inner"));
        // under, over and inner all cover the point 1,1; inner is a child of over rather than of
        // the window.
        over.add(inner);
        window.add(under);
        window.add(over);

        // Only over fires: added after under, it is asked first and consumes the tap, and it does
        // not pass the tap to inner.
        assertTrue(window.onEvent(event(GameEvent.SINGLE_CLICK, 1, 1)));
        assertEquals(List.of("over"), calls);
    }

    @Test
    void longPressTapTouchAndReleaseGoToTheirOwnListeners() {
        Button button = button(new V2d(100, 100), 40);
        button.setOnClickListener(() -> calls.add("tap"));
        // without a long-click listener a long press is not a tap and is not consumed
        assertFalse(button.onEvent(event(GameEvent.LONG_CLICK, 100, 100)));
        assertTrue(calls.isEmpty());

        button.setOnLongClickListener(() -> calls.add("long"));
        button.setOnTouchListener(() -> calls.add("down"));
        // This listener returns false, so the release is reported as not consumed.
        button.setOnClickReleasedListener(() -> false);
        // The point 110,90 lies within the 20-pixel half-width of the 40-pixel button centred at
        // 100,100.
        assertTrue(button.onEvent(event(GameEvent.CLICK_TOUCH, 110, 90)));
        assertTrue(button.onEvent(event(GameEvent.LONG_CLICK, 110, 90)));
        assertFalse(button.onEvent(event(GameEvent.CLICK_RELEASED, 110, 90)));
        assertTrue(button.onEvent(event(GameEvent.SINGLE_CLICK, 110, 90)));
        // the edge is outside
        assertFalse(button.onEvent(event(GameEvent.SINGLE_CLICK, 120, 100)));
        // The release listener records nothing, so only three entries remain.
        assertEquals(List.of("down", "long", "tap"), calls);
    }

    @Test
    void miniMapPointsFitTheAreaInsideItsBorder() {
        ClientGS.settings = new ClientSettings();
        // With 32-pixel tiles, the entity at 320,320 sits at the far corner of the 10-by-10 tile
        // map.
        ClientGS.settings.TILE_SIZE = 32;
        MiniMap map = new MiniMap(ctx, new TextureInfo(CommonPack.MAP_BORDER));
        map.setSize(new V2d(120), 10);
        map.init(new V2d(10, 10), "none", false, 10);
        map.setSize(new V2d(120), 10);
        // the far corner of a 10-tile map lands on the edge of the 100 pixels inside the border
        map.onEntityCreated(new EntityView(ctx) {{
            spriteModel = new SpriteModel(new TextureInfo(CommonPack.POINTS), new V2d(320, 320));
        }}, 0);
        // Half of the 100 inner pixels gives 50 on each axis.
        assertEquals(new V2f(50, 50).toString(), map.getContainedPlayables().get(0).getSpriteModel().getPosition().toString());
    }
}
