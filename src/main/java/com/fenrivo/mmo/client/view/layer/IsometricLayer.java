/*
 * A layer that reorders its children by depth lazily: setNeedSorting only marks the list, and the
 * next getContainedPlayables call sorts it and clears the mark, so repeated reads between changes
 * do no sorting.
 */
package com.fenrivo.mmo.client.view.layer;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IsometricLayer extends Layer {
	private boolean needSorting;
	private final PlayableComparator comparator = new PlayableComparator();

	public IsometricLayer(GameContext ctx) {
		super(ctx, true);
	}

	public void setNeedSorting() {
		needSorting = true;
	}

	@Override
	public ArrayList<Playable> getContainedPlayables() {
		if (needSorting) {
			try {
				Collections.sort(playables, comparator);
			} catch (Exception e) {

			}
			needSorting = false;
		}
		return playables;
	}

	static class PlayableComparator implements Comparator<Playable> {
		@Override
		public int compare(Playable p0, Playable p1) {
			float y0 = p0.getSpriteModel().getPosition().getY()
					+ p0.getSpriteModel().getOffsetY();
			float y1 = p1.getSpriteModel().getPosition().getY()
					+ p1.getSpriteModel().getOffsetY();
			if (y0 > y1) {
				return -1;
			} else if (y0 < y1) {
				return 1;
			} else {
				return 0;
			}
		}
	}

}
