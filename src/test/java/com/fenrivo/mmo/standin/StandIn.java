package com.fenrivo.mmo.standin;

import com.fenrivo.mmo.screens.Player;

import java.util.function.Supplier;

/**
 * The stand-in's world that the job tests set up and read, under the lock its handlers take.
 */
public class StandIn {

    public static <T> T locked(Supplier<T> read) {
        synchronized (Player.server.world) {
            return read.get();
        }
    }
}
