// Stand-in for the game server's sessions, which are not part of this project.
package com.fenrivo.mmo.standin;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.util.V2d;

/**
 * A logged-in game connection and where its hero is going.
 */
public class Session {
    public final Connection connection;
    public final Account account;
    /**
     * The direction held down, or null.
     */
    Direction direction;
    /**
     * The tile tapped to walk to, or null.
     */
    V2d target;
    boolean walking;
    long nextStep;

    public Session(Connection connection, Account account) {
        this.connection = connection;
        this.account = account;
    }

    public void send(Object packet) {
        connection.sendTCP(packet);
    }
}
