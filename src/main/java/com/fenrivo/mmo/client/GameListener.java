package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The platform and rendering side as seen by the game logic: services, world drawing, text input,
 * dialogs, the map editor and device facts.
 */
public interface GameListener {

    FilesManager getFilesManager();

    NotificationsManager getNotificationsManager();

    EffectsManager getEffectsManager();

    Analytics getAnalytics();

    /**
     * Loads the atlas frames of a pack. entity may be null for packs that belong to no entity.
     */
    void loadEntityPack(EntityView entity, Pack pack);

    void registerTiledBackground(TiledBackground tiledBackground);

    /**
     * Positive delta widens the visible world (zooms out), negative narrows it.
     */
    void zoom(float delta);

    V2d getVisibleGameWorld();

    void addLight(GameLight light);

    /**
     * null removes every light.
     */
    void removeLight(GameLight light);

    void showShadows(boolean yes);

    int getFPS();

    /**
     * position and to may be null; callback, when given, runs once the effect ends.
     */
    void addParticleEffect(String particleEffectFileName, int effectNumber, EntityView target, V2d position,
                           V2f to, int timeOrSpeed, boolean background, Runnable callback);

    void removeParticleEffect(V2d position);

    /**
     * The joystick and button positions on screen; null clears them.
     */
    void setUserInputParameters(List<V2d> positions);

    void setTextInputParameters(int height, String font, int fontColor);

    void showTextInput(TextInputType type, TextInputListener listener, String label, String initialText);

    void hideTextInput();

    V2d getTextInputSize();

    V2f measureText(String label, String font, int size);

    boolean isJoystickEnabled();

    void showNavigationBar();

    /**
     * Leaves the game for the login screen; state is the message shown there, or null.
     */
    void onEndGame(String state);

    void openLink(String link);

    void openPurchaseWindow(ArrayList<Integer> purchasableItems);

    void openSettingsWindow();

    void askForReview();

    void confirmDialog(String text, ConversationListener listener);

    void toggleChatWindow();

    void addChatMessage(String from, String message, int type);

    void openShopView(GameContext ctx, EntityViewListener listener, UIWindowListener uiWindowListener,
                      ClientItemManager itemManager, long playerMoney, ArrayList<Integer> items,
                      ArrayList<Integer> assistants, ArrayList<Integer> livingPlacements,
                      ArrayList<Integer> warninials, int moneyAfterLastPurchase);

    void openEditMode(HashMap<String, ArrayList<Integer>> unitTypes);

    EditMode getEditMode();

    void editParameter(int uniqueId, V2d size, String param);

    void translateItem(int type, int id, String name, String description);

    boolean showEntity(int entityType, String entitySpec, String entityName);

    void editColorMatrix();

    void editNameColors(String entitySpec);

    void editItemColors(ArrayList<Integer> itemIds);

    String getUniqueId();

    String getPlatform();

    int getVPNStatus();

    String getAccessibilityPrograms();

    boolean isEmulator();
}
