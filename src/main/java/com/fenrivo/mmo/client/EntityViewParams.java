package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Visual parameters of one entity type, read by UnitsViewLoader from a definition line and shared
 * by every entity of that type. Sizes and positions are in pixels.
 */
public class EntityViewParams {
    public String spec;
    /**
     * Layers drawn over the spec, from "spec&part&part"; null when the line has none.
     */
    public ArrayList<String> composition;
    public float[] colorMatrix;
    public double scale;
    public V2d viewSize;
    public V2d resize;
    public String texture;
    public int textureNumber;
    public String shadow;
    public int shadowNumber;
    /**
     * Effects shown on the entity: "name[;x.y]" entries joined by '&'.
     */
    public String animation;
    public V2d center;
    public V2d texturePosition;
    public V2d clickSize;
    public int hpBarMargin;
    public int labelMargin;
    public V2d labelPosition;
    /**
     * Label for entities created without one.
     */
    public String label;
    public String name;
    public String iconTexture;
    public int iconTextureNumber;
    public V2d iconTexturePosition;
    public ShowLifeBar showLifeBar = ShowLifeBar.SHOW;
    public boolean centerTexture;
    public boolean displayOnMiniMap = true;
    public boolean walkWithWeapon;
    /**
     * Sound name weights by occasion, e.g. "attack" or "stop".
     */
    public HashMap<String, HashMap<String, Integer>> sounds = new HashMap<>();
    public int pauseTime;
    public int frameLength;
    public int lifeLevels;
    public String atlasName;
    public Collection<UnitStateDefinitions> states = new ArrayList<>();
    public HashMap<UnitStateDefinitions, UnitStateReplace> stateReplaces = new HashMap<>();
    public boolean woman;
}
