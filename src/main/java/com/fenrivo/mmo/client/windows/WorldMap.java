/*
 * Shows the world map as a popup window built from server packets. Outside Omega, the constructor
 * first reads a name-to-cloud-frame table from assets. showWorldMap registers for three packet
 * types and asks the server for the map. The PacketWorld reply sets the map frame and origin, then
 * display builds the background, the map, clouds, a current-map border, a grid toggle and a close
 * button. Later PacketShowOnTheMap packets add labels or icons at positions from getMapPosition,
 * and PacketCloudedMaps rebuilds the popup. The window counts as open while background is
 * non-null.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class WorldMap implements PacketListener, Window {

    private final GameContext ctx;
    /**
     * Label positions already used while the window is shown, so overlapping labels can be
     * stacked; clear empties it.
     */
    private final ArrayList<V2d> worldMapPoints = new ArrayList<>();
    /**
     * Map name to cloud texture frame; names with no entry fall back to frame 0.
     */
    private final HashMap<String, Integer> cloudVariants = new HashMap<>();
    private final EntityViewListener entityViewListener;
    private final UIWindowListener windowListener;
    private Icon mapGrid;
    /**
     * Side of the square map in pixels, set in display; while it is 0, getMapPosition returns a
     * zero vector.
     */
    private int mapSize;
    private String mapName;
    private Button worldMap;
    private Icon background;
    private ArrayList<String> cloudedMaps = new ArrayList<>();

    /**
     * Texture frame of both the map and its grid; it stays -1 until a PacketWorld arrives.
     */
    private int worldMapId = -1;
    /**
     * World coordinate that getMapPosition measures every map offset from.
     */
    private V2d worldMapPos = new V2d();

    public WorldMap(GameContext context, EntityViewListener entityViewListener, UIWindowListener windowListener) {
        this.ctx = context;
        this.entityViewListener = entityViewListener;
        this.windowListener = windowListener;

        // Omega builds skip the list, so every cloud there uses frame 0.
        if (!GS.isOmega()) {

            BufferedReader rd = null;
            try {
                rd = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("clouds.list")));
                String line;
                while ((line = rd.readLine()) != null) {
                    // Each line must hold a name and an integer separated by one space; a repeated
                    // name keeps its last index.
                    String[] splits = line.split(" ");
                    cloudVariants.put(splits[0], Integer.parseInt(splits[1]));
                }
            } catch (IOException e) {
                // A read error is logged, and the entries read before it are kept.
                L.error("exception clouds ", e);
            } finally {
                IOUtil.closeQuietly(rd);
            }
        }
    }

    public void showWorldMap() {
        // Registration happens before the map-name check, so packets still reach this window when
        // it does not open.
        entityViewListener.registerPacketListener(MMONetwork.PacketShowOnTheMap.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketCloudedMaps.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketWorld.class, this);
        if (mapName == null) {
            return;
        }
        windowListener.onWindowOpened();
        // The server's PacketWorld reply is what triggers display.
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_WORLDMAP.ordinal()));
    }


    private void display() {
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);

        int screenHeight = screenSize.getY();
        int screenWidth = screenSize.getX();

        // This keeps the map square and inside the smaller screen side, e.g. 1920x1080 gives 1080.
        this.mapSize = Math.min(screenWidth, screenHeight);

        TexturePack mapPack;
        mapPack = TexturePack.getTexture("worldmap");

        worldMap = new Button(ctx, new TextureInfo(mapPack, worldMapId));
        background = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center,
                V2d.add(screenSize, 4));
        ctx.getLayerManager().getPopupLayer().addPlayable(background);
        background.add(worldMap);
        worldMap.getSpriteModel().setRequestedSize(new V2d(mapSize, mapSize));

        for (String cloudedMap : cloudedMaps) {
            // For example, a clouded map missing from cloudVariants gets frame 0.
            int index = cloudVariants.containsKey(cloudedMap) ? cloudVariants.get(cloudedMap) : 0;
            Icon cloud = new Icon(ctx, new TextureInfo(CommonPack.CLOUD, index));
            // Each cloud is a quarter of the map side, e.g. 270 for a 1080 map.
            cloud.getSpriteModel().setRequestedSize(new V2d(mapSize / 4));
            V2d mapPosition = getMapPosition(cloudedMap);
            cloud.setPosition(mapPosition);
            worldMap.add(cloud);
        }

        // The map spans 8 tiles per side, or 7 on Omega, e.g. 1080/8 = 135.
        int tileSize = mapSize / (GS.isOmega() ? 7 : 8);

        V2d tile = new V2d(tileSize);
        V2d pos = getMapPosition(mapName);
        // getMapPosition returns null for X coordinates of 100 or more, and such maps get no
        // border.
        if (pos != null) {
            Icon currentMapBorder = new Icon(ctx, new TextureInfo(GS.isOmega() ? OmegaPack.MAP_BORDER : CommonPack.MAP_BORDER, 1), ConstantV2d.V0);
            currentMapBorder.getSpriteModel().setRequestedSize(tile);
            currentMapBorder.setPosition(pos);
            worldMap.add(currentMapBorder);
        }

        // clicking the map toggles the grid overlay
        worldMap.setOnClickListener(() -> {
            // The first click creates the grid at the map's size, and the next click removes it
            // and nulls the field.
            if (mapGrid == null) {
                mapGrid = new Icon(ctx, new TextureInfo(TexturePack.getTexture("worldmap_grid"), worldMapId));
                mapGrid.getSpriteModel().setRequestedSize(worldMap.getSpriteModel().getRequestedSize());
                if (GS.isOmega()) {
                    // On Omega the grid goes first among the map's children instead of being
                    // appended, and it uses relative positioning.
                    worldMap.getContainedPlayables().add(0, mapGrid);
                    mapGrid.getSpriteModel().setContainsRelativePositioning(true);
                } else {
                    worldMap.add(mapGrid);
                }
            } else {
                worldMap.getContainedPlayables().remove(mapGrid);
                mapGrid = null;
            }
            return true;
        });

        V2d closeButtonPos = null;
        if (GS.isOmega()) {
            int x = (screenSize.getX() / 2) - (UIHelper.getIconSize().getX() / 2);
            int y = (screenSize.getY() / 2) - (UIHelper.getIconSize().getY() / 2);
            closeButtonPos = new V2d(x, y);
        } else {
            // Outside Omega the close button sits at (4.5, 3.5) tiles in landscape and (3, 4.5)
            // tiles in portrait, e.g. x = 4.5*135 on a 1080 map.
            closeButtonPos = new V2d(
                    tile.getX() * (screenWidth > screenHeight ? 4.5 : 3),
                    tile.getX() * (screenWidth > screenHeight ? 3.5 : 4.5)
            );
        }

        // Both branches pick UI_CONTROLLS; only the frame differs, 1 on Omega and 11 elsewhere.
        Button closeButton = new Button(ctx, new TextureInfo(GS.gameType==GAME.OMEGA ? CommonPack.UI_CONTROLLS : CommonPack.UI_CONTROLLS, GS.gameType==GAME.OMEGA ? 1 : 11), closeButtonPos);
        closeButton.setSize(UIHelper.getIconSize());
        closeButton.setOnClickListener(() -> {
            close();
            return true;
        });
        background.add(closeButton);
    }

    void clear() {
        worldMapPoints.clear();
        // This empties the whole popup layer. Nulling background then makes isVisible false and
        // stops later markers from being added.
        ctx.getLayerManager().getPopupLayer().clear();

        mapGrid = null;
        background = null;
    }

    @Override
    public void close() {
        // The popup is torn down before listeners are told, and all packet types are unregistered
        // at once.
        clear();
        windowListener.onWindowClosed();
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void fling(V2d start, V2d flingVelocity) {
        // A fling does nothing until a map name is set.
        if (mapName == null) {
            return;
        }
        clear();
        // For example, -1 becomes 0 and stays 0, while 0 becomes 1 and wraps to 0. The server's
        // PacketWorld reply then sets the real frame.
        if (++worldMapId >= 1) {
            worldMapId = 0;
        }
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_NEXT_WORLDMAP.ordinal()));
    }


    @Override
    public void onReceivePacket(Object event) {
        if (event instanceof MMONetwork.PacketShowOnTheMap) {
            MMONetwork.PacketShowOnTheMap info = (MMONetwork.PacketShowOnTheMap) event;
            // Markers that arrive while the popup is closed are dropped.
            if (background == null)
                return;

            V2d pos = getMapPosition(info.mapName);
            if (pos != null) {
                // Types 0 and 1 are text labels; outside Omega, type 0 is white text with a black
                // border and type 1 is the reverse. Higher types are icons.
                if (info.type < 2) {
                    // shift overlapping labels down
                    while (worldMapPoints.contains(pos)) {
                        // While the position is taken, move down a quarter icon width and check
                        // again.
                        pos.add(new V2d(0, UIHelper.getIconSize().getX() / 4));
                    }
                    worldMapPoints.add(pos);

                    boolean self = info.type != 0;
                    TextInfo ti;
                    if (!GS.isOmega()) {
                        ti = new TextInfo(info.label, UIHelper.getIconSize().getX() / 4, self ? 0xFF000000 : 0xFFFFFFFF);
                        ti.setBorderColor(self ? 0xFFFFFFFF : 0xFF000000);
                    } else {
                        ti = new TextInfo(info.label, UIHelper.getIconSize().getX() / 4, self ? 0xFF000000 : 0xFFFFFFFF, ClientGS.settings.DEFAULT_FONT);
                    }
                    ti.setAlign(TextAlign.CENTER);
                    TextLabel label = new TextLabel(ctx, ti, pos);
                    worldMap.add(label);
                } else {
                    int tileSize = mapSize / (GS.isOmega() ? 7 : 8);
                    // Steps back half a tile before adding the in-tile offset.
                    pos.sub(tileSize / 2);

                    // position within the map tile is given on a 160 unit scale
                    V2d offset = V2d.mul(new V2d(tileSize), info.position);
                    // For example, tile 135 and position (80, 80) give an offset of 135*80/160,
                    // about half a tile.
                    offset.div(160);
                    pos.add(offset);
                    // The icon frame is type minus one, so type 2 uses frame 1; the icon is half
                    // an icon width wide.
                    Icon icon = new Icon(ctx, new TextureInfo(CommonPack.UI_ICONS, info.type - 1), pos, new V2d(UIHelper.getIconSize().getX() / 2));
                    worldMap.add(icon);
                }
            }

        } else if (event instanceof MMONetwork.PacketCloudedMaps) {
            MMONetwork.PacketCloudedMaps info = (MMONetwork.PacketCloudedMaps) event;
            cloudedMaps = info.maps;
            // The popup is rebuilt only when it is open; otherwise the list is just kept for the
            // next display.
            refresh();
        } else if (event instanceof MMONetwork.PacketWorld) {
            MMONetwork.PacketWorld info = (MMONetwork.PacketWorld) event;
            worldMapId = info.idx;
            worldMapPos = info.position;
            // display adds new views without clearing first.
            display();

        }
    }

    /**
     * The map name must be "X.Y" with integer parts. A non-numeric part throws
     * NumberFormatException, and a missing dot throws ArrayIndexOutOfBoundsException.
     */
    public V2d getMapPosition(String mapName) {
        String[] splits = mapName.split("\\.");
        int mapX = Integer.parseInt(splits[0]);
        int mapY = Integer.parseInt(splits[1]);
        V2d mapId = new V2d(mapX, mapY);

        if (mapId.getX() >= 100)
            return null;

        int tileSize = mapSize / (!GS.isOmega() ? 8 : 7);

        // Outside Omega the origin is (-1.5, 0.5) tiles, and on Omega it is (-4, -2) tiles. For
        // example, with tile 135, "5.3" and worldMapPos (4,3), x = -202.5+135 and y = 67.5.
        V2d position = new V2d( !GS.isOmega() ? (-tileSize * 1.5) : (-tileSize * 4), !GS.isOmega() ? (tileSize * 0.5) : (-tileSize * 2));
        position.add(new V2d(((mapId.getX() - worldMapPos.getX()) * tileSize), ((mapId.getY() - worldMapPos.getY()) * tileSize)));

        return position;
    }

    @Override
    public void refresh() {
        // Rebuilding only happens while the popup is open.
        if (isVisible()) {
            clear();
            display();
        }
    }

    /**
     * Without a map name, showWorldMap and fling do nothing more than register listeners or
     * return.
     */
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public boolean isVisible() {
        return background != null;
    }
}
