/*
 * The root of the scene, which builds seven layers in a fixed order and exposes them as its
 * contained playables. Input is routed by priority: a non-empty popup layer takes every event.
 * While a window is open, only the always layer and then the window layer may respond; otherwise
 * always, foreground, hud and units are tried in turn until one consumes the event.
 */
package com.fenrivo.mmo.client.view.layer;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class LayerManager extends Playable {

	private final ArrayList<Layer> layers = new ArrayList<Layer>();

	private final ArrayList<Playable> all = new ArrayList<Playable>();

	private V2d screenSize = new V2d();

	
	private final Layer gravesLayer;
	private final Layer unitsLayer;
	private final Layer foregroundLayer;
	private final Layer hudLayer;
	private final Layer alwaysLayer;
	private final Layer windowLayer;
	private final Layer popupLayer;
	

	public LayerManager(final GameContext ctx) {
		super(ctx);
		this.ctx.setLayerManager(this);

		gravesLayer = new Layer(ctx, true);
		unitsLayer = new IsometricLayer(ctx);
		foregroundLayer = new Layer(ctx, true);
		hudLayer = new Layer (ctx);
		alwaysLayer = new Layer(ctx);
		windowLayer = new Layer(ctx);
		popupLayer = new Layer(ctx);
		// The add order sets the order of the contained list, from graves first to popup last.
		layers.add(gravesLayer);
		layers.add(unitsLayer);
		layers.add(foregroundLayer);
		layers.add(hudLayer);
		layers.add(alwaysLayer);
		layers.add(windowLayer);
		layers.add(popupLayer);

		all.addAll(layers);
	}

	@Override
	public ArrayList<Playable> getContainedPlayables() {
		return all;
	}

	public Layer getUnitsLayer() {
		return this.unitsLayer;
	}

	public Layer getForegroundLayer() {
		return this.foregroundLayer;
	}
	
	public Layer getWindowLayer() {
		return this.windowLayer;
	}
	
	public Layer getPopupLayer() {
		return popupLayer;
	}

	@Override
	public boolean onEvent(Event event) {
		// The graves layer is never offered events, and foreground, hud and units are skipped
		// while the window layer holds anything.
		if (this.windowLayer.getContainedPlayables().size() > 0) {
			if (this.popupLayer.getContainedPlayables().size() > 0) {
				return this.popupLayer.onEvent(event);
			} else {
				if (this.alwaysLayer.onEvent(event)) {					
					return true;
				} else {					
					return this.windowLayer.onEvent(event);
				}
			}
		} else {
			if (this.popupLayer.getContainedPlayables().size() > 0) {
				return this.popupLayer.onEvent(event);
			} else {
				if (this.alwaysLayer.onEvent(event)) {					
					return true;
				} else if (this.foregroundLayer.onEvent(event)) {
					return true;
				} else if (this.hudLayer.onEvent(event)) {
					return true;
				} else {
					return this.unitsLayer.onEvent(event);
				}
			}
		}
	}

	public void release() {
		// Empties each layer, then the layer list.
		for (Layer l : layers)
			l.release();
		layers.clear();
	}

	@Override
	public SpriteModel getSpriteModel() {
		// Returns null because the manager has no sprite of its own and only holds layers.
		return null;
	}

	public Layer getGravesLayer() {
		return this.gravesLayer;
	}

	public V2d getScreenSize() {
		return screenSize;
	}
	
	public boolean isVertical() {
		// A square screen counts as not vertical.
		return screenSize.getX() < screenSize.getY();
	}

	public void setScreenSize(V2d screenSize) {
		this.screenSize = screenSize;
	}

	public Layer getHudLayer() {
		return hudLayer;
	}

	public Layer getAlwaysLayer() {
		return alwaysLayer;
	}

}
