/*
 * A Button that draws a scaled-down map image and one point sprite per tracked EntityView. init
 * and setSize work out the inner area, which is the sprite size minus a border on each side, and
 * the ratio of world pixels to minimap pixels. onEntityCreated, onEntityPositionChanged, update
 * and onEntityRemoved keep the points map and the child playables in step. Until init supplies
 * sizeInTiles, ratio stays 1:1.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.HashMap;

public class MiniMap extends Button {
    private final HashMap<EntityView, MapPoint> points = new HashMap<>();
    private V2d sizeInTiles;
    private V2f ratio = new V2f(1.0F, 1.0F);
    private Icon map;
    private V2f internalSize;

    private static class MapPoint extends Playable {

        private MapPoint(GameContext ctx, int pointNumber) {
            super(ctx);
            spriteModel = new SpriteModel(new TextureInfo(CommonPack.POINTS, pointNumber));
            spriteModel.setRequestedSize(UIHelper.getScaledIconSize(0.08333333333333333));
        }
    }

    public MiniMap(GameContext ctx, TextureInfo mapTextureInfo) {
        super(ctx, mapTextureInfo);
    }

    public void init(V2d sizeInTiles, String mapName, boolean displayMap, int border) {
        this.playables.clear();

        this.sizeInTiles = sizeInTiles;
        // Subtracts the border from both sides, so a 200x200 sprite with border 5 leaves a 190x190
        // inner area.
        this.internalSize = V2f.sub(getSpriteModel().getRequestedSize(), border * 2);

        // Any failure, such as a missing map texture, is swallowed. In that case no map icon is
        // added and ratio keeps its previous value.
        try {
            if (displayMap) {
                this.map = new Icon(ctx, new TextureInfo(TexturePack.getTexture("maps/" + mapName + "_map")));
                this.map.getSpriteModel().setRequestedSize(internalSize.toV2d());
                add(this.map);
            }
            final V2f pointsFieldSize = V2f.mul(sizeInTiles, ClientGS.settings.TILE_SIZE);
            // For example, 100x100 tiles at a TILE_SIZE of 32 give a 3200-pixel field; 3200 / 190
            // is about 16.8 world pixels per minimap pixel.
            ratio = V2f.div(pointsFieldSize, internalSize);
        } catch (Exception ignore) {}
    }

    @Override
    public void setPosition(V2d position) {
        spriteModel.setPosition(position);
    }

    public void onEntityPositionChanged(EntityView entityView) {
        MapPoint point = points.get(entityView);
        if (point != null) {
            V2f position = V2f.div(entityView.getSpriteModel().getPosition(), ratio);
            // Shifts the point by half the inner area, so the world centre maps to 0. With the
            // numbers above, world (1600,1600) goes to (95,95) and then to (0,0).
            position.sub(V2f.div(internalSize, 2.0F));
            point.getSpriteModel().setPosition(position);
            // Resets the point size on every move, replacing the 1/12 scale that was set at
            // creation.
            point.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.1));
        }
    }

    public void onEntityRemoved(EntityView entityView) {
        final Playable point = points.remove(entityView);
        if (point != null) {
            // Removes the sprite from the drawn children as well as from the lookup map.
            playables.remove(point);
        }
    }

    public void onEntityCreated(EntityView entityView, int miniPointTextureNumber) {
        MapPoint point = new MapPoint(ctx, miniPointTextureNumber);
        add(point);
        points.put(entityView, point);

        onEntityPositionChanged(entityView);
    }

    public void update() {
        for (EntityView entityView : points.keySet()) {
            onEntityPositionChanged(entityView);
        }
    }

    public void setSize(V2d size, int border) {
        spriteModel.setRequestedSize(size);
        this.internalSize = V2f.sub(getSpriteModel().getRequestedSize(), border * 2);

        if (this.map != null) {
            this.map.getSpriteModel().setRequestedSize(internalSize.toV2d());
        }
        // Before init, sizeInTiles is null, so only the sizes change and ratio is left as it was.
        if (this.sizeInTiles != null) {
            final V2f pointsFieldSize = V2f.mul(this.sizeInTiles, ClientGS.settings.TILE_SIZE);
            ratio = V2f.div(pointsFieldSize, internalSize);
        }
    }

    public V2d getSize() {
        return spriteModel.getRequestedSize();
    }
}
