/*
 * Builds the client state that panel tests need without graphics: static settings, a GameContext
 * whose listener hands out stub notification and effects managers, a 1080x1920 layer manager, and
 * a scenario stub. Tests read sent and notes, set capacity, and call receive to push a packet into
 * whichever listener registered for its class. Every stub goes through stub(), which turns a null
 * answer into the default value of a primitive return type.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A portrait screen without OpenGL: texts are their keys, notifications are recorded, and the
 * scenario records sent packets and routes received ones to the registered listener as Scenario does.
 */
public class Headless {
    /**
     * Holds every packet passed to sendPacket, in order.
     */
    public final ArrayList<Object> sent = new ArrayList<>();
    /**
     * Holds the text of each showNotification call, which are keys because getString returns its
     * key.
     */
    public final ArrayList<String> notes = new ArrayList<>();
    /**
     * Maps one listener to each packet class; registering again for a class replaces the earlier
     * listener.
     */
    final HashMap<Class<?>, PacketListener> routes = new HashMap<>();
    public final GameContext ctx;
    public final EntityViewListener scenario;
    /**
     * The value the scenario returns from getCapacity; it stays 0 until a test sets it.
     */
    public int capacity;

    public Headless() {
        // These statics are global, so each new Headless resets them for its test.
        GS.gameType = GAME.MMO;
        ClientGS.settings = new ClientSettings();
        // The backpack page arithmetic in the tests assumes 8 slots a page.
        ClientGS.settings.BACKPACK_CAPACITY = 8;
        NotificationsManager texts = stub(NotificationsManager.class, (p, m, a) -> {
            if (m.getName().equals("showNotification")) notes.add((String) a[0]);
            return m.getName().equals("getString") ? a[0] : null;
        });
        EffectsManager sounds = stub(EffectsManager.class, (p, m, a) -> null);
        ctx = new GameContext(stub(GameListener.class, (p, m, a) -> m.getName().equals("getNotificationsManager") ? texts
                : m.getName().equals("getEffectsManager") ? sounds : null));
        new LayerManager(ctx).setScreenSize(new V2d(1080, 1920));
        // Only getCapacity returns a value here; every other call yields null, which stub turns
        // into 0 or false where the return type is primitive.
        scenario = stub(EntityViewListener.class, (p, m, a) -> {
            switch (m.getName()) {
                case "sendPacket" -> sent.add(a[0]);
                case "registerPacketListener" -> routes.put((Class<?>) a[0], (PacketListener) a[1]);
                // Removes each class entry that points to that listener instance, comparing by
                // identity.
                case "unregisterPacketListener" -> routes.values().removeIf(l -> l == a[0]);
                case "getCapacity" -> {
                    return capacity;
                }
            }
            return null;
        });
    }

    /**
     * Delivers a packet, or reports that nobody listens for it.
     */
    boolean receive(Object packet) {
        // Looks up by exact class, so a subclass of a registered packet type finds no listener.
        PacketListener listener = routes.get(packet.getClass());
        if (listener != null) {
            listener.onReceivePacket(packet);
        }
        return listener != null;
    }

    /**
     * A proxy whose null answers become the default of a primitive return type.
     */
    public static <T> T stub(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object result = handler.invoke(p, m, a);
            // A one-element array of a primitive type holds that type's default value (0, false or
            // '\0'); a void return stays null.
            return result == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                    ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : result;
        }));
    }
}
