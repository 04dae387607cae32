/*
 * Contract to spend level points by type, read their count, and add or remove playables.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.model.Playable;

public interface LevelPoints {

    void spendLevelPoint(int type, int points);

    void add(Playable playable);

    void remove(Playable playable);

    int getLevelPoints();
}
