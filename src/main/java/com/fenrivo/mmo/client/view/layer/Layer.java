/*
 * A flat container of playables that passes input on to them. Events are tried from the last-added
 * child back to the first. Dispatch stops at the first child that consumes the event.
 */
package com.fenrivo.mmo.client.view.layer;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.event.Event;

import java.util.ArrayList;

public class Layer extends Playable {
	
	private boolean shifting;

	public Layer(final GameContext ctx) {
		super(ctx);
		this.shifting = false;
	}
	
	public Layer(final GameContext ctx, boolean shifting) {
		super(ctx);
		this.shifting = shifting;
	}
		
	public void addPlayable(Playable playable) {
		playables.add(playable);
	}
	
	@Override
	public ArrayList<Playable> getContainedPlayables() {
		return playables;
	}
	
	@Override
	public boolean onEvent(Event event) {
		if (event instanceof UIEvent) {
			((UIEvent) event).setShift(shifting);
		}
		for (int i = playables.size() - 1; i >= 0; i--) {
			if (playables.get(i).onEvent(event)) {
				return true;
			}
		}
		return false;
	}
	
	public void release() {
		playables.clear();
	}
	
	public void remove(Playable playable) {
		playables.remove(playable);
	}

	public void clear() {
		playables.clear();
	}

	/**
	 * Visibility here means only that the layer holds at least one child.
	 */
	public boolean isVisible() {
		return playables.size() > 0;
	}

}
