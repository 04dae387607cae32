/*
 * Holds the shared client services behind one object that game components receive. The constructor
 * copies the files, notifications, effects and analytics services from the game listener. The task
 * executor, layer manager, entity view maker and active widget come later through setters, and
 * their getters return null until then. Components such as Gravepack call into the layer manager
 * and task executor as soon as they lay out items, so those setters must run before such
 * components are used.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.util.FilesManager;

/**
 * Game Context provides access to game core components.
 */
public class GameContext {

    /**
     * Set only through setTaskExecutor; null from construction until then and again after release.
     */
    private TaskExecutor taskExecutor;
    private GameListener gameListener;
    private FilesManager filesManager;
    private EffectsManager effectsManager;
    private Analytics analytics;
    private NotificationsManager notificationsManager;
    private LayerManager layerManager;
    private EntityViewMaker entityViewMaker;
    /**
     * The widget currently in focus; release leaves it as it is.
     */
    private Playable activeWidget;

    public GameContext(GameListener gameListener) {

        this.gameListener = gameListener;
        this.filesManager = gameListener.getFilesManager();
        this.notificationsManager = gameListener.getNotificationsManager();
        this.effectsManager = gameListener.getEffectsManager();
        this.analytics = gameListener.getAnalytics();
    }

    /**
     * Nulls the listener and the services it supplied, plus the task executor and layer manager,
     * so their getters return null afterwards; the entity view maker and active widget fields are
     * left as they are.
     */
    public void release() {
        gameListener = null;
        taskExecutor = null;
        filesManager = null;
        notificationsManager = null;
        effectsManager = null;
        analytics = null;
        layerManager = null;
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public GameListener getGameListener() {
        return gameListener;
    }

    public FilesManager getFilesManager() {
        return filesManager;
    }

    public Playable getActiveWidget() {
        return activeWidget;
    }

    public void setActiveWidget(Playable widget) {
        this.activeWidget = widget;
    }

    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    /**
     * Replaces the notifications manager taken from the listener in the constructor.
     */
    public void setNotificationsManager(NotificationsManager notificationsManager) {
        this.notificationsManager = notificationsManager;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public void setLayerManager(LayerManager layerManager) {
        this.layerManager = layerManager;
    }

    public EffectsManager getEffectsManager() {
        return effectsManager;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public EntityViewMaker getEntityViewMaker() {
        return entityViewMaker;
    }

    public void setEntityViewMaker(EntityViewMaker entityViewMaker) {
        this.entityViewMaker = entityViewMaker;
    }
}
